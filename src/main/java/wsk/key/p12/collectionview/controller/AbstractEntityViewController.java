/*
 * Base controller for one cell of a collection view, managing its horizontal placement, focus
 * distance, on-screen flag and three overlays (splash screen, paywall, update pill) added into the
 * EntityView that subclasses return from getView. When the content element is set or the focus
 * distance changes, the HUD controller is told whenever this cell is the focused one (distance 0).
 * Overlays are built lazily on first show and afterwards only switched between VISIBLE and GONE;
 * hiding animates only when the cell is visible and attached. Update pill state can be
 * re-evaluated from signal handlers on any thread, with the view work posted to the UI thread;
 * tapping the pill updates the publication and drawer element, then restarts CollectionActivity.
 */
package wsk.key.p12.collectionview.controller;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.browseview.view.UpdatePill;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.paywall.PaywallView;
import wsk.key.p12.collectionview.view.EntityView;
import wsk.key.p12.collectionview.view.SplashScreenView;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.DynamicSizedImageHref;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

/**
 * An template handler class for processing content with common kinds of paywall and splash screen.
 *
 */
public abstract class AbstractEntityViewController {

    /**
     * Not set by the constructor; it is filled by injectMembers in
     * AbstractEntityViewController$$InjectAdapter, so it stays null until injection has run.
     */
    @Inject
    AuthenticationModel _authenticationModel;

    protected final CollectionContext _context;
    /**
     * Dispatched with this controller as its payload by onFinishedDownloading, so listeners can
     * tell which cell finished.
     */
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
    private ContentElement _contentElement = null;

    /**
     * Starts as an empty WindowSize and is replaced by the object passed to updateWindowSize.
     */
    private WindowSize _windowSize = new WindowSize();
    /**
     * Null until the first setMaxDimensions call, which treats null as "must apply layout".
     */
    protected Dimension _maxDimension = null;

    /**
     * Written by setDistanceFromFocusCollectionElement, setImmediateVisibility and
     * unloadController; it decides whether overlays animate or change instantly.
     */
    private boolean _isVisible = false;

    // Distance away from the currently focused element.
    private int _distanceFromFocusElement = Integer.MAX_VALUE;

    // Note: this the index of this view (which spans one cell) from the left edge of the viewport.
    private int _viewableElementIndex = -1;

    private SplashScreenView _splashScreenView = null;
    /**
     * Once true, title and image are not applied again, even after the splash is hidden and
     * reshown.
     */
    private boolean _splashScreenMetadataShown = false;

    private PaywallView _paywallView = null;

    protected final CollectionElement _collectionElement;

    protected UpdatePill _updatePill = null;
    /**
     * Tracks the wanted pill state, updated immediately in updateUpdatePill, while the actual view
     * change is posted to the UI thread and may lag behind.
     */
    protected boolean _isUpdatePillShown = false;

    /**
     * Volatile so a write through setPreventNewDownloads on one thread is visible to reads on
     * other threads.
     */
    protected volatile boolean _preventNewDownloads = false;

    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;

    public AbstractEntityViewController(CollectionContext context, CollectionElement element, ContentElement contentElement,
        int distanceFromFocusArticle, boolean preventNewDownloads,
        ViewFactory viewFactory, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils, DeviceUtils deviceUtils,
        SignalFactory signalFactory) {

        // Rejected up front because nearly every method dereferences _context.
        if(context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        _context = context;

        _distanceFromFocusElement = distanceFromFocusArticle;
        _preventNewDownloads = preventNewDownloads;

        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;

        _collectionElement = element;
        // The signal is created before setContentElement, and the distance was stored above, so an
        // element created already in focus (distance 0) reaches the HUD at once; _contentElement
        // starts null, so any non-null element counts as a change.
        _finishedDownloadingSignal = signalFactory.createSignal();
        setContentElement(contentElement);
    }

    void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {

        // Layout is reapplied only when the size or index changed; equality of sizes uses
        // Dimension.equals, and the first call always applies because _maxDimension is null.
        if(_maxDimension == null || _maxDimension.equals(maxDimensions) == false || _viewableElementIndex != viewableElementIndex) {

            _maxDimension = maxDimensions;

            _viewableElementIndex = viewableElementIndex;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
            // Cells sit side by side: with width 768 and index 2, leftMargin is 1536.
            params.leftMargin = _maxDimension.width * viewableElementIndex;

            View view = getView();
            view.setLayoutParams(params);
        }
    }

    void setArticleScaleToDefault() {
    }

    /**
     * @param distance int indicating the distance of this element from the focused element. 0 is the focused element.
     */
    void setDistanceFromFocusCollectionElement(int distance, boolean visibleToUser) {

        // Visibility is recorded even when the distance is unchanged.
        _isVisible = visibleToUser;

        if(distance != _distanceFromFocusElement) {
            _distanceFromFocusElement = distance;

            // The HUD is notified only on the transition into distance 0; repeated calls at 0 do
            // not notify again.
            if(_distanceFromFocusElement == 0) {
                _context.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    protected void setContentElement(ContentElement element) {
        // Reference comparison, so a distinct but equal element still replaces the current one and
        // may renotify the HUD.
        if(_contentElement != element) {
            _contentElement = element;
            if(_distanceFromFocusElement == 0) {
                _context.getHudViewController().setFocusContent(_collectionElement, _contentElement);
            }
        }
    }

    /**
     * @param distanceFromCurrentEntity the distance of the entity managed
     */
    void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {

    }

    /**
     * @param visibleToUser boolean indicating whether the element is visible on screen.
     */
    void setImmediateVisibility(boolean visibleToUser) {

        _isVisible = visibleToUser;

    }

    public void unloadController() {

        // Resetting to MAX_VALUE makes a later move to distance 0 count as a change, so the HUD is
        // notified again.
        _distanceFromFocusElement = Integer.MAX_VALUE;
        _isVisible = false;

    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    /**
     * @return the horizontal offset from the initial entity in the table of contents item.
     */
    int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    protected boolean isVisible() {
        return _isVisible;
    }

    /**
     * @param windowSize the maximum size that the content managed by this controller is allowed to use.
     */
    void updateWindowSize(WindowSize windowSize) {

        _windowSize = windowSize;

        // The same WindowSize object is kept, so _windowSize reflects the slice consumed here and
        // any consumption by later controllers.
        windowSize.consumeVerticalSlice();
    }

    void onLifecycleUpdateStarting() {
    }

    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // The base controller reports success without adding any estimate.
        return true;
    }

    void setPreventNewDownloads(boolean preventNewDownloads) {
        _preventNewDownloads = preventNewDownloads;
    }

    /**
     * Invoked by child classes to signal that they have finished downloading some piece of content.
     */
    protected final void onFinishedDownloading() {
        _finishedDownloadingSignal.dispatch(this);
    }

    public Signal getFinishedDownloadingSignal() {
        return _finishedDownloadingSignal;
    }

    protected String getSplashScreenTitle() {
        return null;
    }

    protected String getPaywallTitle() {
        return null;
    }

    protected String getAuthor() {
        return null;
    }

    protected DynamicSizedImageHref getThumbnailUrl() {
        return null;
    }

    protected DynamicSizedImageHref getBackgroundUrl() {
        // The paywall image uses this, so subclasses that give no background fall back to the
        // thumbnail.
        return getThumbnailUrl();
    }

    protected void showSplashScreen(boolean showMetadata) {

        if(_splashScreenView == null) {

            // The second argument of addView is a child index: MATCH_PARENT is -1, which appends
            // last; with a paywall present the splash is inserted at the paywall's index, so it
            // draws beneath the paywall.
            _splashScreenView = _viewFactory.createSplashScreenView(_context.getActivity(), getView());

            getView().addView(_splashScreenView, (_paywallView == null) ?
                    RelativeLayout.LayoutParams.MATCH_PARENT : getView().indexOfChild(_paywallView));

        } else {
            _splashScreenView.setVisibility(View.VISIBLE);
        }

        // Metadata needs _contentElement to be non-null, because its self href is read.
        if(showMetadata && _splashScreenMetadataShown == false) {

            _splashScreenMetadataShown = true;

            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setImageViewUrl(_contentElement.getSelfHref(), getThumbnailUrl());
        }
    }

    protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {

        if(_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE) {

            // Animation runs only for a visible, attached view; otherwise the splash is switched
            // to GONE directly.
            if(_isVisible && _splashScreenView.isAttachedToWindow()) {
                _splashScreenView.animate(animationType);

            } else {
                _splashScreenView.setVisibility(View.GONE);
            }

        }
    }

    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    protected void showPaywall(CollectionElement collectionElement) {

        if(_paywallView == null) {

            // Built from the collection and content element of the argument, while the image href
            // comes from this controller's own _contentElement.
            _paywallView = _viewFactory.createPaywallView(_context.getActivity(), getView(), collectionElement.getCollection(),
                collectionElement.getContentElement());

            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setImageViewUrl(_contentElement.getSelfHref(), getBackgroundUrl());

            // Added last (index -1), so the paywall covers the splash screen.
            getView().addView(_paywallView, RelativeLayout.LayoutParams.MATCH_PARENT);

            // When on screen, the paywall fades in over 500 ms and the splash behind it is hidden
            // once the fade ends; when off screen, the splash is hidden at once with no animation.
            if(_isVisible) {

                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                animation.setFillAfter(true);
                animation.setRepeatCount(0);
                animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The finished animation is cleared from the view before the splash is
                        // hidden.
                        _paywallView.clearAnimation();
                        if(_splashScreenView != null) {
                            hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                _paywallView.setAnimation(animation);

            } else {
                if(_splashScreenView != null) {
                    _splashScreenView.setVisibility(View.GONE);
                }
            }

        } else {
            _paywallView.setVisibility(View.VISIBLE);
        }

        // Runs on every show, whether the paywall was just built or reused.
        _paywallView.updateAuthenticationState();
    }

    protected void hidePaywall() {
        if(_paywallView != null && _paywallView.getVisibility() == View.VISIBLE) {

            // Same rule as hideSplashScreen: the paywall's own hide runs only when visible and
            // attached; otherwise it goes to GONE at once.
            if(_isVisible && _paywallView.isAttachedToWindow()) {
                _paywallView.hidePaywall();

            } else {
                _paywallView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the update pill when the version of the top-level content changes.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler
        = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {

        @Override
        public void onDispatch( List<PropertyChange<UnversionedReference<ContentElement>>> data) {

            // A change to either version property triggers re-evaluation; several matches in one
            // list call updateUpdatePill repeatedly, which acts only when the wanted state flips.
            for(PropertyChange<UnversionedReference<ContentElement>> propertyChange : data) {

                if("latestVersion".equals(propertyChange.getPropertyName())
                    || "currentVersion".equals(propertyChange.getPropertyName())) {

                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Refreshes the update pill when the version of the Publication changes.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler
        = new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>() {

        @Override
        public void onDispatch( List<PropertyChange<UnversionedReference<Publication>>> data) {

            for(PropertyChange<UnversionedReference<Publication>> propertyChange : data) {

                if("latestVersion".equals(propertyChange.getPropertyName())
                    || "currentVersion".equals(propertyChange.getPropertyName())) {

                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Touches views, so it is reached only through runOnUiThread from updateUpdatePill.
     */
    private void showUpdatePill() {

        if (_updatePill == null) {

            _updatePill = _viewFactory.createUpdatePill(_context.getActivity(), getView());
            _updatePill.setViewController(this);
            getView().addView(_updatePill, RelativeLayout.LayoutParams.MATCH_PARENT);

            // The cast needs margin-capable layout params from the parent; the top margin grows by
            // action bar plus status bar height, e.g. 0 + 56 + 24 gives 80, placing the pill below
            // both bars.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _updatePill.getLayoutParams();
            mlp.setMargins(mlp.leftMargin, mlp.topMargin + _deviceUtils.getActionBarHeight(_context.getActivity())
                + _deviceUtils.getStatusBarHeight(), mlp.rightMargin, mlp.bottomMargin);

            _updatePill.setVisibility(View.VISIBLE);

        } else {
            _updatePill.setVisibility(View.VISIBLE);
        }
    }

    private void hideUpdatePill() {

        if(_updatePill != null) {
            _updatePill.setVisibility(View.GONE);
        }
    }

    // Update pill displayed when TOC is displayed to user and either Drawer article or Publication has update available
    protected boolean needsUpdatePill() {

        // Only the top-level element shows the pill, and only while the publication or drawer
        // collection element can update.
        return _context.isTopLevelElement() && (_context.getPublication().canUpdate()
            || _context.getDrawerCollectionElement().canUpdate());
    }

    /**
     * Synchronized so concurrent handler calls cannot both see the old flag and post duplicate
     * show or hide runnables.
     */
    protected synchronized void updateUpdatePill() {

        boolean needsUpdatePill = needsUpdatePill();

        if(needsUpdatePill && _isUpdatePillShown == false) {

            _isUpdatePillShown = true;

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdatePill();
                }
            });

        } else if(!needsUpdatePill && _isUpdatePillShown == true) {

            _isUpdatePillShown = false;

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideUpdatePill();
                }
            });
        }
    }

    public void onUpdatePillTapped(UpdatePill updatePill) {

        // Acts only for this controller's own pill and rechecks the same conditions as
        // needsUpdatePill, since they may have changed before the tap.
        if(updatePill == _updatePill && _context.isTopLevelElement() && (_context.getPublication().canUpdate()
            || _context.getDrawerCollectionElement().canUpdate())) {

            // Both the publication and the drawer element's reference are updated before the reset
            // runs on the UI thread.
            _context.getPublication().update(true);
            _context.getDrawerCollectionElement().getUnversionedReference().update(true);

            _threadUtils.runOnUiThread(_resetWorld);
        }
    }

    private final Runnable _resetWorld = new Runnable() {

        /**
         * Resets the scroll position of the top-level content and restarts the collection activity on it.
         */
        @Override
        public void run() {

            // The target comes from MainApplication's current publication, not from _context.
            CollectionElement target = MainApplication.getPublication().getCurrent().getTopLevelContent();
            target.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
            target.backgroundPersist();

            // The clear-top and new-task flags restart CollectionActivity loaded at the top-level
            // content instead of stacking a new copy.
            LoadAt load = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, target.getId());
            Intent intent = new Intent(_context.getActivity(), CollectionActivity.class);
            intent.putExtra("load_at", load);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.getActivity().startActivity(intent);
        }
    };

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    /**
     * Overlays are added into this view, so it must be non-null before setMaxDimensions or any
     * show method runs.
     */
    public abstract EntityView getView();

    abstract void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState desiredState);

    abstract boolean hasFinishedDownloading();
}
