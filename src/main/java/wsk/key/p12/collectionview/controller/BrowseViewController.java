/*
 * Drives the card grid for one collection element: it builds the container view, binds the
 * swipe-to-refresh gestures, and listens to fragment resume and pause signals and to
 * version-change signals. Each new FilteredCollection instance is swapped in by swapCollection,
 * which moves purge blocks and pin operations from the old instance to the new one.
 * updateCollection runs off the main thread: it refreshes shell collections, checks for new
 * versions, and then posts either the paywall or the card matrix to the UI thread. cardMatrixReady
 * and onLayoutManagerLayoutChildrenFinished must run on the main thread; they bind the adapter and
 * track the first thumbnails until downloading counts as finished. unloadController undoes the
 * constructor's signal and purge registrations.
 */
package wsk.key.p12.collectionview.controller;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.analytics.BannerEvents;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.browseview.BrowseViewLayoutManager;
import wsk.key.p12.browseview.CardAdapter;
import wsk.key.p12.browseview.view.BrowseView;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.browseview.view.UpdatePill;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.view.DpsSwipeRefreshView;
import wsk.key.p12.collectionview.view.EntityView;
import wsk.key.p12.collectionview.view.SplashScreenView;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.glide.DpsGlideUrl;
import wsk.key.p12.model.CardMatrix;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.DynamicSizedImageHref;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.enums.Orientation;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.exceptions.OperationException;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.operation.update.EntityUpdateCheckOperation;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.CalledFromWrongThreadException;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

public class BrowseViewController extends AbstractEntityViewController {

    /**
     * Runs the blocking update and check work so that it never waits on the main thread. The same
     * executor is also passed to the superclass and to the layout manager.
     */
    private final BackgroundExecutor _executor;

    private final SettingsService _settingsService;

    private final ArticleEvents _articleEvents;

    private final BannerEvents _bannerEvents;

    private final NetworkUtils _networkUtils;

    private final CollectionEvents _collectionEvents;
    private final OperationFactory _operationFactory;

    /**
     * Kept as a field so unloadController can remove the exact instance that the constructor added
     * to the fragment's resumed signal.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler;

    private final Signal.Handler<Void> _fragmentPausedHandler;

    /**
     * Last matrix bound to an adapter. cardMatrixReady compares by identity, so handing it the
     * same matrix again does not rebuild the adapter.
     */
    private CardMatrix _cardMatrix = null;

    private final CollectionElement _collectionElement;

    private final BrowseView _browseView;

    private final DpsSwipeRefreshView _swipeRefreshView;

    private final ImageView _backgroundImage;

    /**
     * Zero means this element is the focused one. The fragment handlers and
     * setDistanceFromFocusCollectionElement compare the old and new values to decide between focus
     * and unfocus.
     */
    private int _distanceFromFocusElement;
    /**
     * Null until the first layout pass, or an empty matrix, creates it. It then holds the
     * CardViews whose thumbnails are not done yet, and an empty list means the initial downloads
     * are finished.
     */
    private List<CardView> _pendingCardViewThumbnails = null;

    private final EntityView _containerView;

    private final BrowseViewLayoutManager _layoutManager;

    private final PurgeManager _purgeManager;

    /**
     * Set when a matrix became ready while new downloads were prevented. setPreventNewDownloads
     * replays the binding once prevention is lifted.
     */
    private volatile boolean _needsToSetMatrix = false;

    /**
     * The collection currently shown. While it is held here, it carries a purge block registered
     * by this controller.
     */
    private FilteredCollection _collection;
    /**
     * The three margins cache the last values applied, so setMaxDimensions only touches the layout
     * params when one of them changes.
     */
    private int _topMargin = 0;
    private int _bottomMargin = 0;
    private int _rightMargin = 0;
    /**
     * Starts at -1 so the first setMaxDimensions call always sizes and positions the container,
     * even for index 0.
     */
    private int _layoutIndex = -1;

    /**
     * True while the swipe-refresh indicator is visible. needsUpdatePill returns false for as long
     * as it is set.
     */
    private boolean _refreshUIShown = false;

    /**
     * The steps run in order: dependencies are stored, signals are subscribed, views and the
     * layout manager are built, the reference is updated, and the initial collection is swapped in
     * with an update triggered. Focus state is set last, from the initial distance. The
     * visibleToUser flag is not read here.
     */
    public BrowseViewController(final CollectionContext context, CollectionElement collectionElement,
                                int distanceFromFocusCollectionElement, boolean visibleToUser,
                                boolean preventNewDownloads, ThreadUtils threadUtils,
                                BackgroundExecutor executor, SettingsService settingsService,
                                DeviceUtils deviceUtils, ViewFactory viewFactory,
                                NetworkUtils networkUtils, CollectionEvents collectionEvents,
                                ArticleEvents articleEvents, BannerEvents bannerEvents,
                                SignalFactory signalFactory, OperationFactory operationFactory,
                                PurgeManager purgeManager) {
        super(context, collectionElement, null, distanceFromFocusCollectionElement,
                preventNewDownloads, viewFactory, executor, threadUtils, deviceUtils, signalFactory);
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _executor = executor;
        _operationFactory = operationFactory;
        _purgeManager = purgeManager;

        _collectionElement = collectionElement;
        // Removed again in unloadController. The handler reacts only to latestVersion and
        // currentVersion property changes.
        _collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);

        _distanceFromFocusElement = distanceFromFocusCollectionElement;

        _containerView = viewFactory.createBrowseView(context.getActivity());

        // The cast relies on the created browse layout holding a BrowseView under this id.
        _browseView = (BrowseView) _containerView.findViewById(R.id.card_grid_view);

        // Pull-to-refresh is wired only when the grid's direct parent is a DpsSwipeRefreshView.
        // Otherwise the field stays null, and the forced-update runnable skips resetting the
        // indicator.
        if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();
            _swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
                @Override
                public void refreshUiShown() {
                    // The flag is set before the pill is recomputed, so needsUpdatePill hides the
                    // pill while the refresh UI is showing.
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    // The forced update waits for an operation to complete, so it is handed to the
                    // executor instead of blocking the gesture callback.
                    _executor.execute(_forceUpdateCollectionRunnable);
                }
            });
        }
        else {
            _swipeRefreshView = null;
        }

        _backgroundImage = (ImageView) _containerView.findViewById(R.id.background_image);
        _layoutManager = new BrowseViewLayoutManager(_threadUtils, executor,
                _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, this);
        _browseView.setLayoutManager(_layoutManager);

        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(final Void data) {
                // Only the focused element responds to a resume. It refocuses and schedules an
                // update check through onFocusFromTopActivity.
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);

        _fragmentPausedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(final Void data) {
                // The pause handler mirrors the resume handler: only the focused element
                // unfocuses.
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);

        // Only a top-level element also tracks publication changes and the drawer collection's
        // reference. unloadController removes these two handlers under the same condition.
        if (_context.isTopLevelElement()) {
            _context.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
            _context.getDrawerCollectionElement().getUnversionedReference()
                    .getChangedSignal().add(_tlcCanUpdateChangeHandler);
        }

        // Update the CollectionElement to get the most up-to-date Collection instance possible.
        _collectionElement.getUnversionedReference().update(false);

        // Read after update(false), so it reflects whatever content element the reference holds
        // now. The cast assumes it is a FilteredCollection.
        final ContentElement contentElement = _collectionElement.getContentElement();

        // Initialize the Collection that we were provided at the beginning.
        swapCollection((FilteredCollection) contentElement, true);

        // The constructor path focuses without scheduling an update check, because the swap above
        // already requested a collection update.
        if (distanceFromFocusCollectionElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }

    /**
     * Returns true only when the given instance differs from the current one, and in that case it
     * performs the whole switch. With the same instance it returns false and does nothing, which
     * lets updateCollection fall through to updating the current collection. The new collection is
     * blocked from purge before the old one is unblocked, so at no point are both unprotected.
     */
    private boolean swapCollection(final FilteredCollection newContentElement,
                                   final boolean triggerUpdate) {
        boolean ret = false;

        if (newContentElement != _collection) {
            if (newContentElement != null) {
                // Block purge for the lifetime of this Collection.
                _purgeManager.registerPurgeBlocker(newContentElement, this, false);
            }

            // If we switch to a new Collection or the Collection that we had been
            //  viewing was no longer current, we need to tell the Collection Retriever
            //  that it no longer needs to keep the old Collection and its descendants.
            if (_collection != null && newContentElement != null
                    && !_collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                Operation op;
                if (newContentElement.getAllowDownload()) {
                    op = _operationFactory.createUpdatePinnedCollectionOperation(_collectionElement,
                            newContentElement, _collection);
                } else {
                    op = _operationFactory.createUnpinCollectionOperation(_collection);
                }
                // A second start of the same operation is only logged, and the swap carries on.
                try {
                    op.start();
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }

            if (_collection != null) {
                // Unblock purge now that we are moving away from _collection.
                _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
            }

            // The posted runnables read this field when they run, not at posting time, so they act
            // on whichever collection is current by then.
            _collection = newContentElement;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A collection that is not distilled shows the splash screen until the grid's
                    // ready latch opens below.
                    if (!_collection.isDistilled()) {
                        showSplashScreen(false);
                    }
                    setContentElement(_collection);
                }
            });

            // Wait until the BrowseView is ready, then hide the SplashScreen.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _browseView.getReadyLatch().await();
                    } catch (InterruptedException e) {
                        // If interrupted, the error is logged and the task carries on, so the
                        // splash screen is still hidden.
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
                    }
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));

                    updateUpdatePill();
                    _context.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        }
                    });

                }
            });
            
            // The flag is set before the runnable is queued, because the runnable only calls
            // updateCollection when getAndSet(false) finds it true. The constructor passes true; a
            // successful auto-update in updateCollection passes false, which avoids starting
            // another update.
            if (triggerUpdate) {
                _needsCollectionUpdate.set(true);
                _backgroundExecutor.execute(_updateCollectionRunnable);
            }
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean needsUpdatePill() {
        // Example: if the element can update but the refresh indicator is visible, the result is
        // false, so the pill never competes with the swipe UI.
        return (super.needsUpdatePill() || _collectionElement.canUpdate()) && !_refreshUIShown;
    }

    @Override
    public void onUpdatePillTapped(final UpdatePill updatePill) {
        // The reference is updated with true, the update flag is raised, and the superclass
        // handles the pill itself. Then the update runnable re-reads the content element and swaps
        // in any new collection.
        _collectionElement.getUnversionedReference().update(true);
        _needsCollectionUpdate.set(true);
        super.onUpdatePillTapped(updatePill);
        _executor.execute(_updateCollectionRunnable);
    }

    @Override
    protected String getPaywallTitle() {
        // Assumes a collection has already been swapped in, as the constructor does.
        return _collection.getTitle();
    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    @Override
    protected DynamicSizedImageHref getBackgroundUrl() {
        // Uses the collection's thumbnail href as the background source, sized dynamically by the
        // caller.
        return _collection.getDynamicThumbnailHref();
    }

    /**
     * Lifecycle changes need no work for a browse view, so this override does nothing.
     */
    @Override
    void setContentLifecycle(final WindowLocation windowLocation,
                             final IContentLifecycle.LifecycleState lifecycleState) {
    }

    @Override
    boolean hasFinishedDownloading() {
        // False both before the first layout pass has built the list and while any initial
        // thumbnail is still pending.
        return _pendingCardViewThumbnails != null && _pendingCardViewThumbnails.isEmpty();
    }

    @Override
    void setPreventNewDownloads(boolean preventNewDownloads) {
        // Captured before the superclass call, which can change _preventNewDownloads. The deferred
        // matrix is replayed only on a change from prevented to allowed.
        final boolean previousPreventNewDownloads = _preventNewDownloads;
        super.setPreventNewDownloads(preventNewDownloads);

        if (_needsToSetMatrix && previousPreventNewDownloads && !preventNewDownloads) {
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    /**
     * Runs on the thread that invokes it: the UI thread when posted by updateCollection, or the
     * caller of setPreventNewDownloads. cardMatrixReady rejects any thread other than the main
     * one.
     */
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (_preventNewDownloads) {
                _needsToSetMatrix = true;
            }
            else {
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };

    /**
     * Must run on the main thread because it creates the adapter and changes views. A null matrix,
     * or the same matrix instance as before, is ignored.
     */
    private void cardMatrixReady(final CardMatrix cardMatrix) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        }
        else if (cardMatrix != null && cardMatrix != _cardMatrix) {
            _cardMatrix = cardMatrix;

            DpsLog.d(DpsLogCategory.ACTIVITY,
                    "CardMatrix is ready. Setting up BrowseView for Collection %s@%s",
                    _collection.getClass().getSimpleName(), Integer.toHexString(_collection.hashCode()));

            final CardAdapter cardAdapter = new CardAdapter(cardMatrix, _context,
                    _collectionElement, _collection, _threadUtils);
            _browseView.setAdapter(cardAdapter);

            // An empty matrix produces no CardViews, so no thumbnail would ever report back. An
            // empty list marks downloading as finished at once.
            if (_cardMatrix.getCount() == 0) {
                _pendingCardViewThumbnails = new ArrayList<>();
                checkIfDoneDownloadingInitialCardViews();
            }

            final Layout layout = _collection.getLayout();

            _containerView.setBackgroundColor(layout.getBackgroundColor());
            // A background image loads only when the layout asks for one and the collection has a
            // background href.
            if (layout.useBackgroundImage()) {
                if (_collection.getBackgroundHref() != null) {
                    try {
                        // The downsampled URL is built for the current _maxDimension, which
                        // setMaxDimensions must have set beforehand.
                        final String downSampledUrl = _settingsService.createDeliveryUrl(
                                _collection.getSelfHref(),
                                _collection.getDynamicBackgroundHref().getHrefForSize(
                                        _maxDimension.width, _maxDimension.height));
                        DpsLog.d(DpsLogCategory.DOWNSAMPLING, "background size %s x %s url: %s",
                                _maxDimension.width, _maxDimension.height, downSampledUrl);
                        // The fallback URL comes from the thumbnail href's default size, resolved
                        // against the collection's self href.
                        final String originalBackgroundUrl =
                                _settingsService.createDeliveryUrl(_collection.getSelfHref(),
                                        _collection.getDynamicThumbnailHref().getDefaultHref());

                        // When both URLs come out equal, null is passed instead, so no separate
                        // fallback request is made.
                        final String originalUrl =
                                (originalBackgroundUrl.equals(downSampledUrl)) ? null : originalBackgroundUrl;

                        _backgroundImage.setVisibility(View.VISIBLE);
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final Activity activity = _context.getActivity();
                                // Glide rejects a destroyed Activity, so the load is skipped if
                                // the activity has gone by the time the post runs.
                                if (!activity.isDestroyed()) {
                                    Glide.with(activity)
                                            .load(new DpsGlideUrl(_collectionElement.getContentElement(), downSampledUrl, originalUrl))
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_backgroundImage);
                                }
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url");
                    }
                }
            }
        }
    }

    /**
     * Starts true so the first run of the update runnable does real work. It is set back to true
     * whenever an update cannot finish, so setDistanceFromFocusCollectionElement can retry later.
     */
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    private final Runnable _updateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Synchronizing on the runnable means concurrent executions run one at a time. The
            // getAndSet ensures each raised flag leads to a single updateCollection call.
            synchronized (this) {
                if (_needsCollectionUpdate.getAndSet(false)) {
                    updateCollection(true);
                }
            }
        }
    };

    /**
     * Set after a successful shell refresh, so the version check that follows is skipped once
     * rather than repeated straight away.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);

    /**
     * Blocking: it waits for operations and must run in the background. A shell collection is
     * refreshed first, and a failure raises the flag and returns. Next it tries a swap; if no swap
     * was needed, it checks for a newer version, records restricted content, and shows either the
     * paywall or the cards.
     */
    private void updateCollection(final boolean triggerUpdate) {
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
        }

        if (_collection != null) {
            // If the Collection is a shell, refresh it.
            if (_collection.isShell()) {
                Operation op;
                final UnversionedReference<ContentElement> collreference =
                        _collectionElement.getUnversionedReference();
                // When auto-update is allowed or forced, the reference's version check is used;
                // otherwise the shell collection refreshes itself.
                if (collreference.shouldForceAutoUpdate() || collreference.shouldTryAutoUpdate()) {
                    op = collreference.checkForUpdate();
                } else {
                    op = _collection.refresh();
                }
                try {
                    // A final copy, so the UI runnable can attach the operation to the splash
                    // screen's progress.
                    final Operation operation = op;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSplashScreenView().setOperation(operation, null);
                        }
                    });
                    // Exceptions are only logged. The operation's state decides what happens next.
                    op.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
                }
                // Any state other than COMPLETED, for example after a failure or an interruption,
                // keeps the update pending for a later retry.
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    _needsCollectionUpdate.set(true);
                    return;
                } else {
                    _justRefreshedCollection.set(true);
                }
            }

            // After a refresh the reference may hold a new instance, and swapping it in triggers
            // its own update pass. False means the same instance, so the current collection is
            // updated instead.
            if (!swapCollection((FilteredCollection) _collectionElement.getContentElement(),
                    triggerUpdate)) {
                // If we didn't need to swap collections, try and update the current one.

                updateUpdatePill();

                // Don't check for update if we just refreshed the collection moments ago.
                if (!_justRefreshedCollection.getAndSet(false)) {
                    // If we're allowed to try to auto-update this Collection, do so now.
                    if (_collectionElement.getUnversionedReference().shouldTryAutoUpdate()
                            || _collectionElement.getUnversionedReference()
                            .shouldForceAutoUpdate()) {
                        try {
                            final EntityUpdateCheckOperation<?> update =
                                    _collectionElement.getUnversionedReference()
                                            .checkForUpdate();
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getSplashScreenView().setOperation(update, null);
                                }
                            });
                            update.waitForCompletion();
                            if (!update.getState().equals(OperationState.COMPLETED)) {
                                if (_collectionElement.getUnversionedReference()
                                        .shouldForceAutoUpdate()) {
                                    _needsCollectionUpdate.set(true);
                                    return;
                                }
                            } else {
                                swapCollection((FilteredCollection) _collectionElement
                                        .getContentElement(), false);
                            }
                        } catch (Exception e) {
                            DpsLog.w(DpsLogCategory.NETWORK, e,
                                    "Problem checking for updates to Collection");
                        }
                    }
                    // Otherwise, just check for updates and get out.
                    else if (triggerUpdate && !_justRefreshedCollection.getAndSet(false)) {
                        _collectionElement.getUnversionedReference().checkForUpdate();
                    }
                }

                // A non-null restricted metadata map sets the application-wide flag. Nothing here
                // clears it.
                if (_collection.getRestrictedContentMetadataMap() != null) {
                    MainApplication.setHasRestrictedCollection(true);
                }

                // A collection that is not visible gets the paywall; otherwise the matrix binding
                // is posted to the UI thread, where it may be deferred.
                if (!_collection.isVisible()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPaywall(_collectionElement);
                        }
                    });
                } else {
                    _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
                }
            }
        } else {
            // With no collection yet, the flag stays raised so the next trigger tries again.
            _needsCollectionUpdate.set(true);
        }
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, final int viewableElementIndex) {
        // The top margin clears the status bar plus the action bar. The navigation bar goes at the
        // bottom in portrait or on tablets, and at the right on phones in landscape. Example: a
        // portrait phone with a 48px navigation bar gets bottom 48 and right 0. With TalkBack
        // enabled, the navigation bar margin is zero.
        int newTopMargin = _deviceUtils.getStatusBarHeight()
                + _deviceUtils.getActionBarHeight(_context.getActivity());

        int newBottomMargin = 0;
        int newRightMargin = 0;

        if (Orientation.PORTRAIT == _deviceUtils.getCurrentOrientation()
                || _deviceUtils.isTablet()) {
            if (_deviceUtils.isTalkbackEnabled()) {
                newBottomMargin = 0;
            } else {
                newBottomMargin = _deviceUtils.getSoftNavigationBarHeight();
            }
        } else {
            if (_deviceUtils.isTalkbackEnabled()) {
                newRightMargin = 0;
            } else {
                newRightMargin = _deviceUtils.getSoftNavigationBarWidth();
            }
        }

        if (newTopMargin != _topMargin ||
                newBottomMargin != _bottomMargin ||
                newRightMargin != _rightMargin) {
            // Assumes the grid's parent is a SwipeRefreshLayout placed in a FrameLayout, and
            // changes its existing LayoutParams in place.
            final SwipeRefreshLayout refreshLayout =
                    (SwipeRefreshLayout) _browseView.getParent();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    refreshLayout.getLayoutParams();
            _topMargin = newTopMargin;
            _bottomMargin = newBottomMargin;
            _rightMargin = newRightMargin;

            params.topMargin = newTopMargin;
            params.bottomMargin = newBottomMargin;
            params.rightMargin = newRightMargin;
        }

        // Elements are laid side by side at full size. Example: a width of 1080 at index 2 gives a
        // left margin of 2160.
        if (_maxDimension == null || !_maxDimension.equals(maxDimensions) || viewableElementIndex != _layoutIndex) {
            _maxDimension = maxDimensions;
            _layoutIndex = viewableElementIndex;

            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    _maxDimension.width, _maxDimension.height);
            layoutParams.leftMargin = _maxDimension.width * viewableElementIndex;
            final View view = getView();
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusCollectionElement,
                                               final boolean visibleToUser) {
        // The superclass is updated first. The stored distance is compared before it is
        // overwritten below, so the transition can be detected.
        super.setDistanceFromFocusCollectionElement(distanceFromFocusCollectionElement, visibleToUser);
        boolean checkForCollectionUpdate = false;

        // Only for the activity currently in front: going from a non-zero distance to 0 focuses
        // and schedules an update check, and going from 0 to non-zero unfocuses.
        if (_context.getActivity() == MainApplication.getCurrentActivity()
                && _distanceFromFocusElement != distanceFromFocusCollectionElement
                && distanceFromFocusCollectionElement == 0) {
            checkForCollectionUpdate = true;
            onFocusFromLateralStackNavigation();
        } else if (_context.getActivity() == MainApplication.getCurrentActivity()
                && _distanceFromFocusElement != distanceFromFocusCollectionElement
                && _distanceFromFocusElement == 0) {
            onUnfocus();
        }

        _distanceFromFocusElement = distanceFromFocusCollectionElement;

        // Scheduled after the new distance is stored, so the check runs against the updated state.
        if (checkForCollectionUpdate) {
            _executor.execute(_checkForCollectionUpdateRunnable);
        }

        // Just in case we couldn't update the ToC element from the background thread.
        if (_needsCollectionUpdate.get()) {
            _executor.execute(_updateCollectionRunnable);
        }
    }

    /**
     * A latestVersion change refreshes the pill, but only for a collection that is not a shell. A
     * currentVersion change while the view is not visible re-runs updateCollection in the
     * background without triggering another update.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _collectionCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(final List<PropertyChange<UnversionedReference<ContentElement>>> data) {
            for (final PropertyChange<UnversionedReference<ContentElement>> propertyChange : data) {
                if ("latestVersion".equals(propertyChange.getPropertyName())
                        && !_collection.isShell()) {
                    updateUpdatePill();
                } else if ("currentVersion".equals(propertyChange.getPropertyName())
                        && !isVisible()) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateCollection(false);
                        }
                    });
                }
            }
        }
    };

    @Override
    public void unloadController() {
        // Mirrors the constructor's registrations, so that no signal keeps calling into this
        // controller afterwards.
        super.unloadController();

        _collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);

        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);

        if (_context.isTopLevelElement()) {
            _context.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
            _context.getDrawerCollectionElement().getUnversionedReference()
                    .getChangedSignal().remove(_tlcCanUpdateChangeHandler);
        }

        // Remove purge block from current collection.
        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
        }
    }

    /**
     * Used only by the constructor, where swapCollection has already requested an update, so no
     * extra check is scheduled.
     */
    private void onFocusFromBottomActivity() {
        onFocus();
    }

    /**
     * Returning from another activity can leave the collection outdated, so a version check
     * follows the focus.
     */
    private void onFocusFromTopActivity() {
        onFocus();

        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocusFromLateralStackNavigation() {
        onFocus();

        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * Focus marks the grid and the layout manager as focused, then records analytics once the grid
     * is ready.
     */
    private void onFocus() {
        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager) _browseView.getLayoutManager()).onFocus();

        _executor.execute(_trackAnalyticsRunnable);
    }

    private void onUnfocus() {
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager)_browseView.getLayoutManager()).onUnfocus();
    }

    /**
     * Prevents overlapping version checks. The regular check skips its work while this is set, and
     * the forced update sets it for the duration of its own check.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);
    private final Runnable _checkForCollectionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Synchronized on the runnable itself. The outer task returns quickly and hands the
            // blocking wait to a second executor task, which clears the flag in finally. For a
            // missing or shell collection, the flag is cleared straight away.
            synchronized (this) {
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection != null && !_collection.isShell()) {
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _collectionElement.getUnversionedReference()
                                            .checkForUpdate().waitForCompletion();
                                } catch (InterruptedException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e,
                                            "Interrupted while waiting for update");
                                } catch (OperationException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e,
                                            "Failed to start update");
                                } finally {
                                    _updateRunning.set(false);
                                }
                            }
                        });
                    } else {
                        _updateRunning.set(false);
                    }
                }
            }
        }
    };
    /**
     * Runs on the executor after a pull-to-refresh. It waits for a forced check, then reuses
     * onUpdatePillTapped to pull in and swap any new collection. Finally it hides the refresh
     * indicator on the UI thread and clears the refresh flag, so the pill can show again.
     */
    private final Runnable _forceUpdateCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (_collection != null && !_collection.isShell()) {
                _updateRunning.set(true);
                final UnversionedReference<ContentElement> reference =
                        _collectionElement.getUnversionedReference();
                try {
                    reference.checkForUpdate(false, true).waitForCompletion();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                } finally {
                    _updateRunning.set(false);
                }

                onUpdatePillTapped(_updatePill);
                if (_swipeRefreshView != null) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _swipeRefreshView.setRefreshing(false);
                        }
                    });
                    _refreshUIShown = false;
                    updateUpdatePill();
                }
            }
        }
    };

    /**
     * Waits for the grid to be ready so open and view are tracked for content that is on screen.
     * Both events are still sent if the wait is interrupted.
     */
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _browseView.getReadyLatch().await();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
            }
            _collectionEvents.trackOpen(_collectionElement);
            _collectionEvents.trackView(_collectionElement);
        }
    };

    public void onLayoutManagerLayoutChildrenFinished() {
        // Main thread only. The pending list is built just once, on the first layout pass after
        // which it is still null. Later passes return without doing anything.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
        }

        // If the initial set of CardViews haven't been created, then we
        //  can't be done until we add them.
        if (_pendingCardViewThumbnails == null) {
            final int childCount = _layoutManager.getChildCount();
            _pendingCardViewThumbnails = new ArrayList<>();
            for (int i = 0; i < childCount; ++i) {
                final View child = _layoutManager.getChildAt(i);
                // Only CardView children are tracked, and other views are ignored. Each tracked
                // card removes itself when its thumbnail is done.
                if (child instanceof CardView) {
                    final CardView cardView = (CardView) child;
                    _pendingCardViewThumbnails.add(cardView);
                    cardView.setCardViewListener(new CardView.CardViewListener() {
                        @Override
                        public void onThumbnailDone() {
                            synchronized (BrowseViewController.this) {
                                _pendingCardViewThumbnails.remove(cardView);
                                checkIfDoneDownloadingInitialCardViews();
                            }
                        }
                    });
                    // Just in case the CardView finished
                    //  downloading before being added to this list.
                    if (cardView.isThumbnailDone()) {
                        synchronized (this) {
                            _pendingCardViewThumbnails.remove(cardView);
                            checkIfDoneDownloadingInitialCardViews();
                        }
                    }
                }
            }
            // Covers a layout with no CardView children: the list is empty, and downloading is
            // reported finished right away.
            checkIfDoneDownloadingInitialCardViews();
        }
    }

    /**
     * Synchronized on the controller, the same monitor the thumbnail callbacks lock, so removals
     * and this emptiness check do not interleave.
     */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        if (_pendingCardViewThumbnails != null && _pendingCardViewThumbnails.isEmpty()) {
            onFinishedDownloading();
        }
    }
}
