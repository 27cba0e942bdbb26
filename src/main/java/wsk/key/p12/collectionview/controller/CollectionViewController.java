/*
 * Drives one collection screen. It takes a LoadAt and resolves the collection element, publication
 * and drawer element from it. Setup work runs on the background executor: publication and
 * collection refreshes, update checks, a search for the load-at target, and entitlement refreshes.
 * It then builds a CollectionContext and a horizontally snapping ScrollView2D holding one
 * AbstractEntityViewController per viewable element. updateDisplayIfNecessary is the central gate,
 * reached from the constructor, from focus changes and from memory-manager signals; it returns
 * true while work is pending, and a failing background step sets its AtomicBoolean flag again so a
 * later pass retries it. Scroll events go out through the scroll position manager and come back
 * through handleScrollPositionChange. updateContentLifecycleWindows hands out window locations and
 * lifecycle states outward from the focused element.
 */
package wsk.key.p12.collectionview.controller;

import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.CollectionFragment;
import wsk.key.p12.collectionview.paywall.PaywallView;
import wsk.key.p12.collectionview.view.CollectionView;
import wsk.key.p12.collectionview.view.OperationProgressBar;
import wsk.key.p12.collectionview.view.SplashScreenView;
import wsk.key.p12.content.MediaPlaybackManager;
import wsk.key.p12.content.MemoryManager;
import wsk.key.p12.content.ScrollView2D;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementException;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.RefreshOffersOperation;
import wsk.key.p12.operation.article.ApplicationDownloadManager;
import wsk.key.p12.operation.article.CollectionDownloadManager;
import wsk.key.p12.operation.collection.CollectionLoadElementsOperation;
import wsk.key.p12.operation.collection.CollectionLoadMoreElementsOperation;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.operation.exceptions.OperationException;
import wsk.key.p12.operation.refresh.EntityRefreshOperation;
import wsk.key.p12.operation.update.EntityUpdateCheckOperation;
import wsk.key.p12.operation.update.PublicationUpdateCheckOperation;
import wsk.key.p12.placeholder.peekaboo.PeekabooManager;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.DpsIterator;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.CalledFromWrongThreadException;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

/**
 * Implements the scroll listener so that user scrolling on the ScrollView2D it creates reaches
 * onScrollChanged.
 */
public class CollectionViewController implements ScrollView2D.ScrollListener {
  /**
   * This counts the number of enums in WindowLocation. It should be the same as the enum length.
   */
  private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;

  /**
   * This ensures that the initial application level operation is performed only once per process.
   */
  private static boolean _hasInitialApplicationRunnableBeenRequested = false;
  /**
   * Static, so it is shared by every controller in the process. Until the application-level
   * runnable sets it, updateDisplayIfNecessary returns true for every controller. Controllers
   * constructed before then also queue an integrators refresh and a purchase restore.
   */
  private static boolean _hasInitialApplicationRunnableCompleted = false;

  /**
   * The injected fields are filled by the application graph's inject call in the constructor. Any
   * handler or runnable built before that call must not run until construction has finished.
   */
  @Inject
  BackgroundExecutor _executor;
  @Inject
  EntityFactory _entityFactory;
  @Inject
  ViewFactory _viewFactory;
  @Inject
  ViewControllerFactory _controllerFactory;
  @Inject
  MemoryManager _memoryManager;
  @Inject
  ThreadUtils _threadUtils;
  @Inject
  MediaPlaybackManager _mediaManager;
  @Inject
  PeekabooManager _peekabooManager;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  EntitlementService _entitlementService;
  @Inject
  CollectionViewUtils _collectionViewUtils;
  @Inject
  ApplicationDownloadManager _applicationDownloadManager;

  /**
   * Maps an index in the current viewable-elements list to the controller shown at that page.
   * Entries are added by getCollectionElementsController, re-keyed when the viewable list is
   * replaced, and removed when they fall outside the lifecycle windows or on destroy.
   */
  private final SparseArray<AbstractEntityViewController> _collectionElementsControllers = new SparseArray<>();
  private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler;
  private final Signal.Handler<Operation<Void>> _pendingOperationRemovedHandler;
  private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler;
  private final Runnable _updateDisplayRunnable;
  /**
   * Each needs-flag in this class follows one pattern: it is consumed with getAndSet(false) before
   * its runnable is scheduled, and the runnable sets it back to true on failure so the next pass
   * retries.
   */
  private final AtomicBoolean _needsPublicationAndTLCUpdate;
  private final Runnable _updatePublicationAndTLC;
  private final Runnable _loadMoreElementsPrevious;
  private final Runnable _loadMoreElementsNext;
  private final AtomicBoolean _needsCollectionRefresh;
  private final AtomicBoolean _needsCollectionUpdate;
  private final AtomicBoolean _needsPublicationRefresh;
  private final AtomicBoolean _needsLoadAtRefresh;
  private final AtomicBoolean _needsInitialControllerRunnable;
  private final Runnable _initialControllerRunnable;
  private final Runnable _initialApplicationLevelRunnable;
  private final AtomicBoolean _needsMeteringInfoRefresh;
  private final Runnable _refreshMeteringInfoRunnable;
  private final AtomicBoolean _needsOffersRefresh;
  private final Runnable _refreshOffersRunnable;
  private final AtomicBoolean _needsIntegratorsRefresh;
  private final Runnable _refreshIntegratorsRunnable;
  private final AtomicBoolean _needsRestorePurchases;
  private final Runnable _restorePurchasesRunnable;
  private final Signal.Handler _focusControllerFinishedDownloadingHandler;

  private final CollectionView _collectionView;
  private final OperationProgressBar _progressBar;
  private final SplashScreenView _splashScreenView;
  private CollectionActivity _activity;
  private final HudViewController _hudViewController;
  private final CollectionFragment _fragment;
  private CollectionContext _context;
  /**
   * Indexes that were marked immediately visible by the last visibility pass. The next pass
   * compares against this set to switch off the elements that scrolled out of range.
   */
  private HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();
  /**
   * The operation whose progress the splash screen shows. It is changed only through the
   * synchronized setPendingOperation, which also moves the removed-signal subscription.
   */
  private Operation _pendingOperation = null;

  private ScrollView2D _scrollView = null;
  private boolean _hasActivityTransitionCompleted = false;
  private PaywallView _paywallView = null;
  private Dimension _maxDimension = null;
  private Dimension _priorMaxDimension = null;
  /**
   * Set when a lifecycle update is requested while a memory pass is running. The running pass then
   * repeats itself once at its end instead of nesting.
   */
  private boolean _needsLifecycleWindowUpdate = false;
  private boolean _isActivityPaused = false;
  private CollectionElement _collectionElement;

  private UnversionedReference<Publication> _publication;
  private CollectionElement _drawerCollectionElement;
  private LoadAt _loadAt = null;
  private LoadAtTarget _loadAtTarget = null;
  /**
   * Starts as READY and is set by the initial controller runnable once the load-at search has run.
   * Context creation reads it to decide whether to navigate to an article fragment.
   */
  private LoadAtStatus _loadAtStatus = LoadAtStatus.READY;
  private CollectionScrollPosition _scrollPosition = null;
  private boolean _isActivityDestroyed = false;
  private boolean _isHorizontalNavigationEnabled = true;
  /**
   * Volatile because the UI thread sets these flags and the background load-more runnables clear
   * them in their finally blocks. While a flag is set, no second load in that direction is queued.
   */
  private volatile boolean _isLoadingMoreElementsPrevious;
  private volatile boolean _isLoadingMoreElementsNext;
  private volatile boolean _isInitialControllerRunnablePending;

  /**
   * Scratch set of window locations not yet claimed during the current lifecycle pass. Each
   * visited controller removes the locations it takes, so elements further from focus get what is
   * left.
   */
  private final WindowSize _remainingWindowSize = new WindowSize();
  /**
   * Indexed by WindowLocation ordinal. Each slot holds the controller that claimed that location
   * in the current pass, and a location may be claimed by at most one controller.
   */
  private final AbstractEntityViewController[] _controllerAtWindowLocation;

  /**
   * Builds all handlers and runnables first, then checks the activity and injects dependencies.
   * Next it derives the model objects from loadAt, creates the views, registers signal handlers,
   * sets the needs-flags for the load type, and runs a first display pass. loadAt must be
   * non-null, because its type is read without a check.
   */
  CollectionViewController(CollectionActivity activity, HudViewController hudController, CollectionFragment fragment, LoadAt loadAt) {
    _controllerAtWindowLocation = new AbstractEntityViewController[WINDOW_LOCATION_LENGTH];
    _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
      @Override
      public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
        // Only changes of the scrollPosition property matter here. The work moves to the UI thread
        // because handleScrollPositionChange adds, removes and scrolls views.
        if ("scrollPosition".equals(change.getPropertyName())) {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              handleScrollPositionChange(change);
            }
          });
        }
      }
    };
    _pendingOperationRemovedHandler = new Signal.Handler<Operation<Void>>() {
      @Override
      public void onDispatch(Operation<Void> operation) {
        // Any finished operation is cleared from the splash screen. Only a COMPLETED one also
        // invalidates the lifecycle windows, so a failed one just stops showing progress.
        if (operation.isDone()) {
          setPendingOperation(null);
        }
        if (operation.getState() == OperationState.COMPLETED) {
          _memoryManager.onLifecycleWindowsInvalidated();
        }
      }
    };
    _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
      @Override
      public void onDispatch(PropertyChange<NetworkUtils> event) {
        NetworkInfo oldInfo = (NetworkInfo) event.getOldValue();
        NetworkInfo newInfo = (NetworkInfo) event.getNewValue();
        // Reacts only to the move from no connection (null or disconnected) to connected. For
        // example, connected to connected, or connected to null, does nothing.
        if ((oldInfo == null || !oldInfo.isConnected()) && (newInfo != null && newInfo.isConnected())) {
          DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "We're back online. Invalidating the lifecycle windows.");
          _memoryManager.onLifecycleWindowsInvalidated();
        }
      }
    };
    _updateDisplayRunnable = new Runnable() {
      @Override
      public void run() {
        updateDisplayIfNecessary();
      }
    };
    // This initial true is overwritten later in the constructor, once the publication and
    // collection element are known.
    _needsPublicationAndTLCUpdate = new AtomicBoolean(true);
    _updatePublicationAndTLC = new Runnable() {
      @Override
      public void run() {
        try {
          CollectionElement drawerCollectionElement;
          // The two fields are reassigned by other runnables under this lock, so they are read
          // together here and the drawer element is used from the local copy.
          synchronized (CollectionViewController.this) {
            _publication = MainApplication.getPublication();
            drawerCollectionElement = _drawerCollectionElement;
          }
          // Shell publications skip both checks. Otherwise the publication check is awaited before
          // the top-level collection's check is started.
          if (!_publication.getCurrent().isShell()) {
            PublicationUpdateCheckOperation publicationUpdateOp = (PublicationUpdateCheckOperation) _publication.checkForUpdate();
            publicationUpdateOp.waitForCompletion();

            EntityUpdateCheckOperation entityUpdateOp = drawerCollectionElement.getUnversionedReference().checkForUpdate(true, false);
            entityUpdateOp.waitForCompletion();
          }
        } catch (Exception e) {
          // Any failure, including a failed wait, sets the flag again so the next
          // updateDisplayIfNecessary schedules another attempt.
          _needsPublicationAndTLCUpdate.set(true);
          DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for Publication/TLC update");
        }
      }
    };
    _isLoadingMoreElementsPrevious = false;
    _loadMoreElementsPrevious = new Runnable() {
      @Override
      public void run() {
        try {
          Collection collection = _context.getCollection();
          // Loads the page before the current chunk. Errors are swallowed, and the finally block
          // always clears the in-progress flag so a later scroll can try again.
          CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.PREV);
          op.waitForCompletion();
        } catch (Exception e) {
          // No-op
        } finally {
          _isLoadingMoreElementsPrevious = false;
        }
      }
    };
    _isLoadingMoreElementsNext = false;
    _loadMoreElementsNext = new Runnable() {
      @Override
      public void run() {
        try {
          Collection collection = _context.getCollection();
          CollectionLoadMoreElementsOperation op = collection.loadMoreElements(_scrollPosition.getChunk(), ISignalingPagedChunk.LoadMoreOption.NEXT);
          op.waitForCompletion();
        } catch (Exception e) {
          // No-op
        } finally {
          _isLoadingMoreElementsNext = false;
        }
      }
    };
    // These four flags start false and are recalculated near the end of the constructor from the
    // resolved model objects.
    _needsCollectionRefresh = new AtomicBoolean(false);
    _needsCollectionUpdate = new AtomicBoolean(false);
    _needsPublicationRefresh = new AtomicBoolean(false);
    _needsLoadAtRefresh = new AtomicBoolean(false);
    _needsInitialControllerRunnable = new AtomicBoolean(false);
    _isInitialControllerRunnablePending = false;
    // Runs the setup steps in a fixed order, and each step consumes its own flag. A failing step
    // sets both its flag and _needsInitialControllerRunnable and returns early, so the later steps
    // wait for the next attempt.
    _initialControllerRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          /**
           * Note: The order of these operations matter!
           * i.e. Refresh Publication must be done before refresh TLC as the CE will not
           * be found until Publication is refreshed.
           */
          if (_needsPublicationRefresh.getAndSet(false)) {
            if (!refreshPublication()) {
              _needsPublicationRefresh.set(true);
              _needsInitialControllerRunnable.set(true);
              return;
            }
          }

          if (_needsCollectionRefresh.getAndSet(false)) {
            if (!refreshCollection()) {
              _needsCollectionRefresh.set(true);
              _needsInitialControllerRunnable.set(true);
              return;
            }
          }

          if (_needsCollectionUpdate.getAndSet(false)) {
            if (!updateCollection()) {
              // A failed update check is retried only when the reference requires a forced
              // auto-update. Otherwise the runnable carries on with the current content.
              if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                _needsCollectionUpdate.set(true);
                _needsInitialControllerRunnable.set(true);
                return;
              }
            }
          }

          // Only the find-element, local-cache and get-entity types need a search. The parent
          // target is searched first when present, and handleLoadAtTarget then descends to the
          // child target.
          if (_needsLoadAtRefresh.getAndSet(false)) {
            LoadAt.Type loadType = _loadAt.getType();
            if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadType || LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadType
                || LoadAt.Type.LOAD_VIA_GET_ENTITY == loadType) {
              LoadAt.Target target = _loadAt.getParentTarget() != null ? _loadAt.getParentTarget() : _loadAt.getChildTarget();
              LoadAtTarget loadAtTarget = new LoadAtTarget(loadType, target);
              _loadAtStatus = handleLoadAtTarget(loadAtTarget);

              // RESTRICTED counts as finished so the screen can open. NOT_FOUND and FAILED
              // schedule a retry.
              if (LoadAtStatus.SUCCESS != _loadAtStatus
                  && LoadAtStatus.RESTRICTED != _loadAtStatus) {
                _needsLoadAtRefresh.set(true);
                _needsInitialControllerRunnable.set(true);
                return;
              }
            } else {
              _loadAtStatus = LoadAtStatus.SUCCESS;
            }
          }

          // Reached only when no step returned early.
          _memoryManager.onLifecycleWindowsInvalidated();
        } catch (Exception e) {
          DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, e, "Unhandled failure while updating.");
          _needsInitialControllerRunnable.set(true);
        } finally {
          // Clearing this in finally lets updateDisplayIfNecessary schedule the runnable again if
          // a step set its flag again.
          _isInitialControllerRunnablePending = false;
        }
      }
    };
    _updateContentLifecycleHandler = new Signal.Handler<Void>() {
      @Override
      public void onDispatch(Void msg) {
        // Until both the context and the scroll view exist, memory signals drive
        // updateDisplayIfNecessary on the UI thread instead, which is what lets pending setup
        // steps move forward.
        if (_context != null && _scrollView != null) {
          updateContentLifecycleWindows(_scrollPosition);
        } else {
          _threadUtils.runOnUiThread(_updateDisplayRunnable);
        }
      }
    };
    // Runs once per process and fetches entitlements before setting the static completed flag.
    // Setting that flag releases every controller held in updateDisplayIfNecessary.
    _initialApplicationLevelRunnable = new Runnable() {
      @Override
      public void run() {
        _entitlementService.getEntitlements();
        _hasInitialApplicationRunnableCompleted = true;
        _memoryManager.onLifecycleWindowsInvalidated();
      }
    };
    // True so the first display pass refreshes metering info.
    _needsMeteringInfoRefresh = new AtomicBoolean(true);
    _refreshMeteringInfoRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          _entitlementService.refreshMeteringInfo();
        } catch (IOException ex) {
          // Only an IOException sets the flag again. Other exceptions leave the runnable without a
          // retry being scheduled.
          _needsMeteringInfoRefresh.set(true);
          DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Metering info refresh failed");
        }
      }
    };
    // Uses _context, so it is scheduled only from the display pass after the context exists, or
    // from onResume when _context is non-null.
    _needsOffersRefresh = new AtomicBoolean(true);
    _refreshOffersRunnable = new Runnable() {
      @Override
      public void run() {
        Collection collection = _context.getCollection();
        RefreshOffersOperation op = collection.refreshOffers();
        try {
          op.waitForCompletion();
        } catch (Exception e) {
          DpsLog.e(DpsLogCategory.OFFERS, e);
        }

        // Failure is judged by the operation state rather than by an exception, because an
        // exception from the wait is only logged.
        if (op.getState() == OperationState.FAILED) {
          _needsOffersRefresh.set(true);
          DpsLog.e(DpsLogCategory.OFFERS, "Failed to refresh offers for collection %s", collection.getId());
        }
      }
    };
    // These two flags start false and are set in the constructor only while the application-level
    // runnable has not completed.
    _needsIntegratorsRefresh = new AtomicBoolean(false);
    _refreshIntegratorsRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          _entitlementService.refreshIntegrators();
        } catch (IOException ex) {
          _needsIntegratorsRefresh.set(true);
          DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Integrators refresh failed");
        }
      }
    };
    _needsRestorePurchases = new AtomicBoolean(false);
    _restorePurchasesRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          _entitlementService.restorePurchases();
        } catch (IOException ex) {
          _needsRestorePurchases.set(true);
          DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Restore purchases failed");
        } catch (EntitlementException ex) {
          // Unlike an IOException, an EntitlementException does not schedule a retry.
          DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Restore purchases failed");
        }
      }
    };
    // Called when a controller that was in focus finishes downloading. On the UI thread it first
    // checks that the controller's element is still the focused one. It then lists the controllers
    // in SparseArray key order, finds the finished controller's position, and lets each controller
    // resume downloads, walking outward from that position with DpsIterator.
    _focusControllerFinishedDownloadingHandler = new Signal.Handler() {
      @Override
      public void onDispatch(final Object data) {
        _threadUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            List<CollectionElement> viewableElements = _scrollPosition.getViewableElements();
            int focusIndex = _scrollPosition.getFocusIndex();
            AbstractEntityViewController finishedController = (AbstractEntityViewController) data;
            if (viewableElements.get(focusIndex) == finishedController.getCollectionElement() && _collectionElementsControllers.size() != 0) {
              DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished downloading. Notifying child controllers that they can resume downloading.");

              // The list of controllers cannot be sorted and must be iterated in a way where they
              // are processed in the order they appear in the center window first and then will
              // proceed outward from there.
              ArrayList<AbstractEntityViewController> controllers = new ArrayList<>();
              // Stays 0 if the finished controller is no longer in the map, so the walk then
              // starts from the lowest index.
              int startIndex = 0;
              for (int index = 0; index < _collectionElementsControllers.size(); index++) {
                AbstractEntityViewController controller = _collectionElementsControllers.valueAt(index);
                if (controller == finishedController) {
                  startIndex = controllers.size();
                }
                controllers.add(controller);
              }
              DpsIterator<AbstractEntityViewController> controllerIterator = new DpsIterator<>(controllers, startIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
              while (controllerIterator.hasNext()) {
                controllerIterator.next().setPreventNewDownloads(false);
              }
            } else {
              DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Focus controller finished downloading but it is no longer the focus controller. Ignoring download done dispatch.");
            }
          }
        });
      }
    };

    // This check comes after the handlers are built but before anything reads the activity.
    if (null == activity) {
      throw new IllegalArgumentException("Activity must not be null.");
    }

    // Must come before the CollectionViewUtils calls below, since those use injected fields.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _activity = activity;
    _hudViewController = hudController;
    _fragment = fragment;

    _loadAt = loadAt;
    // Loads by element id wait for setActivityTransitionCompleted before the scroll view is
    // created. All other load types count the transition as already done.
    _hasActivityTransitionCompleted = _loadAt.getType() != LoadAt.Type.LOAD_VIA_ELEMENT_ID;

    _collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
    _publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
    _drawerCollectionElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);

    _collectionView = _viewFactory.createCollectionFragmentLayout(_activity);
    _progressBar = (OperationProgressBar) _collectionView.findViewById(R.id.collection_operation_progress);
    _splashScreenView = (SplashScreenView) _collectionView.findViewById(R.id.splash_screen_view);
    _collectionView.setOnSizeChangedListener(new CollectionView.OnSizeChangedListener() {
      @Override
      public void onSizeChanged(int width, int height) {
        // A new Dimension is created only on a real size change. The scroll view is not created
        // while _maxDimension is null.
        if (_maxDimension == null || _maxDimension.width != width || _maxDimension.height != height) {
          _maxDimension = new Dimension(width, height);
          _memoryManager.onLifecycleWindowsInvalidated();
        }
      }
    });

    // The reserved-memory handler is removed in onPause and added back in onResume, the
    // out-of-memory handler is removed in onDestroy, and both are removed when the paywall is
    // shown.
    _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
    _memoryManager.getOutOfMemorySignal().add(_updateContentLifecycleHandler);
    _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

    // Element-id loads fill a missing publication or drawer from the application publication, but
    // only if an element was resolved. Sideloaded content is its own drawer. Top-level loads read
    // the publication, and a shell publication defers to the refresh flags. Find-element and
    // get-entity loads defer to the load-at search. Other types change nothing here.
    switch (_loadAt.getType()) {
      case LOAD_VIA_ELEMENT_ID:
        if (_collectionElement != null) {
          if (_publication == null) {
            _publication = MainApplication.getPublication();
          }
          if (_drawerCollectionElement == null) {
            _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
          }
        }
        break;
      case LOAD_VIA_SIDELOADING:
        _publication = MainApplication.getPublication();
        _drawerCollectionElement = _collectionElement;
        break;
      case LOAD_VIA_TOP_LEVEL_CONTENT:
        _publication = MainApplication.getPublication();
        _publication.update(false);
        if (_publication.getCurrent().isShell()) {
          _needsPublicationRefresh.set(true);
          _needsCollectionRefresh.set(true);
          break;
        }
        _collectionElement = _publication.getCurrent().getTopLevelContent();
        // Only updatable elements have their reference updated, and a missing top-level element is
        // left for the collection-refresh flag below.
        if (_collectionElement != null && _collectionElement.canUpdate()) {
          _collectionElement.getUnversionedReference().update(false);
        }
        if (_drawerCollectionElement == null) {
          _drawerCollectionElement = _publication.getCurrent().getTopLevelContent();
        }
        break;
      case LOAD_VIA_FIND_ELEMENT:
      case LOAD_VIA_GET_ENTITY:
        _needsLoadAtRefresh.set(true);
        break;
    }

    // Controllers created before the application-level runnable completes also queue an
    // integrators refresh and a purchase restore.
    if (!_hasInitialApplicationRunnableCompleted) {
      _needsIntegratorsRefresh.set(true);
      _needsRestorePurchases.set(true);
    }

    // The publication and top-level-collection update check runs only for a top-level collection
    // with a known publication.
    _needsPublicationAndTLCUpdate.set(_publication != null && _collectionElement != null
        && _collectionElement.isTopLevelCollection());
    // A missing element, or one whose content is still a shell, needs a collection refresh.
    _needsCollectionRefresh.set(_collectionElement == null || _collectionElement.getContentElement().isShell());
    _needsCollectionUpdate.set(_collectionElement != null
        && (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()));

    // The initial controller runnable is needed if any one of its four steps is pending.
    _needsInitialControllerRunnable.set(_needsCollectionRefresh.get() || _needsCollectionUpdate.get()
        || _needsPublicationRefresh.get() || _needsLoadAtRefresh.get());

    // The splash screen stays visible while work is pending and is hidden at once otherwise.
    boolean isDoingWork = updateDisplayIfNecessary();
    if (!isDoingWork) {
      _splashScreenView.setVisibility(View.GONE);
    }
  }

  /**
   * Synchronized because background runnables reassign _collectionElement under the same lock.
   */
  public synchronized CollectionElement getCollectionElement() {
    return _collectionElement;
  }

  /**
   * Scroll view creation in updateDisplayIfNecessary waits on this flag for element-id loads.
   */
  public void setActivityTransitionCompleted() {
    _hasActivityTransitionCompleted = true;
    _memoryManager.onLifecycleWindowsInvalidated();
  }

  /**
   * Ignored until the scroll view exists. The viewable lists are compared by reference, so any new
   * list instance, such as one produced by loading more elements, re-sizes the content.
   * Controllers are then re-keyed by element name, and those missing from the new list are
   * unloaded and removed.
   */
  private void handleScrollPositionChange(PropertyChange<CollectionScrollPositionManager> change) {
    if (_scrollView == null) {
      return;
    }

    // get the old position and retrieve the new one
    CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
    _scrollPosition = (CollectionScrollPosition) change.getNewValue();

    if (oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
      _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, _maxDimension.width,
          _scrollPosition.getViewableElements().size(), _maxDimension.height, 1.0f);

      SparseArray<AbstractEntityViewController> controllers = _collectionElementsControllers.clone();
      _collectionElementsControllers.clear();
      for (int i = 0; i < controllers.size(); i++) {
        int key = controllers.keyAt(i);
        AbstractEntityViewController controller = controllers.valueAt(i);
        CollectionElement element = controller.getCollectionElement();

        String name = element.getContentElement().getName();
        int viewableIndex = _scrollPosition.getViewablePosition(name);
        if (viewableIndex == -1) {
          DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Content element controller was not found in the new viewable" +
              " list for element name %s. Removing and unloading controller.", name);
          controller.unloadController();
          _scrollView.removeView(controller.getView());
        } else {
          if (viewableIndex != key) {
            controller.setMaxDimensions(_maxDimension, viewableIndex);
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Visible elements list changed. Moving controller from index" +
                " %d to new index %d for element with name %s", key, viewableIndex, name);
          }
          _collectionElementsControllers.put(viewableIndex, controller);
        }
      }

      // Re-keying changes which controllers are near focus, so download priority is recalculated.
      _context.getCollectionDownloadManager().updateDownloadPriority();

      if (oldPosition.getLeftIndex() != _scrollPosition.getLeftIndex()) {
        // Keeps the same offset within the page when elements are added before the current one.
        // For example, width 1000, scrollX 3250, left index moving from 3 to 5: offset 250, new
        // scrollX 5*1000+250 = 5250.
        int pageOffset = _scrollView.getScrollX() % _maxDimension.width;
        int scrollX = _scrollPosition.getLeftIndex() * _maxDimension.width + pageOffset;
        _scrollView.scrollToScaledPosition(scrollX, 0, false, false);
      }
    }

    if (oldPosition.getLeftIndex() != _scrollPosition.getLeftIndex() ||
        oldPosition.getRightIndex() != _scrollPosition.getRightIndex()) {
      // Runs only when the visible index range changes.
      handleImmediateVisibilityChange(_scrollPosition);
    }

    if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
      _mediaManager.onFocusEntityChanged();
      _memoryManager.onLifecycleWindowsInvalidated();
      // forceUpdate is false here, so loading more elements is considered only in the direction
      // the focus moved.
      updateDisplayIfNecessary(oldPosition, _scrollPosition, false);
    }

    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
    // Changes that came from this controller or from the manager itself are already reflected in
    // the scroll view. Only other sources, such as navigation requests, make the scroll view jump,
    // which avoids a feedback loop.
    if (desc.caller != this && desc.caller != _context.getScrollPositionManager()) {
      _scrollView.finishAnimation();
      scrollToCurrentPosition(desc.animate);
    }
  }

  /**
   * Re-lays out the scroll view and re-sizes every controller only when the size differs from the
   * last layout. The new size is recorded in either case.
   */
  private void layoutArticleCollectionScrollView(int width, int height, List<CollectionElement> entities) {
    if (_priorMaxDimension == null || _priorMaxDimension.width != width || _priorMaxDimension.height != height) {
      _scrollView.setScalingFactor(1.0f, 1.0f, new Rect(0, 0, width, height), true);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
      _scrollView.setLayoutParams(params);
      _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, width, entities.size(), height, 1.0f);

      for (int i = 0; i < _collectionElementsControllers.size(); i++) {
        _collectionElementsControllers.valueAt(i).setMaxDimensions(new Dimension(width, height), _collectionElementsControllers.keyAt(i));
      }
    }

    _priorMaxDimension = new Dimension(width, height);
  }

  /**
   * Must run on the UI thread. It returns early for a null position or an empty list, and defers
   * to the running pass if a memory pass is active. It then visits elements outward from focus,
   * giving each the window locations still free, and unloads controllers that were not visited.
   * Memory estimates are added in window-location ordinal order, and lifecycle states are assigned
   * from the result.
   */
  private void updateContentLifecycleWindows(CollectionScrollPosition position) {
    if (!_threadUtils.isMainThread()) {
      throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
    }

    if (position == null) {
      return;
    }

    if (_memoryManager.isMemoryPassActive()) {
      _needsLifecycleWindowUpdate = true;
      return;
    }

    if (position.getViewableElements().isEmpty()) {
      return;
    }

    _memoryManager.startMemoryPass();
    // With horizontal navigation off, only the centre IN_VIEW location and one vertical slice are
    // enabled, so the neighbours get no locations.
    if (_isHorizontalNavigationEnabled) {
      _remainingWindowSize.setLocationsToInitialValues();
    } else {
      _remainingWindowSize.setLocationsToDisabled();
      _remainingWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
      _remainingWindowSize.consumeVerticalSlice();
    }

    // Every slot is cleared so that a claim left over from the previous pass cannot trigger the
    // duplicate-location check.
    for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
      _controllerAtWindowLocation[i] = null;
    }

    // Starts with every controller. Each visited index is removed, and whatever is left at the end
    // is unloaded.
    SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
    SparseArray<AbstractEntityViewController> controllersProcessed = new SparseArray<>();
    List<CollectionElement> entities = position.getViewableElements();
    int startIndex = position.getFocusIndex();
    int currentLeftIndex = startIndex;
    int currentRightIndex = startIndex;
    // The focus controller is fetched or created first, as visible and allowed to download. If it
    // is still downloading, the finished-downloading handler is attached so its neighbours can be
    // released later.
    AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get(startIndex), startIndex, 0, true, false);
    boolean focusFinishedDownloading = focusController.hasFinishedDownloading();
    if (!focusFinishedDownloading) {
      focusController.getFinishedDownloadingSignal().add(_focusControllerFinishedDownloadingHandler);
    }

    DpsIterator<CollectionElement> collectionElementIterator = new DpsIterator<>(entities, startIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
    while (collectionElementIterator.hasNext()) {
      int currentIndex = collectionElementIterator.getIndexOfNextItem();
      if (currentIndex > startIndex) {
        currentRightIndex = currentIndex;
      } else if (currentIndex < startIndex) {
        currentLeftIndex = currentIndex;
      }

      CollectionElement collectionElement = collectionElementIterator.next();

      // An element on a side with no enabled locations left is skipped, but the loop continues so
      // the other side can still be filled. A skipped element is later unloaded because it stays
      // in controllersToDisable.
      if (currentIndex > startIndex) {
        if (!_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
          continue;
        }
      } else if (currentIndex < startIndex) {
        if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
          continue;
        }
      }

      int distance = currentIndex - startIndex;
      AbstractEntityViewController controller;
      if (distance == 0) {
        controller = focusController;
      } else {
        // Neighbours are blocked from new downloads while the focus controller is still
        // downloading. The focus handler is removed from them in case one was attached while it
        // had focus.
        controller = getCollectionElementsController(collectionElement, currentIndex, distance, distance == 0, !focusFinishedDownloading);
        controller.getFinishedDownloadingSignal().remove(_focusControllerFinishedDownloadingHandler);
      }
      controllersToDisable.remove(currentIndex);

      WindowSize collectionElementWindowSize = controller.getWindowSize();

      // Focus takes a copy of every enabled location and is marked IN_VIEW at the centre, while
      // each side element copies only its own side. The claimed locations are then removed from
      // the remaining set, so the next element further out gets the locations left over.
      if (currentIndex == startIndex) {
        collectionElementWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
        collectionElementWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
      } else if (currentIndex > startIndex) {
        collectionElementWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
      } else {
        collectionElementWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
      }

      controller.updateWindowSize(collectionElementWindowSize);

      _remainingWindowSize.disableFrom(collectionElementWindowSize);

      for (WindowLocation location : WindowLocation.values()) {
        if (collectionElementWindowSize.get(location)) {
          int ordinal = location.ordinal();
          if (_controllerAtWindowLocation[ordinal] != null) {
            // Two controllers claiming one location means the WindowSize copies overlap, so the
            // pass stops here with an exception.
            throw new IllegalStateException("CollectionElements controller was not null at location " + location);
          }

          _controllerAtWindowLocation[ordinal] = controller;
          controllersProcessed.put(currentIndex, controller);
        }
      }

      // Stop once no remaining window locations can be filled by the elements still to be visited.
      if (currentIndex == startIndex) {
        if (!_remainingWindowSize.containsEnabledWindowLocation()) {
          break;
        }
      } else if (currentIndex > startIndex) {
        if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() && (currentLeftIndex <= 0
            || !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
          break;
        }
      } else {
        if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() && (currentRightIndex >= entities.size() - 1
            || !_remainingWindowSize.containsEnabledRightSideWindowLocation())) {
          break;
        }
      }
    }

    for (int i = 0; i < controllersToDisable.size(); i++) {
      int index = controllersToDisable.keyAt(i);
      AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
      controllerToDisable.unloadController();
      _scrollView.removeView(controllerToDisable.getView());
      _collectionElementsControllers.remove(index);
    }

    // Notify the processed controllers that a lifecycle update is starting
    for (int i = 0; i < controllersProcessed.size(); i++) {
      controllersProcessed.valueAt(i).onLifecycleUpdateStarting();
    }

    // The distance is signed, so negative values are left of focus. Only the focused controller
    // keeps its article scale.
    for (int i = 0; i < controllersProcessed.size(); i++) {
      AbstractEntityViewController controller = controllersProcessed.valueAt(i);
      int distance = controllersProcessed.keyAt(i) - startIndex;
      controller.setDistanceFromFocusCollectionElement(distance, distance == 0);

      // Reset article scale to default for every controller that is not in focus
      if (distance != 0) {
        controller.setArticleScaleToDefault();
      }
    }

    // Window locations are handled in ordinal order, which makes that order the priority order for
    // memory. At the first location whose estimate does not fit, the loop stops: earlier locations
    // keep their own lifecycle state, and that location and all later ones get FAR. For example,
    // if estimates fit for ordinals 0 to 2 but fail at 3, ordinals 0 to 2 keep their states and 3
    // onward get FAR.
    int locationOrdinalCutoff;
    for (locationOrdinalCutoff = 0; locationOrdinalCutoff < WINDOW_LOCATION_LENGTH; locationOrdinalCutoff++) {
      AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinalCutoff];
      if (controller != null) {
        if (!controller.addMemoryEstimate(WindowLocation.values()[locationOrdinalCutoff])) {
          DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates." +
              " Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[locationOrdinalCutoff]);
          break;
        }
      }
    }

    int locationOrdinal;
    for (locationOrdinal = locationOrdinalCutoff; locationOrdinal < WINDOW_LOCATION_LENGTH; locationOrdinal++) {
      AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];
      if (controller != null) {
        WindowLocation location = WindowLocation.values()[locationOrdinal];
        controller.setContentLifecycle(location, IContentLifecycle.LifecycleState.FAR);
      }
    }

    for (locationOrdinal = 0; locationOrdinal < locationOrdinalCutoff; locationOrdinal++) {
      AbstractEntityViewController controller = _controllerAtWindowLocation[locationOrdinal];
      if (controller != null) {
        WindowLocation location = WindowLocation.values()[locationOrdinal];
        controller.setContentLifecycle(location, location.getLifecycleState());
      }
    }
    _memoryManager.endMemoryPass();

    // The pass runs once more with the latest scroll position, because a request arrived while
    // this one held the memory pass.
    if (_needsLifecycleWindowUpdate) {
      _needsLifecycleWindowUpdate = false;
      DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
      updateContentLifecycleWindows(_scrollPosition);
    }
  }

  /**
   * A handler for visibility state for all controllers
   *
   * @param position : Scroll position object
   */
  private void handleImmediateVisibilityChange(CollectionScrollPosition position) {
    // Swaps in a fresh set. Indexes in the new left-to-right range are marked visible and removed
    // from the old set, and any index left in the old set is marked not visible if its controller
    // still exists. For example, old {2,3} and new range 3..4 gives 3 and 4 visible and 2 not
    // visible.
    Set<Integer> lastWindowIndexes = _lastVisibleWindowSet;

    _lastVisibleWindowSet = new HashSet<>();

    int focusIndex = position.getFocusIndex();
    AbstractEntityViewController focusController = getCollectionElementsController(position.getViewableElements().get(focusIndex), focusIndex, 0, true, false);
    boolean focusFinishedDownloading = focusController.hasFinishedDownloading();
    for (int i = position.getLeftIndex(); i <= position.getRightIndex(); i++) {
      AbstractEntityViewController controller;
      if (i == focusIndex) {
        controller = focusController;
      } else {
        CollectionElement element = position.getViewableElements().get(i);
        // Neighbours in range are created as visible to the user, but blocked from new downloads
        // while the focus controller is still downloading.
        controller = getCollectionElementsController(element, i, i - position.getFocusIndex(), true, !focusFinishedDownloading);
      }
      controller.setImmediateVisibility(true);
      lastWindowIndexes.remove(i);
      _lastVisibleWindowSet.add(i);
    }

    for (Integer index : lastWindowIndexes) {
      AbstractEntityViewController controller = _collectionElementsControllers.get(index);
      if (controller != null) {
        controller.setImmediateVisibility(false);
      }
    }
  }

  @Override
  public void onScrollChanged(View scrollView, int newPosX, int newPosY, int oldPosX, int oldPosY) {
    if (_context == null) {
      return;
    }

    // Focus moves only once the old focused element has fully left the viewport on one side. With
    // old focus 2, left 2 and right 3 keep focus 2, left 3 and right 3 make it 3, and left 1 and
    // right 2 keep it 2.
    int leftCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
    int rightCollectionElementsIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

    int previousFocusIndex = _scrollPosition.getFocusIndex();
    int nextFocusIndex = previousFocusIndex;
    if (leftCollectionElementsIndex >= previousFocusIndex && rightCollectionElementsIndex > previousFocusIndex) {
      // Advancing towards higher indexes
      nextFocusIndex = leftCollectionElementsIndex;
    } else if (leftCollectionElementsIndex < previousFocusIndex && rightCollectionElementsIndex <= previousFocusIndex) {
      // Advancing towards lower indexes
      nextFocusIndex = rightCollectionElementsIndex;
    }

    CollectionElement element = _scrollPosition.getViewableElements().get(nextFocusIndex);
    // A missing element is only logged, and the new position is then built with a null name.
    if (element == null) {
      DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to get viewable element at focus index %d when the scroll position changed.", nextFocusIndex);
    }

    CollectionScrollPosition newPosition = new CollectionScrollPosition(leftCollectionElementsIndex,
        rightCollectionElementsIndex, nextFocusIndex, element == null ?
        null : element.getContentElement().getName(), _scrollPosition.getChunk(), _scrollPosition.getViewableElements());
    NavigationController.ScrollDescriptor desc = new NavigationController.ScrollDescriptor(this, false);
    // This controller is set as the origin so that handleScrollPositionChange does not scroll the
    // view back to the position.
    _context.getScrollPositionManager().setScrollPosition(newPosition, desc, false);
  }

  @Override
  public void onScrollEnd(ScrollView2D.Direction xDirection, ScrollView2D.Direction yDirection) {

  }

  public View getView() {
    return _collectionView;
  }

  public CollectionContext getContext() {
    return _context;
  }

  /**
   * Acts only after a pause. It re-runs the refreshes that may have gone stale, adds back the
   * reserved-memory handler removed by onPause, and asks for a lifecycle update.
   */
  public void onResume() {
    if (_isActivityPaused) {
      _isActivityPaused = false;
      _executor.execute(_refreshMeteringInfoRunnable);
      if (_context != null) {
        _executor.execute(_refreshOffersRunnable);
        _executor.execute(_updatePublicationAndTLC);
      }
      _executor.execute(_refreshIntegratorsRunnable);
      _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
      _memoryManager.onLifecycleWindowsInvalidated();
    }
  }

  /**
   * Detaches the reserved-memory handler so no lifecycle passes run while paused. It then persists
   * the collection element in the background and clears non-entitlements.
   */
  public void onPause() {
    _isActivityPaused = true;
    _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
    if (_context != null && _context.getCollectionElement() != null) {
      _context.getCollectionElement().backgroundPersist();
    }
    _entitlementService.clearNonEntitlements();
  }

  /**
   * Destroys the collection context and unloads all collection element controllers.
   */
  public void onDestroy() {
    // After this flag is set, updateDisplayIfNecessary does nothing, including when a late
    // background callback reaches it.
    _isActivityDestroyed = true;
    _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
    _memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);
    if (_context != null) {
      _context.onDestroy();
    }

    // Iterates over a clone because entries are removed from the live map during the loop.
    SparseArray<AbstractEntityViewController> controllersToDisable = _collectionElementsControllers.clone();
    for (int i = 0; i < controllersToDisable.size(); i++) {
      int index = controllersToDisable.keyAt(i);
      AbstractEntityViewController controllerToDisable = controllersToDisable.get(index);
      controllerToDisable.unloadController();
      _scrollView.removeView(controllerToDisable.getView());
      _collectionElementsControllers.remove(index);
    }
    controllersToDisable.clear();
  }

  /**
   * Returns the controller for a viewable index, creating one if none exists yet. A new controller
   * gets its index as its view id, is sized for that page and is added to the scroll view. An
   * existing one only updates its flattened position and download block, while visibleToUser
   * applies only at creation.
   */
  private AbstractEntityViewController getCollectionElementsController(CollectionElement element, int index, int distanceFromCurrentCollectionElements, boolean visibleToUser, boolean preventNewDownloads) {
    AbstractEntityViewController controller = _collectionElementsControllers.get(index);
    if (controller == null) {
      DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Creating collectionElement controller (%d): %s", index, element.getId());
      controller = _controllerFactory.createEntityViewController(_context, element, distanceFromCurrentCollectionElements, visibleToUser, preventNewDownloads);
      controller.getView().setId(index);
      controller.setMaxDimensions(_maxDimension, index);
      _scrollView.addView(controller.getView());
      controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
      _collectionElementsControllers.put(index, controller);
    } else {
      controller.updateFlattenedArticlePosition(distanceFromCurrentCollectionElements);
      controller.setPreventNewDownloads(preventNewDownloads);
    }

    return controller;
  }

  private void scrollToCurrentPosition(boolean animate) {
    int width = _maxDimension.width;
    // Scrolls to the focused page's left edge without scaling. For example, focus 4 with width
    // 1080 gives x 4320.
    _scrollView.scrollToScaledPosition(_scrollPosition.getFocusIndex() * width, 0, animate, true);
  }

  /**
   * Moves the removed-signal subscription from the old operation to the new one. It calls the
   * handler at once so an operation that is already done is cleared immediately, then posts the
   * splash update to the UI thread. A nested call from that handler with null takes the same lock
   * again, which Java allows.
   */
  private synchronized void setPendingOperation(Operation pendingOperation) {
    if (_pendingOperation != null) {
      _pendingOperation.getRemovedSignal().remove(_pendingOperationRemovedHandler);
    }
    _pendingOperation = pendingOperation;
    if (_pendingOperation != null) {
      _pendingOperation.getRemovedSignal().add(_pendingOperationRemovedHandler);
      // in case the op's already done, manually fire it
      _pendingOperationRemovedHandler.onDispatch(_pendingOperation);
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          _splashScreenView.setOperation(pendingOperation, null);
        }
      });
    }
  }

  /**
   * Updates based on the current scroll position. If there was a change, it will create the
   * collection context.
   *
   * @return false if everything had been setup and true if an update was required/in progress.
   */
  private boolean updateDisplayIfNecessary() {
    // With a null old position and forceUpdate true, loading the next page is still considered
    // even though no scroll has happened.
    return updateDisplayIfNecessary(null, _scrollPosition, true);
  }

  /**
   * Updates based on the current scroll position. If there was a change, it will create the
   * collection context.
   * @param oldPosition The old scroll position.
   * @param newPosition The new scroll position.
   * @param forceUpdate Whether to force an update.
   * @return false if everything had been setup and true if an update was required/in progress.
   */
  private boolean updateDisplayIfNecessary(CollectionScrollPosition oldPosition, CollectionScrollPosition newPosition, boolean forceUpdate) {
    // Steps run in this order: schedule flagged refreshes, wait for the application-level
    // runnable, run or wait for the initial controller runnable, check the model objects, and show
    // the paywall if needed. After those come context creation, offers, scroll view creation or
    // relayout, and finally loading more elements. Any early return true means work is still
    // pending.
    if (_isActivityDestroyed) {
      return false;
    }

    if (_needsMeteringInfoRefresh.getAndSet(false)) {
      _executor.execute(_refreshMeteringInfoRunnable);
    }

    if (_needsIntegratorsRefresh.getAndSet(false)) {
      _executor.execute(_refreshIntegratorsRunnable);
    }

    if (_needsRestorePurchases.getAndSet(false)) {
      _executor.execute(_restorePurchasesRunnable);
    }

    if (_needsPublicationAndTLCUpdate.getAndSet(false)) {
      _executor.execute(_updatePublicationAndTLC);
    }

    // Only the first controller in the process schedules the application-level runnable. Every
    // controller returns true until it completes.
    if (!_hasInitialApplicationRunnableCompleted) {
      if (!_hasInitialApplicationRunnableBeenRequested) {
        _hasInitialApplicationRunnableBeenRequested = true;
        _executor.execute(_initialApplicationLevelRunnable);
      }
      return true;
    } else if (_needsInitialControllerRunnable.getAndSet(false) && !_isInitialControllerRunnablePending) {
      _isInitialControllerRunnablePending = true;
      _executor.execute(_initialControllerRunnable);
      return true;
    } else if (_isInitialControllerRunnablePending) {
      return true;
    }

    synchronized (this) {
      // Missing model objects are logged and reported as work still pending, so the splash screen
      // stays visible.
      if (null == _collectionElement || null == _publication || null == _drawerCollectionElement) {
        DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Failed to set a model object somewhere: %s, %s, %s", _collectionElement, _publication, _drawerCollectionElement);
        return true;
      }
    }

    // A paywalled collection stops setup here. The paywall is shown, the splash hidden and the
    // lifecycle handlers detached, so no context or scroll view is created.
    if (shouldShowPaywall(_collectionElement)) {
      showPaywall(_collectionElement);
      _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);
      _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
      _memoryManager.getOutOfMemorySignal().remove(_updateContentLifecycleHandler);
      return false;
    }

    // The content element is cast to FilteredCollection, so this path assumes every collection
    // element shown here holds one.
    FilteredCollection contentElement = (FilteredCollection) _collectionElement.getContentElement();
    if (contentElement.getRestrictedContentMetadataMap() != null) {
      MainApplication.setHasRestrictedCollection(true);
    }

    if (null == _context) {
      synchronized (this) {
        if (_collectionElement.getContentElement() == null) {
          throw new IllegalStateException("Cannot initialize context without a collection");
        }

        // The last argument tells the context whether a load-at target was searched.
        _context = _controllerFactory.createCollectionContext(_activity, _hudViewController, _collectionElement, _publication, _drawerCollectionElement, _fragment, _applicationDownloadManager, _loadAtTarget != null);
        _activity.setCollectionContext(_context);

        if (_loadAtStatus == LoadAtStatus.SUCCESS && (_loadAtTarget.target instanceof LoadAt.ArticleTarget)) {
          String fragment = ((LoadAt.ArticleTarget)_loadAtTarget.target).fragment;
          if (fragment != null) {
            String navToURI = "navto://article/" + ((LoadAt.ArticleTarget) _loadAtTarget.target).name + "#" + ((LoadAt.ArticleTarget)_loadAtTarget.target).fragment;
            _context.getNavigationController().handleNavToUri(Uri.parse(navToURI));
          }
        }

      }

      // From here on the scroll position comes from the context's manager. newPosition is replaced
      // so the load-more logic below uses it and not the null passed in at construction.
      _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
      _scrollPosition = _context.getScrollPositionManager().getScrollPosition();
      newPosition = _scrollPosition;

      _hudViewController.setCollectionContext(_context);

      if (_context.getCollectionDownloadManager() != null) {
        _context.getCollectionDownloadManager().setFocusOperationChangedListener(new CollectionDownloadManager.FocusOperationChangedListener() {
          @Override
          public void onFocusOperationChanged(Operation<OperationProgress> operation) {
            _progressBar.setOperation(operation);
          }
        });
      }
    }

    if (_needsOffersRefresh.getAndSet(false)) {
      _executor.execute(_refreshOffersRunnable);
    }

    // The scroll view is created once, only when both a size and a completed transition exist.
    // Index 0 puts it behind the splash and progress views.
    if (_scrollView == null && _maxDimension != null && _hasActivityTransitionCompleted) {
      _context.setTargetDimension(_maxDimension);
      _scrollView = _viewFactory.createScrollView(_context.getActivity());
      _scrollView.addScrollListener(this);
      _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
      _scrollView.setScalingEnabled(false);
      _scrollView.setDoubletapEnabled(false);
      _collectionView.addView(_scrollView, 0); //Add to the back of the layout
      _splashScreenView.animate(SplashScreenView.AnimationType.FADE_AND_HIDE);

      layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
      scrollToCurrentPosition(false);
      _memoryManager.onLifecycleWindowsInvalidated();
      List<CollectionElement> elements = _scrollPosition.getViewableElements();
      CollectionElement primaryElement = null;
      // The focus index is guarded against an element list that is shorter than it.
      if (elements.size() > _scrollPosition.getFocusIndex()) {
        primaryElement = elements.get(_scrollPosition.getFocusIndex());
      }

      if (primaryElement != null) {
        Collection collection = primaryElement.getCollection();
        if (collection != null) {
          _isHorizontalNavigationEnabled = collection.isHorizontalNavigationEnabled();
          _scrollView.setHorizontalNavigationEnabled(_isHorizontalNavigationEnabled);
        }
      }
    } else if (_priorMaxDimension != null && (_maxDimension.width != _priorMaxDimension.width || _maxDimension.height != _priorMaxDimension.height)) {
      layoutArticleCollectionScrollView(_maxDimension.width, _maxDimension.height, _scrollPosition.getViewableElements());
    }

    if (!newPosition.getChunk().isComplete()) {
      // The threshold is half a page plus one. With pageSize 20 it is 11: with 30 viewable
      // elements and focus 19, 19+11 >= 30 loads the next page, and with focus 10, 10-11 < 0 loads
      // the previous page if focus moved left.
      int pagePrefetchThreshold = newPosition.getChunk().pageSize() / 2 + 1;

      // When oldPosition is null, treat it as if we're advancing to the right side.
      int oldFocusIndex = oldPosition != null ? oldPosition.getFocusIndex() : 0;
      // The next page is checked when forced or when focus moved right, and the previous page only
      // when focus moved left.
      if (!_isLoadingMoreElementsNext && (forceUpdate || newPosition.getFocusIndex() > oldFocusIndex)) {
        boolean isLoadMoreThresholdReached = newPosition.getFocusIndex() + pagePrefetchThreshold >= newPosition.getViewableElements().size();
        if (isLoadMoreThresholdReached) {
          // Advancing towards higher indexes
          _isLoadingMoreElementsNext = true;
          _executor.execute(_loadMoreElementsNext);
        }
      } else if (!_isLoadingMoreElementsPrevious && newPosition.getFocusIndex() < oldFocusIndex) {
        boolean isLoadMoreThresholdReached = newPosition.getFocusIndex() - pagePrefetchThreshold < 0;
        if (isLoadMoreThresholdReached) {
          // Advancing towards lower indexes
          _isLoadingMoreElementsPrevious = true;
          _executor.execute(_loadMoreElementsPrevious);
        }
      }
    }

    return false;
  }

  /**
   * Declared here but, like the other final handlers, assigned in the constructor.
   */
  private final Signal.Handler<Void> _updateContentLifecycleHandler;

  /**
   * Shows the paywall, creating it and fading it in the first time.
   */
  private void showPaywall(CollectionElement collectionElement) {
    // The paywall is built and faded in over 500 ms the first time, and only made visible again
    // after that. Index -1 appends it as the top child, and the authentication state is refreshed
    // on every call.
    if (_paywallView == null) {
      FilteredCollection collection = (FilteredCollection) collectionElement.getContentElement();
      _paywallView = _viewFactory.createPaywallView(_activity, _collectionView, collectionElement.getCollection(), collection);
      _paywallView.setTitle(collection.getTitle());
      _paywallView.setAuthor(collection.getAuthor());
      _paywallView.setImageViewUrl(collection.getSelfHref(), collection.getDynamicThumbnailHref());

      _collectionView.addView(_paywallView, -1);

      // fade the paywall in
      AlphaAnimation of = new AlphaAnimation(0, 1);
      of.setDuration(500);
      of.setFillAfter(true);
      of.setRepeatCount(0);
      of.setStartTime(AnimationUtils.currentAnimationTimeMillis());
      of.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // fillAfter keeps the full alpha until the animation is cleared at its end.
          _paywallView.clearAnimation();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      _paywallView.setAnimation(of);
    } else {
      _paywallView.setVisibility(View.VISIBLE);
    }
    _paywallView.updateAuthenticationState();
  }

  /**
   * For a shell collection it refreshes while the splash shows progress, and on success adopts a
   * top-level element as the drawer. For a non-shell collection it only fills a missing drawer.
   * Any exception, or a refresh that does not complete, returns false so the caller retries.
   */
  private boolean refreshCollection() {
    boolean result = true;
    try {
      CollectionElement collectionElement;
      synchronized (this) {
        collectionElement = _collectionElement;
      }
      Collection collection = (Collection) collectionElement.getContentElement();
      if (collection.isShell()) {
        EntityRefreshOperation op = collection.refresh();
        setPendingOperation(op);

        op.waitForCompletion();

        if (op.getState().equals(OperationState.COMPLETED)) {
          if (collectionElement.isTopLevelCollection()) {
            synchronized (this) {
              _drawerCollectionElement = collectionElement;
            }
          }
        } else {
          result = false;
        }
      } else {
        CollectionElement drawerCollectionElement;
        synchronized (this) {
          drawerCollectionElement = _drawerCollectionElement;
        }
        if (drawerCollectionElement == null && collectionElement.isTopLevelCollection()) {
          synchronized (this) {
            _drawerCollectionElement = collectionElement;
          }
        }
      }
    } catch (Exception e) {
      DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Collection");
      result = false;
    }

    return result;
  }

  /**
   * Returns true only when the update check finishes in COMPLETED. Exceptions are logged and
   * return false.
   */
  private boolean updateCollection() {
    boolean result = false;
    try {
      CollectionElement collectionElement;
      synchronized (this) {
        collectionElement = _collectionElement;
      }
      UnversionedReference<ContentElement> reference = collectionElement.getUnversionedReference();
      EntityUpdateCheckOperation op = reference.checkForUpdate();
      setPendingOperation(op);

      op.waitForCompletion();

      boolean completed = op.getState().equals(OperationState.COMPLETED);
      if (completed) {

        result = true;

      }
    } catch (Exception e) {
      DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update Collection");
    }

    return result;
  }

  /**
   * Re-reads the application publication. If it is a shell, it refreshes it, updates the reference
   * and, on success, uses its top-level content as both the collection and drawer element, failing
   * if that content is null. If it is not a shell, it takes the top-level content directly and
   * returns true.
   */
  private boolean refreshPublication() {
    boolean result;
    try {
      synchronized (this) {
        _publication = MainApplication.getPublication();
      }
      if (_publication.getCurrent().isShell()) {
        EntityRefreshOperation op = _publication.getCurrent().refresh();
        setPendingOperation(op);

        op.waitForCompletion();

        synchronized (this) {
          _publication.update(false);
        }

        if (op.getState().equals(OperationState.COMPLETED)) {
          if (_publication.getCurrent().getTopLevelContent() != null) {
            CollectionElement collectionElement = _publication.getCurrent().getTopLevelContent();
            synchronized (this) {
              _collectionElement = collectionElement;
              _drawerCollectionElement = collectionElement;
              result = true;
            }
          } else {
            result = false;
          }
        } else {
          result = false;
        }
      } else {
        CollectionElement collectionElement = _publication.getCurrent().getTopLevelContent();
        synchronized (this) {
          _collectionElement = collectionElement;
          _drawerCollectionElement = collectionElement;
          result = true;
        }
      }
    } catch (Exception e) {
      DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to update shell Publication");
      result = false;
    }

    return result;
  }

  /**
   * Searches recursively. A failed find-element search retries through the local cache in a
   * throwaway collection, which may then retry through get-entity. A successful parent search
   * moves into that collection and then searches the child target. A collection that opens to
   * content view becomes the shown collection. Any other success or restriction sets the scroll
   * position to the target's name.
   */
  private LoadAtStatus handleLoadAtTarget(LoadAtTarget loadAtTarget) {
    LoadAtStatus status;
    String focusEntityName = loadAtTarget.target.name;
    _loadAtTarget = loadAtTarget;
    status = doLoadAt(loadAtTarget);

    if (LoadAtStatus.SUCCESS == status) {
      if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
        CollectionElement loadAtCollectionElement = getCollectionElement((Collection) _collectionElement.getContentElement(), loadAtTarget);
        Collection loadAtCollection = (Collection) loadAtCollectionElement.getContentElement();

        // The parent target is compared by identity, and only a parent with a child target
        // descends further.
        if (loadAtTarget.target == _loadAt.getParentTarget() && _loadAt.getChildTarget() != null) {
          if (loadAtCollection.isShell()) {
            status = refreshCollection(loadAtCollection);
            if (LoadAtStatus.SUCCESS != status) {
              status = LoadAtStatus.FAILED;
              return status;
            }
          }
          _collectionElement = loadAtCollectionElement;

          if (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
            updateCollection();
          }

          LoadAtTarget loadAtTarget1 = new LoadAtTarget(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, _loadAt.getChildTarget());
          status = handleLoadAtTarget(loadAtTarget1);
          return status;
        } else {
          Collection.OpenTo openTo = ((LoadAt.CollectionTarget) loadAtTarget.target).openTo;
          if (openTo == null) {
            openTo = loadAtCollection.getOpenTo();
          }

          // Returns before the scroll-position step, since the collection itself is what gets
          // shown.
          if (openTo != null && openTo == Collection.OpenTo.CONTENT_VIEW) {
            if (loadAtCollection.isShell()) {
              status = refreshCollection(loadAtCollection);
              if (LoadAtStatus.SUCCESS != status) {
                status = LoadAtStatus.FAILED;
                return status;
              }
            }
            _collectionElement = loadAtCollectionElement;

            if (_collectionElement.getUnversionedReference().shouldTryAutoUpdate() || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
              updateCollection();
            }
            status = LoadAtStatus.SUCCESS;
            return status;
          }
        }
      }
    } else {
      if (shouldTryLoadViaLocalCache(loadAtTarget)) {
        // The throwaway collection replaces _collectionElement so that doLoadAt runs the next
        // search against it.
        CollectionElement dummyCollectionElement = createDummyCollectionElement();
        synchronized (this) {
          _collectionElement = dummyCollectionElement;
        }
        LoadAtTarget loadAtTarget1 = new LoadAtTarget(LoadAt.Type.LOAD_VIA_LOCAL_CACHE, loadAtTarget.target);
        status = handleLoadAtTarget(loadAtTarget1);
        return status;
      } else if (shouldTryLoadViaGetEntity(status, loadAtTarget)) {
        CollectionElement dummyCollectionElement = createDummyCollectionElement();

        synchronized (this) {
          _collectionElement = dummyCollectionElement;
        }
        LoadAtTarget loadAtTarget1 = new LoadAtTarget(LoadAt.Type.LOAD_VIA_GET_ENTITY, loadAtTarget.target);
        status = handleLoadAtTarget(loadAtTarget1);
        return status;
      }
    }

    if (LoadAtStatus.SUCCESS == status || LoadAtStatus.RESTRICTED == status) {
      synchronized (this) {
        _collectionElement.setScrollPosition(new CollectionScrollPosition(focusEntityName), new NavigationController.ScrollDescriptor(this, false), false);
      }
    }
    return status;
  }

  /**
   * Builds a sideloaded collection that opens to content view, with a random UUID as its href, id
   * and name so it cannot clash with real entities.
   */
  private CollectionElement createDummyCollectionElement() {
    CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
    collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
    collectionDescriptor.selfHref = UUID.randomUUID().toString();
    collectionDescriptor.entityId = collectionDescriptor.selfHref;
    collectionDescriptor.name = collectionDescriptor.selfHref;
    collectionDescriptor.isSideloaded = true;

    Collection collection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
    return _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
  }

  private boolean shouldTryLoadViaLocalCache(LoadAtTarget priorLoadAtTarget) {
    return LoadAt.Type.LOAD_VIA_FIND_ELEMENT == priorLoadAtTarget.type;
  }

  private boolean shouldTryLoadViaGetEntity(LoadAtStatus loadAtStatus, LoadAtTarget priorLoadAtTarget) {
    // get-entity is tried only when the publication has a get-entity href, only after a
    // local-cache attempt, and only for NOT_FOUND or for a restricted collection target.
    if (_publication.getCurrent().getGetEntityHref() == null) {
      return false;
    }

    if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE != priorLoadAtTarget.type) {
      return false;
    }

    if (LoadAtStatus.NOT_FOUND == loadAtStatus) {
      return true;
    }

    if (LoadAtStatus.RESTRICTED == loadAtStatus && priorLoadAtTarget.target instanceof LoadAt.CollectionTarget) {
      return true;
    }

    return false;
  }

  private boolean shouldShowPaywall(CollectionElement collectionElement) {
    // The paywall applies only to elements with no collection or a sideloaded one, whose filtered
    // content is not visible.
    return (collectionElement.getCollection() == null || collectionElement.getCollection().isSideloaded()) &&
      !((FilteredCollection) collectionElement.getContentElement()).isVisible();
  }

  private enum LoadAtStatus {
    READY,
    PENDING,
    SUCCESS,
    NOT_FOUND,
    RESTRICTED,
    FAILED
  }

  /**
   * Starts the search, records it as the pending operation and waits, ignoring exceptions from the
   * wait so the state decides the result. COMPLETED without a matching element gives RESTRICTED. A
   * 404 response or a NOT_FOUND error code gives NOT_FOUND, and any other failure gives FAILED.
   */
  private LoadAtStatus doLoadAt(LoadAtTarget loadAtTarget) {
    CollectionElement collectionElement;
    synchronized (this) {
      collectionElement = _collectionElement;
    }
    Collection collection = (Collection) collectionElement.getContentElement();
    CollectionLoadElementsOperation op = collection.loadAtAsync(collection, loadAtTarget);
    setPendingOperation(op);
    LoadAtStatus status;

    try {
      op.waitForCompletion();
    } catch (Exception e) {
      // Do nothing
    }

    if (op.getState() == OperationState.COMPLETED) {
      if (getCollectionElement(collection, loadAtTarget) == null) {
        // Element wasn't found so the area was likely restricted.
        status = LoadAtStatus.RESTRICTED;
      } else {
        status = LoadAtStatus.SUCCESS;
      }
    } else {
      Throwable throwable = op.getThrowable();
      if (throwable instanceof DistributionException &&
          (404 == ((DistributionException) throwable).getResponseCode() || ViewerExceptionCode.NOT_FOUND ==
              ((DistributionException) throwable).getErrorCode())) {
        status = LoadAtStatus.NOT_FOUND;
      } else {
        status = LoadAtStatus.FAILED;
      }
    }
    return status;
  }

  private CollectionElement getCollectionElement(Collection collection, LoadAtTarget loadAtTarget) {
    List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
    for (ISignalingPagedChunk chunk : chunks) {
      List<CollectionElement> collectionElements = chunk.getElementsClone();
      for (CollectionElement element : collectionElements) {
        ContentElement contentElement = element.getContentElement();
        // Names are compared without case, and the element's type must match the target kind:
        // collection to Collection, article to Article.
        if (contentElement.getName().equalsIgnoreCase(loadAtTarget.target.name)) {
          if ((loadAtTarget.target instanceof LoadAt.CollectionTarget && contentElement instanceof Collection) ||
              (loadAtTarget.target instanceof LoadAt.ArticleTarget && contentElement instanceof Article)) {
            return element;
          }
          // Only the first name match within a chunk is considered.
          break;
        }
      }
    }

    return null;
  }

  /**
   * Refreshes the given collection without making it the pending operation. A state other than
   * COMPLETED, or an interrupt or operation exception, returns FAILED.
   */
  private LoadAtStatus refreshCollection(Collection collection) {
    try {
      EntityRefreshOperation op = collection.refresh();
      op.waitForCompletion();
      if (!op.getState().equals(OperationState.COMPLETED)) {
        return LoadAtStatus.FAILED;
      }
    } catch (InterruptedException | OperationException e) {
      return LoadAtStatus.FAILED;
    }
    return LoadAtStatus.SUCCESS;
  }
}
