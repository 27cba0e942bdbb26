/*
 * Shows one HTML article of a collection inside a sized container view and drives the web view
 * that renders it. The constructor injects dependencies, resolves the article URI and registers a
 * fragment-resume handler and a named-anchor handler; unloadController removes both and drops the
 * web view. setContentLifecycle builds the HtmlAssetView when it is missing and forwards each
 * lifecycle state to it, while EXIT_FAR unloads instead. _distanceFromFocusArticle, kept current
 * by setDistanceFromFocusArticle, decides when open and view events are tracked and when the
 * element is persisted in the background.
 */
package wsk.key.p12.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.content.ContentFactory;
import wsk.key.p12.content.HtmlAssetView;
import wsk.key.p12.content.IContent;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.ChangeSignalMessage;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.webview.DpsAbstractWebView;

public class HtmlArticleContentViewController extends AbstractArticleContentViewController
    implements DpsAbstractWebView.ScrollListener {

    /**
     * Filled by the injection call in the constructor, so both are null before that line runs.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ContentFactory _contentFactory;

    private final CollectionElement    _collectionElement;
    private final Article              _article;
    private final Signal.Handler<Void> _fragmentResumedHandler;

    private final Uri                   _webViewUri;
    private final HtmlAssetViewContainer _webViewContainer;

    /**
     * 0 means this is the focused article; the constructor always replaces the initial value.
     */
    private int             _distanceFromFocusArticle = Integer.MAX_VALUE;
    /**
     * Null until setContentLifecycle builds it, and set back to null by unloadController.
     */
    private HtmlAssetView   _webView = null;

    private final CollectionEvents          _collectionEvents;
    private final ArticleEvents             _articleEvents;

    public HtmlArticleContentViewController(final CollectionContext context,
                                            final CollectionElement ce,
                                            int distanceFromFocusArticle,
                                            SignalFactory signalFactory,
                                            final CollectionEvents collectionEvents,
                                            ArticleEvents articleEvents)
    {
        super(context, signalFactory);

        // Must come before the URI lookup below, which reads the injected _articleViewUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = ce;
        // The cast assumes the element's content is an Article; any other content type throws
        // ClassCastException here.
        _article = (Article)_collectionElement.getContentElement();
        _distanceFromFocusArticle = distanceFromFocusArticle;

        _webViewUri = _articleViewUtils.getHtmlArticleUri(_article);

        _webViewContainer = new HtmlAssetViewContainer(context.getActivity());

        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(final Void data) {
                // Only the focused article tracks its view on resume.
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };

        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
        // _namedAnchorChangedHandler is declared further down, but its field initializer has
        // already run once super returned, so it is non-null here.
        _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);

        // track the view if this is the focused article
        if (_distanceFromFocusArticle == 0) { onFocus(); }
    }

    @Override
    public View getView() {
        return _webViewContainer;
    }

    @Override
    public void setMaxDimensions(
        final Dimension dimensions,
        final int viewableElementIndex)
    {
        super.setMaxDimensions(dimensions, viewableElementIndex);

        // Jupiter HTML articles fill their parent; all other articles are scaled to fit inside the
        // maximum size while keeping their aspect ratio.
        if (_articleViewUtils.isJupiterHtmlArticle(_article)) {
            // Just make the dimensions equal to max dimensions
            _webViewContainer.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            final Dimension actualDimensions = _article.getDimensions();
            final float scaleX = (float)dimensions.width / actualDimensions.width;
            final float scaleY = (float)dimensions.height / actualDimensions.height;
            // Taking the smaller ratio keeps both sides inside the limit: max 1000x800 with a
            // 500x500 article gives scaleX 2.0, scaleY 1.6, scale 1.6, so an 800x800 layout.
            final float scale = Math.min(scaleX, scaleY);

            final ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(
                        (int)(actualDimensions.width * scale),
                        (int)(actualDimensions.height * scale));
            _webViewContainer.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void unloadController() {

        // Persists even when no web view was ever built.
        _collectionElement.backgroundPersist();

        // The guard makes a second unload only persist and unregister handlers; the web view is
        // told it exited far before the listener is removed and it is detached.
        if (_webView != null) {
            _webView.getLifecycleDelegate().onExitFar();
            _webView.removeScrollListener(this);
            _webView = null;
            _webViewContainer.removeAllViews();
        }

        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
    }


    @Override
    public void setDistanceFromFocusArticle(final int distanceFromContentArticle, boolean isContentUpdated) {

        //As we move away from the focused article, persist it
        if (_distanceFromFocusArticle == 0 && distanceFromContentArticle != 0) {
            _collectionElement.backgroundPersist();
        }
        //As we move to the focused article, treat it as a resume
        else if (_distanceFromFocusArticle != distanceFromContentArticle && distanceFromContentArticle == 0) {

            onFocus();
        }

        // Stored after the checks, which compare against the previous distance.
        _distanceFromFocusArticle = distanceFromContentArticle;

    }

    @Override
    public void setImmediateVisibility(boolean visible) { }

    /**
     * Tracks an open of the parent element only when the context has one, and always tracks a view
     * of this article.
     */
    private void onFocus() {

        final CollectionElement parentContentElement = _context.getCollectionElement();
        if (parentContentElement != null) {

            _collectionEvents.trackOpen(parentContentElement);
        }

        _articleEvents.trackView(_collectionElement);
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // nothing to do
    }

    @Override
    public boolean addMemoryEstimate(final WindowLocation windowLocation) {
        // Returns true without recording anything in windowLocation.
        return true;
    }

    @Override
    public void updateWindowSize(final WindowSize windowSize) {
        // Takes one vertical slice of the window whatever the article's content.
        windowSize.consumeVerticalSlice();
    }

    @Override
    public void setContentLifecycle(WindowLocation existenceLocation, IContentLifecycle.LifecycleState state) {
        // EXIT_FAR unloads and returns before any web view is built, so the switch below never
        // sees it.
        if (state == IContentLifecycle.LifecycleState.EXIT_FAR) {
            unloadController();
            return;
        }

        if (_webView == null) {
            // Re-registers the handlers that unloadController removed. Removing first avoids
            // adding them twice on the first build.
            _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
            _article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
            _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
            _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
            // Uses the URI resolved in the constructor; the article's migrated flag is passed
            // through to the factory.
            _webView = _contentFactory.getContentForHtmlUri(_context,
                                                            _collectionElement,
                                                            _webViewUri,
                                                            _article.isMigrated());
            _webView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            _webView.addScrollListener(this);
            // The container lays this view out at its own full size whatever it measures.
            _webViewContainer.addView(_webView);
            // Registers the handler, then calls it once directly so a view that is already FULL
            // marks the controller ready without waiting for a dispatch.
            _webView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
            _readyHandler.onDispatch(_webView);
        }
        // The block above guarantees _webView is non-null in every case.
        switch (state) {
            case IN_VIEW:
                _webView.getLifecycleDelegate().onInView();
                break;
            case NEAR:
                _webView.getLifecycleDelegate().onNear(0, existenceLocation);
                break;
            case FAR:
                _webView.getLifecycleDelegate().onFar(0, existenceLocation);
                break;
            case OUTSIDE:
                _webView.getLifecycleDelegate().onOutside();
                break;
            // Any state not listed here, other than EXIT_FAR which returned earlier, throws.
            default:
                throw new IllegalStateException("Unhandled lifecycle state: " + state);
        }
    }

    @Override
    public void setContentScaleToDefault() { /* No implementation for HTML */ }

    /**
     * Unlike _readyHandler this field is not final; it is added and removed on the article's
     * signal alongside the resume handler.
     */
    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler =
            new Signal.Handler<ChangeSignalMessage<String>>() {
                @Override
                public void onDispatch(final ChangeSignalMessage<String> data) {
                    Object sender = data.getSender();
                    // Anchor changes from other senders, or arriving while no web view exists, are
                    // ignored and getAndResetNamedAnchor is not called for them.
                    if(sender instanceof Article && _webView != null) {
                        Article article = (Article)sender;
                        String anchor = article.getAndResetNamedAnchor();
                        _webView.navToNamedAnchor(anchor);
                    }
                }
            };

    private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            // Only FULL readiness sets the flag; other ready states leave it as it was rather than
            // clearing it.
            if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL)
                setReadyToDisplay(true);
        }
    };

    /**
     * Container that takes its size from the parent's measure specs and stretches every visible
     * child to that full size.
     */
    private static class HtmlAssetViewContainer extends ViewGroup {
        public HtmlAssetViewContainer(final Activity activity) {
            super(activity);
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            // Uses the spec sizes whatever their mode, so the size set through the layout params
            // in setMaxDimensions comes through directly.
            setMeasuredDimension(width, height);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Children are measured with AT_MOST, but onLayout still places each visible one
                // over the whole container.
                child.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout(final boolean b, final int i, final int i2, final int i3, final int i4) {
            int width = getWidth();
            int height = getHeight();

            for (int j = 0; j < getChildCount(); j++) {
                View child = getChildAt(j);

                // GONE children are measured above but not laid out.
                if (child.getVisibility() != GONE) {
                    // every visible child fills the container
                    child.layout(0, 0, width, height);
                }
            }
        }
    }

    @Override
    public void onScrollEnd(DpsAbstractWebView.Direction yDirection) {
        // Only vertical scrolls are tracked; any other direction reaching here records nothing.
        if (yDirection == DpsAbstractWebView.Direction.DOWN ||
                yDirection == DpsAbstractWebView.Direction.UP) {
            _articleEvents.trackScroll(_collectionElement);
        }
    }
}
