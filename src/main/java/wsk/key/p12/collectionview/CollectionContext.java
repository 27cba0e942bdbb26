/*
 * Holds the objects that one displayed collection needs: the activity, fragment, HUD controller,
 * the shown and drawer collection elements, and the services the controller factory builds for it.
 * The constructor wires them in a fixed order. It creates the binding service, then the scroll
 * position manager for the element's Collection, then a download manager that depends on that
 * scroll manager and is registered with the app-wide download manager, and then a navigation
 * controller. It then calls postConstruct(this) on the binding service and navigation controller,
 * and creates the metering dwell manager last. onDestroy undoes the registration and tears down
 * the download and scroll managers, while getOverlay caches view models per overlay under a lock.
 */
package wsk.key.p12.collectionview;

import java.util.HashMap;
import java.util.Map;

import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.articlemodel.VideoOverlay;
import wsk.key.p12.collectionview.controller.BackStackManager;
import wsk.key.p12.collectionview.controller.CollectionScrollPositionManager;
import wsk.key.p12.collectionview.controller.HudViewController;
import wsk.key.p12.collectionview.controller.NavigationController;
import wsk.key.p12.collectionview.controller.ViewControllerFactory;
import wsk.key.p12.collectionview.model.AbstractContentViewModel;
import wsk.key.p12.collectionview.model.VideoOverlayViewModel;
import wsk.key.p12.collectionview.paywall.MeteringDwellManager;
import wsk.key.p12.content.overlays.binding.OverlayBindingActionService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.operation.article.ApplicationDownloadManager;
import wsk.key.p12.operation.article.CollectionDownloadManager;

public class CollectionContext {

  /**
   * Keyed by the Overlay's equals/hashCode; getOverlay locks on this map for both the lookup and
   * the insert, so repeated requests for one video overlay return the same view model.
   */
  private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<>();
  private Dimension _targetDimension = null;

  private final CollectionActivity _activity;
  private final HudViewController _hudViewController;
  private final CollectionElement _collectionElement;
  private final UnversionedReference<Publication> _publication;
  /**
   * May be the same object as _collectionElement; isTopLevelElement relies on that identity.
   */
  private final CollectionElement _drawerCollectionElement;
  private final CollectionFragment _fragment;
  private final CollectionDownloadManager _collectionDownloadManager;
  private final ApplicationDownloadManager _applicationDownloadManager;
  private final OverlayBindingActionService _bindingService;
  private final CollectionScrollPositionManager _scrollPositionManager;
  private final NavigationController _navController;
  private final MeteringDwellManager _meteringDwellManager;

  public CollectionContext(final CollectionActivity activity,
                           final HudViewController hudViewController,
                           final CollectionElement collectionElement,
                           final UnversionedReference<Publication> publication,
                           final CollectionElement drawerCollectionElement,
                           final CollectionFragment fragment,
                           final ApplicationDownloadManager applicationDownloadManager,
                           final ViewControllerFactory controllerFactory,
                           boolean isExecutingOpenTo) {
    _activity = activity;
    _hudViewController = hudViewController;
    _collectionElement = collectionElement;
    _publication = publication;
    _drawerCollectionElement = drawerCollectionElement;
    _fragment = fragment;
    _bindingService = controllerFactory.createOverlayBindingActionService(fragment);
    // The content element is cast to Collection, so constructing a context for an element holding
    // any other content type fails with a ClassCastException here.
    _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(
        _collectionElement,
        (Collection)_collectionElement.getContentElement(),
        CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT,
        isExecutingOpenTo);
    // Built after the scroll position manager because it is handed that manager.
    _collectionDownloadManager = controllerFactory.createCollectionDownloadManager(_collectionElement, _scrollPositionManager);
    _applicationDownloadManager  = applicationDownloadManager;
    // Must stay paired with removeFragmentDownloadManager in onDestroy; otherwise the app-wide
    // manager keeps a reference to this collection's manager after it is purged.
    _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
    _navController = new NavigationController(new BackStackManager());
    // These calls receive this context before _meteringDwellManager is assigned, so during
    // postConstruct getMeteringDwellManager still returns null.
    _bindingService.postConstruct(this);
    _navController.postConstruct(this);

    // Created last, so it sees a context whose other services are all set.
    _meteringDwellManager = controllerFactory.createMeteringDwellManager(
        this, _scrollPositionManager);
  }

  public CollectionActivity getActivity() {
    return _activity;
  }

  public CollectionFragment getFragment() {
    return _fragment;
  }

  public OverlayBindingActionService getOverlayBindingActionService() {
    return _bindingService;
  }

  public CollectionDownloadManager getCollectionDownloadManager() {
    return _collectionDownloadManager;
  }

  public NavigationController getNavigationController() {
    return _navController;
  }

  public MeteringDwellManager getMeteringDwellManager() {
    return _meteringDwellManager;
  }

  public CollectionScrollPositionManager getScrollPositionManager() {
    return _scrollPositionManager;
  }

  public CollectionElement getCollectionElement() {
    return _collectionElement;
  }

  public Collection getCollection() {
    // Repeats the constructor's cast on every call; nothing is cached.
    return (Collection)_collectionElement.getContentElement();
  }

  public UnversionedReference<Publication> getPublication() {
    return _publication;
  }

  public CollectionElement getDrawerCollectionElement() {
    return _drawerCollectionElement;
  }

  public Collection getDrawerCollection() {
    return (Collection)_drawerCollectionElement.getContentElement();
  }

  public HudViewController getHudViewController() {
    return _hudViewController;
  }

  /**
   * Returns the CollectionElement at the scroll position's focus index, or null
   * if the focus index lies past the viewable elements.
   */
  public CollectionElement getCollectionElementInFocus() {
    // Only the upper bound is checked: with three viewable elements, focus index 2 returns the
    // third element and focus index 3 returns null.
    CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
    int focusIndex = scrollPosition.getFocusIndex();
    if (focusIndex < scrollPosition.getViewableElements().size()) {
      return scrollPosition.getViewableElements().get(focusIndex);
    } else {
      return null;
    }
  }

  public void setTargetDimension(Dimension dim) {
    _targetDimension = dim;
  }

  /**
   * Returns the cached view model for the given overlay, creating one for video
   * overlays on first request.
   * @return The view model binding the overlay to article and collectionElement,
   *     or null for overlay types other than video.
   */
  public AbstractContentViewModel<?> getOverlay(
      Overlay overlay,
      Article article,
      CollectionElement collectionElement) {
    // Without the lock, two threads asking for the same new video overlay could each build a view
    // model, and one would overwrite the other in the map.
    synchronized (_currentOverlays) {
      AbstractContentViewModel<?> viewModel = _currentOverlays.get(overlay);
      if (viewModel == null) {
        if (overlay instanceof VideoOverlay) {
          viewModel = new VideoOverlayViewModel(
              (VideoOverlay)overlay, article, collectionElement);
        } else {
          // Nothing is cached for non-video overlays, so each call for one repeats the type check
          // and returns null again.
          return null;
        }
        _currentOverlays.put(overlay, viewModel);
      }
      return viewModel;
    }
  }

  public void onDestroy() {
    // The download manager is purged before it is unregistered from the application manager, and
    // the scroll position manager is torn down last.
    _collectionDownloadManager.purgeAndDestroy();
    _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
    _scrollPositionManager.onDestroy();
  }

  public boolean isTopLevelElement() {
    // Reference comparison, not equals: true only when the constructor got the very same element
    // object for both the displayed and the drawer element.
    return _drawerCollectionElement == _collectionElement;
  }
}
