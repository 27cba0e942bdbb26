/*
 * Builds the lifecycle delegates that link a web content view to the window states the collection
 * controllers assign. Controllers call onInView, onNear, onFar, onOutside or onExitFar, and the
 * shared base turns each call into a state change. Depending on which group the old and new states
 * fall in, the base then loads or unloads the web view's content. Subclasses change which calls
 * count, since the HTML asset ignores its own slice while in view, and what loading means, since
 * the overlay waits for IN_VIEW and an optional delay. Visibility blockers and the ready state are
 * kept alongside, independent of the load state.
 */
package wsk.key.p12.content.delegates;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.controller.WindowLocation;
import wsk.key.p12.content.HtmlAssetView;
import wsk.key.p12.content.IContent;
import wsk.key.p12.content.LoadPriority;
import wsk.key.p12.content.overlays.web.WebOverlayView;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.webview.DpsAbstractWebView;

/**
 * Makes the lifecycle delegates of the web content views. A delegate is what loads its view's
 * content when it comes near or into view, and unloads it again once it leaves the windows.
 */
@Singleton
public class ContentLifecycleDelegateFactory {

    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    /**
     * The HTML asset of an article loads as soon as it is near or in view.
     */
    public IContentLifecycle createHtmlAssetLifecycleDelegate(HtmlAssetView view,
                                                              LoadPriority.ContentType contentType,
                                                              SignalFactory signalFactory,
                                                              ThreadUtils threadUtils) {
        // The content type reaches the delegate only for its log lines.
        return new HtmlAssetLifecycleDelegate(view, contentType, signalFactory, threadUtils);
    }

    /**
     * A web overlay loads by itself only when it auto-starts, and then only once it is in view and
     * the delay has passed. Otherwise it stays hidden until a tap loads it.
     */
    public IContentLifecycle createWebOverlayLifecycleDelegate(WebOverlayView view,
                                                               boolean autoStart,
                                                               int autoStartDelay,
                                                               CollectionContext context,
                                                               BackgroundExecutor executor,
                                                               SignalFactory signalFactory,
                                                               ThreadUtils threadUtils) {
        // The overlay delegate fixes its content type to OVERLAY itself.
        return new WebOverlayLifecycleDelegate(view, autoStart, autoStartDelay, signalFactory, threadUtils);
    }

    /**
     * Shared part of the delegates: state, visibility blockers and ready state. All calls come on the
     * main thread, as the views and controllers that make them run there.
     */
    private static class WebContentLifecycleDelegate implements IContentLifecycle {

        protected final DpsAbstractWebView _webView;
        private final LoadPriority.ContentType _contentType;
        protected final ThreadUtils _threadUtils;
        private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
        /**
         * Any number of distinct objects may block, and the view is visible only when none does.
         * Adding the same blocker twice counts once, so one remove clears it.
         */
        private final Set<Object> _visibilityBlockers = new HashSet<Object>();

        /**
         * Starts OUTSIDE, so the first move into NEAR or IN_VIEW loads, while a first move into
         * FAR loads nothing.
         */
        protected LifecycleState _state = LifecycleState.OUTSIDE;
        private ReadyState _readyState = ReadyState.NONE;

        WebContentLifecycleDelegate(DpsAbstractWebView webView, LoadPriority.ContentType contentType,
                                    SignalFactory signalFactory, ThreadUtils threadUtils) {
            _webView = webView;
            _contentType = contentType;
            _threadUtils = threadUtils;
            _readyToDisplaySignal = signalFactory.createSignal();
        }

        @Override
        public LifecycleState getLifecycleState() {
            return _state;
        }

        @Override
        public void addVisibilityBlocker(Object blocker) {
            synchronized (_visibilityBlockers) {
                _visibilityBlockers.add(blocker);
            }
            // Applied at once, so adding a blocker hides the view immediately.
            updateVisibility();
        }

        @Override
        public void removeVisibilityBlocker(Object blocker) {
            synchronized (_visibilityBlockers) {
                _visibilityBlockers.remove(blocker);
            }
            updateVisibility();
        }

        private void updateVisibility() {
            final boolean blocked;
            synchronized (_visibilityBlockers) {
                blocked = !_visibilityBlockers.isEmpty();
            }
            final View view = _webView.getView();
            // INVISIBLE, not GONE, so a hidden view keeps its place in the layout.
            final int visibility = blocked ? View.INVISIBLE : View.VISIBLE;
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }

        @Override
        public void setReadyState(ReadyState readyState) {
            if (_readyState != readyState) {
                _readyState = readyState;
                // Dispatched on every change, not only on reaching one state, so handlers read
                // getReadyState to tell which. The payload is the web view itself.
                _readyToDisplaySignal.dispatch(_webView);
            }
        }

        @Override
        public ReadyState getReadyState() {
            return _readyState;
        }

        @Override
        public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
            _readyToDisplaySignal.add(handler);
        }

        @Override
        public void onInView() {
            changeState(LifecycleState.IN_VIEW);
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            changeState(LifecycleState.NEAR);
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            changeState(LifecycleState.FAR);
        }

        @Override
        public void onOutside() {
            changeState(LifecycleState.OUTSIDE);
        }

        @Override
        public void onExitFar() {
            changeState(LifecycleState.EXIT_FAR);
        }

        /**
         * Content loads on the way into NEAR or IN_VIEW, and unloads on the way into OUTSIDE or
         * EXIT_FAR. FAR keeps whatever is loaded.
         */
        private void changeState(LifecycleState newState) {
            final LifecycleState oldState = _state;
            // Repeating the current state does nothing, so controllers may report it on every
            // pass.
            if (oldState == newState) {
                return;
            }
            _state = newState;
            DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "%s content lifecycle %s -> %s", _contentType, oldState, newState);

            if (isUnloaded(newState)) {
                // Content is already gone in either unloaded state, so it is unloaded only once.
                // For example, IN_VIEW to FAR to OUTSIDE to EXIT_FAR unloads only at OUTSIDE.
                if (!isUnloaded(oldState)) {
                    _webView.unloadContent();
                }
            } else if (isLoading(newState)) {
                // A move between NEAR and IN_VIEW calls onEnterLoadingWindow again.
                onEnterLoadingWindow(newState);
            }
        }

        /**
         * Called on each move into NEAR or IN_VIEW. Loading again is harmless: a view that has
         * loaded only becomes visible again.
         */
        protected void onEnterLoadingWindow(LifecycleState newState) {
            _webView.loadContent();
        }

        private static boolean isUnloaded(LifecycleState state) {
            return state == LifecycleState.OUTSIDE || state == LifecycleState.EXIT_FAR;
        }

        private static boolean isLoading(LifecycleState state) {
            return state == LifecycleState.NEAR || state == LifecycleState.IN_VIEW;
        }
    }

    /**
     * An HTML article's web view fills its whole vertical slice, so the controller hands it the
     * up and down locations of that slice after IN_VIEW in the same pass: those keep it in view.
     */
    private static class HtmlAssetLifecycleDelegate extends WebContentLifecycleDelegate {

        HtmlAssetLifecycleDelegate(DpsAbstractWebView webView, LoadPriority.ContentType contentType,
                                   SignalFactory signalFactory, ThreadUtils threadUtils) {
            super(webView, contentType, signalFactory, threadUtils);
        }

        @Override
        public void onNear(int subPriority, WindowLocation location) {
            // While IN_VIEW, the slice's own up and down locations are dropped, so they cannot
            // move the view back to NEAR or FAR in the same pass. Other locations still do.
            if (!isInViewSlice(location)) super.onNear(subPriority, location);
        }

        @Override
        public void onFar(int subPriority, WindowLocation location) {
            if (!isInViewSlice(location)) super.onFar(subPriority, location);
        }

        private boolean isInViewSlice(WindowLocation location) {
            return _state == LifecycleState.IN_VIEW && (location == WindowLocation.NEAR_UP || location == WindowLocation.NEAR_DOWN
                    || location == WindowLocation.FAR_UP || location == WindowLocation.FAR_DOWN);
        }
    }

    private static class WebOverlayLifecycleDelegate extends WebContentLifecycleDelegate {

        private final boolean _autoStart;
        private final int _autoStartDelay;

        /**
         * Reads _state when it runs, not when it was posted. A delay that outlasts a trip out of
         * view and back in therefore still loads.
         */
        private final Runnable _autoStartRunnable = new Runnable() {
            @Override
            public void run() {
                // Skipped when the overlay left the view while the delay ran.
                if (_state == LifecycleState.IN_VIEW) {
                    _webView.loadContent();
                }
            }
        };

        WebOverlayLifecycleDelegate(WebOverlayView view, boolean autoStart, int autoStartDelay,
                                    SignalFactory signalFactory, ThreadUtils threadUtils) {
            super(view, LoadPriority.ContentType.OVERLAY, signalFactory, threadUtils);
            _autoStart = autoStart;
            _autoStartDelay = autoStartDelay;
        }

        @Override
        protected void onEnterLoadingWindow(LifecycleState newState) {
            // NEAR does nothing for overlays, so none preloads. Without auto-start, this method
            // never loads anything.
            if (_autoStart && newState == LifecycleState.IN_VIEW) {
                if (_autoStartDelay > 0) {
                    // Leaving the view does not cancel the post; the runnable's own state check
                    // skips the load.
                    _threadUtils.postOnUiThread(_autoStartRunnable, _autoStartDelay, true);
                } else {
                    _webView.loadContent();
                }
            }
        }
    }
}
