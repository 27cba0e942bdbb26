/*
 * Routes in-app navigation for one collection view. handleNavToUri turns navto URIs into relative
 * moves, local targets or LoadAt targets, handleGoToUri covers two goto forms, and
 * handleBackNavigation pops the back stack. A move inside the current collection goes through
 * handleNavTo. If the target is already focused, only its fragment is applied through
 * handleFragment and setArticlePosition. Otherwise doNavTo pushes the focused element and its
 * position onto the back stack before moving the collection scroll position. Moves into other
 * collections are posted as runnables to the UI thread or the background executor. postConstruct
 * must be called once with a non-null context before the URI handlers run.
 */
package wsk.key.p12.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.articlemodel.LayoutType;
import wsk.key.p12.articlemodel.TileData;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ArticleScrollPosition;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.ScrollPosition;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.refresh.EntityRefreshOperation;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.UriUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A controller for handling collection navigation:
 * 1. Navigating to an URI (contains the destination parsing logic).
 *      - Handling: target in the current collection
 *      - Handling: target in another collection, opened via its content view or browse page
 *      - Handling: target not found locally, opened via the find element link
 * 2. Back stack
 *      - Pushing current position to back stack
 *      - Navigating back
 * 3. Executing navigation
 */
public class NavigationController {

    /**
     * Entries are pushed by doNavTo and doNavToCollection, popped in handleBackNavigation, and
     * cleared by clearBackStack and gotoHome.
     */
    private final BackStackManager _backStackManager;

    /**
     * Null until postConstruct and never replaced after that. Almost every method reads its scroll
     * position manager through this field.
     */
    private CollectionContext _context;

    /**
     * Set by the members injector during the constructor, not by any setter in this class.
     */
    @Inject
    ThreadUtils _threadUtils;
    
    @Inject
    BackgroundExecutor _executor;

    //
    // Construction, context initialization

    public NavigationController(BackStackManager backStackManager) {
        // Injection runs before anything else, so the executor and thread utilities are present
        // before any navigation method can run.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _backStackManager = backStackManager;
    }

    /**
     * Throws IllegalStateException for a null context and also on a second call, so the context
     * can be set exactly once.
     */
    public void postConstruct(CollectionContext context) {
        if (context == null) {
            throw new IllegalStateException();
        }
        if (_context != null) {
            throw new IllegalStateException();
        }

        _context = context;
    }


    /**
     * Handles "navto" URIs:
     *     navto://relative/parent   -- navigate to parent of current collection
     *     navto://relative/first    -- navigate to first item in current collection
     *     navto://relative/next     -- navigate to next item in current collection
     *     navto://relative/previous -- navigate to previous item in current collection
     *     navto://relative/current  -- navigate to current item in current collection
     *
     *     navto://collection/<collectionName>
     *     navto://article/<articleName>
     *     navto://<any>/<parentCollectionName>/collection/<collectionName>
     *     navto://<any>/<parentCollectionName>/article/<articleName>
     *     navto://<articleName>
     *
     * URIs with the FolioNavigation or ApplicationViewState authority are ignored.
     */
    public void handleNavToUri(Uri uri) {
        verifyInitialized();
        
        // The scheme is compared ignoring case. A non-navto URI is only logged and otherwise
        // ignored.
        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        List<String> pathSegments = uri.getPathSegments();
        // openTo stays null when the query parameter is absent. Later that null means "use the
        // target collection's own OpenTo setting".
        String queryParamOpenTo = uri.getQueryParameter("openTo");
        
        Collection.OpenTo openTo = null;
        if (queryParamOpenTo != null) {
            openTo = Collection.OpenTo.parse(queryParamOpenTo);
        }

        String fragment;
        if (uri.getFragment() != null) {
            fragment = uri.getFragment();
        } else {
            fragment = "0";
        }
        
        // Execution continues after this warning. equalsIgnoreCase(null) is false, so a null
        // authority falls through to the target-parsing branch below.
        if (authority == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid NavTo: null authority.");
        }

        // All three authorities enter this branch, but only "relative" does anything, so
        // FolioNavigation and ApplicationViewState navto URIs are silently dropped.
        if ("FolioNavigation".equalsIgnoreCase(authority) ||
            "relative".equalsIgnoreCase(authority) ||
            "ApplicationViewState".equalsIgnoreCase(authority)) {
            
            if ("relative".equalsIgnoreCase(authority)) {
                int currentElementIndex;
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO ", uri); 
                // Relative moves are computed from the focus index of the collection's current
                // scroll position.
                CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
                currentElementIndex = currentCollectionPos.getFocusIndex();

                if (pathSegments.size() == 1) {
                    String qualifier = pathSegments.get(0);
                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO qualifier [%s]", uri, qualifier);
                    if (qualifier.equalsIgnoreCase("parent")) {
                        LaunchNavToParentRunnable runnable = new LaunchNavToParentRunnable(_context);
                        // Parent navigation calls into the activity, so it is posted to the UI
                        // thread with no delay instead of running inline.
                        _threadUtils.postOnUiThread(runnable, 0, true);
                        return;
                    }
        
                    if (qualifier.equalsIgnoreCase("first")) {
                        int elementIndex = 0;
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier); 

                        handleNavTo(elementIndex, fragment, false);
                        return;
                    }
                    
                    if (qualifier.equalsIgnoreCase("next")) {
                        // An out-of-range result is not clamped here. For example, next from the
                        // last element, or previous from focus 0 (giving -1), yields a null
                        // element in getCollectionElementAt and is only logged by handleNavTo.
                        int elementIndex = currentElementIndex + 1;
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_NEXT [%s]", uri, qualifier); 

                        handleNavTo(elementIndex, fragment, false);
                        return;
                    }
        
                    if (qualifier.equalsIgnoreCase("previous")) {
                        int elementIndex = currentElementIndex - 1;
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier); 

                        handleNavTo(elementIndex, fragment, false);
                        return;
                    }
        
                    if (qualifier.equalsIgnoreCase("current")) {
                        // stay on the current element and allow relative fragments (next/previous tile)
                        int elementIndex = currentElementIndex;
                        // Because this index equals the focus index, handleNavTo goes straight to
                        // handleFragment. Passing true lets fragments "next" and "previous" step
                        // between tiles of the focused article.
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
                        
                        handleNavTo(elementIndex, fragment, true);
                        return;
                    }
                    
                    // The qualifier is passed but has no placeholder in the format, so only the
                    // URI appears in the message.
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO unrecognized qualifier", uri, qualifier);

                } else {
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO pathSegments not equals 1", uri, pathSegments.size());
                }
            }
        } else {

            // parentTarget names a collection the target lives in, and childTarget names the
            // element inside it. Either may stay null depending on the URI shape.
            LoadAt.Target parentTarget = null;
            LoadAt.Target childTarget = null;

            if (pathSegments == null || pathSegments.isEmpty()) {
                childTarget = new LoadAt.ArticleTarget(authority, fragment);
            } else {

                if (pathSegments.size() == 1) {
                    // With one segment, the authority picks the kind. A collection becomes a
                    // parent target carrying openTo, and an article becomes a child target
                    // carrying the fragment.
                    if ("collection".equalsIgnoreCase(authority)) {
                        parentTarget = new LoadAt.CollectionTarget(pathSegments.get(0), openTo);
                    } else if ("article".equalsIgnoreCase(authority)) {
                        childTarget = new LoadAt.ArticleTarget(pathSegments.get(0), fragment);
                    } else {
                        DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                        return;
                    }
                } else if (pathSegments.size() == 3) {
                    // With three segments, the authority is ignored and segment 0 names the
                    // parent. The parent gets no openTo; openTo applies only to a child
                    // collection.
                    parentTarget = new LoadAt.CollectionTarget(pathSegments.get(0), null);

                    if (pathSegments.get(1).equalsIgnoreCase("collection")) {
                        childTarget = new LoadAt.CollectionTarget(pathSegments.get(2), openTo);
                    } else if (pathSegments.get(1).equalsIgnoreCase("article")) {
                        childTarget = new LoadAt.ArticleTarget(pathSegments.get(2), fragment);
                    } else {
                        DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                        return;
                    }
                } else {
                    DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                    return;
                }
            }

            // parentTarget is only ever assigned a CollectionTarget, so this test amounts to a
            // non-null check.
            if (parentTarget instanceof LoadAt.CollectionTarget) {
                Collection currentCollection = _context.getCollection();
                
                // The parent name is compared ignoring case, while getCollectionElement later
                // matches child names exactly.
                if (parentTarget.name.equalsIgnoreCase(currentCollection.getName())) {

                    // we are the parent collection - attempt to handle child locally

                    if (childTarget != null) {
                        
                        CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
                        int currentElementIndex = currentCollectionPos.getFocusIndex();
                        // If the child is already the focused element, nothing happens at all, and
                        // even its fragment is not applied on this path.
                        int targetElementIndex = currentCollectionPos.getViewablePosition(childTarget.name);
                        
                        if (targetElementIndex != currentElementIndex) {
                            // The lookup requires both an exact name match and a matching content
                            // type. A miss is dropped without logging.
                            CollectionElement targetElement = getCollectionElement(childTarget);
                            if (targetElement != null) {
                                handleNavTo(targetElement, fragment, false);
                            }
                        }
                    }

                } else {

                    // parent collection does not match current collection

                    CollectionElement targetElement = getCollectionElement(parentTarget);
                    // A parent found among the viewable elements opens directly only when no child
                    // is named. A parent that is missing, or any parent-plus-child URI, goes
                    // through the find element link.
                    if (targetElement != null && childTarget == null) {

                        // navto open collection or open to browse page
                        Collection targetCollection = (Collection) targetElement.getContentElement();

                        // An openTo in the URI overrides the collection's own setting. The browse
                        // page is chosen when the URI says BROWSE_PAGE, or when the URI gives none
                        // and the collection defaults to BROWSE_PAGE.
                        if (((openTo == null) && (targetCollection.getOpenTo() == Collection.OpenTo.BROWSE_PAGE))
                                || ((openTo != null) && (openTo == Collection.OpenTo.BROWSE_PAGE))) {
                            handleNavToCollectionBrowsePage(targetElement);
                        } else {
                            handleNavToCollectionContentView(targetElement);
                        }

                    } else {

                        // parent is not here - navigate via the find element link

                        handleNavToCollectionViaFindElement(parentTarget, childTarget);

                    }
                }

            } else { // parentTarget == null, i.e. pathSegments.isEmpty or ARTICLE/xyz

                // Here childTarget is always an ArticleTarget: an empty path or an article/
                // authority are the only ways to reach this branch.
                CollectionElement navtoElement = getCollectionElement(childTarget);
                if (navtoElement != null) {

                    handleNavTo(navtoElement, fragment, false);
                    
                } else {

                    // check if the collection has a find element link

                    ContentElement<?> contentElement = _context.getCollectionElement().getContentElement();
                    // The fallback applies only when the current collection's content is a
                    // Collection with a non-empty find element href. Otherwise the request ends
                    // silently.
                    if (contentElement instanceof Collection) {

                        String findElementLink = ((Collection) contentElement).getFindElementHref();
                        if (findElementLink != null && !findElementLink.isEmpty()) {

                            // The parent is null, so the find element request carries only the
                            // article target.
                            handleNavToCollectionViaFindElement(null, childTarget);
                            
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a small private subset of "goto" URIs:
     *     goto://ApplicationViewState/library -- navigate to top level
     *     goto://FolioNavigation/lastview -- navigate to last saved collection or article.
     * 
     */
    public void handleGoToUri(Uri uri) {
        verifyInitialized();

        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
            return;
        }

        // Both the authority and the path are compared exactly and case-sensitively, unlike the
        // navto handling. The path includes its leading slash.
        String authority = uri.getAuthority();
        String path = uri.getPath();

        // Handle goto://ApplicationViewState/library
        if ("ApplicationViewState".compareTo(authority) == 0 
                && "/library".compareTo(path) == 0) {

            // GoTo the root collection of publication.
            gotoHome();

            // Handle goto://FolioNavigation/lastview
        } else if ("FolioNavigation".compareTo(authority) == 0 && "/lastview".compareTo(path) == 0) {

            // GoTo the last view saved collection or article.
            goToLastSavedPosition();
        }
    }

    /**
     * Handle a click.
     * 
     * @param contentElement the element where the tap was clicked.
     * @param uri the tap's URI.
     * @param openInApp whether the URI should be opened inside the app.
     */
    public void handleUri(ContentElement contentElement, Uri uri, boolean openInApp) {
        // All click handling is delegated to UriUtils and does not touch the back stack or the
        // context.
        UriUtils.handleUri(contentElement, uri, openInApp);
    }


    /**
     * Set the position of element that is currently being displayed,
     * based on an ArticleBoundary reference.
     *
     * @param articleElement the collection element being displayed.
     * @param boundary whether this is the "first" or "last" position of the article
     */
    public void setArticlePosition(CollectionElement articleElement, ArticleBoundary boundary) {
        if (articleElement == null) {
            throw new IllegalArgumentException("Null articleElement");
        }
        // The element's content is cast to Article without a check, so callers must pass an
        // article element.
        Article article = (Article) articleElement.getContentElement();
        List<Tile> tiles = article.getTiles();
        // FIRST maps to tile 0 and LAST to the last tile index. For 5 tiles, LAST gives 4. An
        // article with no tiles gives -1, which the private overload accepts as a no-tile
        // sentinel.
        setArticlePosition(articleElement, boundary == ArticleBoundary.FIRST ? 0 :
                tiles.size() - 1, ArticleScrollPosition.ScrollPositionOptions.NONE);
    }


    /**
     * Set the position of element that is currently being displayed,
     * based on the value of the tile index.
     *
     * @param articleElement the collection element being displayed.
     * @param tilePos the ArticleScrollPosition position as a floating point number that includes
     * the tile index and its position within the tile.
     * @param options the scroll position options, or null for none.
     */
    private void setArticlePosition(CollectionElement articleElement, double tilePos,
                                    ArticleScrollPosition.ScrollPositionOptions options) {
        
        // -1 is the only negative value accepted. Any other negative position is logged and
        // dropped.
        if (tilePos < 0 && tilePos != -1) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition, invalid tilePos %f", tilePos);
            return;
        }

        Article article = (Article) articleElement.getContentElement();
        List<Tile> tiles = article.getTiles();
        // A position at or past the tile count is rejected, except when the article has no tiles.
        // In that case the position falls through to the no-tile-data path below.
        if (tiles.size() != 0 && tilePos >= tiles.size()) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition failed: %s, tileIndex=%f", article.getContentHref(), tilePos);
            return;
        }
        
        double fractionThroughPage = 0.0f;

        if (tilePos != -1) {
            // The fractional part is the position within the tile. For example, 3.25 gives 0.25;
            // for -1 the fraction stays 0.
            fractionThroughPage = tilePos - Math.floor(tilePos);
        } 

        // The cast truncates: 3.25 becomes tile 3, and -1 stays -1.
        int tileIndex = (int) tilePos;

        // The tile is null when there are no tiles or the index is -1. A tile can also lack tile
        // data, which is handled the same way.
        Tile tile = tiles.size() != 0 && tileIndex >= 0 ? tiles.get(tileIndex) : null;
        TileData tileData = tile != null ? tile.getTileData() : null;
        ArticleScrollPosition newPosition;
        if (tileData == null) {
            // Without tile bounds, no pixel offset can be computed. The position is built from the
            // tile index with offset -1 and forced to FORCE_RECALCULATE_PIXELOFFSET, ignoring any
            // options the caller passed.
            newPosition = new ArticleScrollPosition(-1, tileIndex, tileIndex, tileIndex);
            newPosition.setOptions(ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET);
            articleElement.setScrollPosition(newPosition, new ScrollDescriptor(this, false), true);
            return;
        }

        Rect tileBounds = tileData.bounds;
        int pixelOffset = 0;

        // The offset runs along the article's layout axis. For example, a horizontal tile with
        // left 2048 and width 1024 at fraction 0.25 gives 2048 + 256 = 2304; a vertical article
        // uses top and height instead.
        if (article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
            pixelOffset = tileBounds.left + (int)Math.round(tileBounds.width() * fractionThroughPage);
        } else {
            pixelOffset = tileBounds.top + (int)Math.round(tileBounds.height() * fractionThroughPage);
        }

        // At fraction 0 all three indices are tileIndex. Up to 0.5, the second index moves to the
        // next tile, and above 0.5 the third moves too; both are clamped to the last tile. For
        // example, 3.75 in 5 tiles gives (offset, 3, 4, 4), and 4.75 gives (offset, 4, 4, 4).
        if (fractionThroughPage > 0.0f && fractionThroughPage <= 0.5f) {
            newPosition =
                    new ArticleScrollPosition(pixelOffset, tileIndex, tileIndex + 1 < tiles.size()
                            ? tileIndex + 1 : tileIndex, tileIndex);
        } else if (fractionThroughPage > 0.5f) {
            newPosition =
                    new ArticleScrollPosition(pixelOffset, tileIndex, tileIndex + 1 < tiles.size()
                            ? tileIndex + 1 : tileIndex,
                            tileIndex + 1 < tiles.size() ? tileIndex + 1 : tileIndex);
        } else {
            newPosition =
                    new ArticleScrollPosition(pixelOffset, tileIndex, tileIndex, tileIndex);
        }

        // A null options argument is treated as NONE.
        if (options != null) {
            newPosition.setOptions(options);
        } else {
            newPosition.setOptions(ArticleScrollPosition.ScrollPositionOptions.NONE);
        }

        // The descriptor names this controller as caller with no animation.
        articleElement.setScrollPosition(newPosition, new ScrollDescriptor(this, false), true);
    }

    /**
     * Attempt to navigate to the following BackStackEntry in the BackStack, if any.
     *
     * @return true if a back navigation is being attempted
     */
    public boolean handleBackNavigation() {

        // The first entry is popped before anything is checked, so a rejected entry is already
        // gone from the stack.
        BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
        
        CollectionScrollPosition currentPosition = _context.getScrollPositionManager().getScrollPosition();
        
        int focusIndex = currentPosition.getFocusIndex();
        int elementIndex = 0;

        while (entry != null) {
            // An entry is located in the current viewable list by its content name when it has
            // one. Otherwise its stored element index is used.
            String name = entry.getElement().getContentElement().getName();
            if (name == null) {
                
                elementIndex = entry.getElement().getIndex();
                
            } else {
                
                elementIndex = currentPosition.getViewablePosition(name);
                
            }
            
            // Entries that point at the focused element or fall outside the viewable list are
            // discarded, and the next one is popped. For example, with focus 2 and 8 viewable
            // elements, an entry resolving to 2 is dropped and one resolving to 5 is used.
            if (elementIndex == focusIndex || elementIndex < 0
                    || elementIndex >= currentPosition.getViewableElements().size()) {
                entry = _backStackManager.popFromBackStack();
            } else {
                break;
            }
        }
        
        if (entry != null) {

            // elementIndex comes from the entry that ended the loop. It was range-checked there.
            CollectionElement articleElement = currentPosition.getViewableElements().get(elementIndex);

            // The saved article position is applied to the target element before the collection
            // scroll moves to it.
            ScrollPosition articlePosition = entry.getArticlePosition();

            articleElement.setScrollPosition(articlePosition, new ScrollDescriptor(_backStackManager,false), true);

            // Set the position for the collection
            _context.getScrollPositionManager().setScrollPosition(entry.getElement(),
                    new ScrollDescriptor(_backStackManager,false),true);

            // This path never pushes onto the back stack, so going back does not create a new
            // entry.
            return true;

        } else {

            // false when the stack is empty, or holds only entries for the focused element or for
            // elements no longer viewable. Those entries have already been popped by then.
            return false;
            
        }
    }

    /**
     * Clears the entire back stack.
     */
    public void clearBackStack() {
        // gotoHome also calls this after its navigation.
        _backStackManager.clear();
    }

    //
    // Supporting navigation implementation
    //

    private void verifyInitialized() {
        // Only the URI handlers call this check. navTo, handleBackNavigation and gotoHome use the
        // context without it.
        if (_context == null) {
            throw new IllegalStateException("Attempted to use NavigationController before " +
                    "setting the context!");
        }
    }

    public void navTo(CollectionElement collectionElement, boolean animate) {
      // A direct move with no fragment. It still pushes the focused element onto the back stack
      // through doNavTo.
      doNavTo(collectionElement, null, false, animate);
    }

    private void handleNavToCollectionBrowsePage(CollectionElement collectionElement) {

        // The element's content is cast to Collection without a check. The only caller reaches
        // here after getCollectionElement matched a CollectionTarget.
        Collection navToCollection = (Collection) collectionElement.getContentElement();
        CollectionScrollPosition currentPosition = 
                _context.getScrollPositionManager().getScrollPosition();
        int elementIndex = 0;

        String collectionName = navToCollection.getName();
        // Resolution matches handleNavTo: by content name when present, otherwise by the element's
        // own index.
        if (collectionName == null) {
            elementIndex = collectionElement.getIndex();
        } else {
            elementIndex = currentPosition.getViewablePosition(collectionName);
        }

        // A target outside the viewable list is logged and dropped before any back stack push
        // happens.
        if ((elementIndex >= currentPosition.getViewableElements().size()) 
                || (elementIndex < 0)) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, openTo: %d", elementIndex);
            return;
        }

        // The browse page is reached by scrolling the current collection to the element, with no
        // fragment and no animation.
        doNavToCollection(collectionElement, false);
    }


    private void handleNavToCollectionContentView(CollectionElement collectionElement) {
        // The content view path may refresh the collection and wait for it, so it runs on the
        // background executor instead of the calling thread.
        _executor.execute(new NavToCollectionContentViewRunnable(collectionElement));
    }


    private void handleNavToCollectionViaFindElement(LoadAt.Target parentTarget, LoadAt.Target childTarget) {
        CollectionElement collectionElement = _context.getCollectionElement();

        // The request carries the current collection element's id plus both targets. parentTarget
        // may be null when only an article was named.
        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, 
                collectionElement.getId(),
                parentTarget, 
                childTarget,
                _context, null);

        LaunchNewCollectionFragmentRunnable launchNewCollectionFragmentRunnable =
                new LaunchNewCollectionFragmentRunnable(_context, loadAt);

         // The activity navigation must happen on the UI thread, so it is posted there with no
         // delay.
         _threadUtils.postOnUiThread(launchNewCollectionFragmentRunnable, 0, true);
    }

    private void handleNavTo(int elementIndex, String fragment, boolean allowRelativeNavTo) {

        // An index outside the viewable list yields null, which the next method logs as an invalid
        // request.
        CollectionElement toElement = getCollectionElementAt(elementIndex);
        handleNavTo(toElement, fragment, allowRelativeNavTo);
    }


    private void handleNavTo(CollectionElement toElement, String fragment, boolean allowRelativeNavTo) {

        // The fragment is logged in place of the element because the element is null.
        if (toElement == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
            return;
        }

        // A non-viewable element is rejected before any index lookup.
        if (!toElement.isViewable()) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
            return;
        }

        CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
        int currentElementIndex = currentCollectionPos.getFocusIndex();

        int elementIndex = 0;

        // The element's position is resolved by name when the content has one, else by its stored
        // index, so a name lookup reflects the current viewable list.
        String collectionName = toElement.getContentElement().getName();
        if (collectionName == null) {
            elementIndex = toElement.getIndex();
        } else {
            elementIndex = currentCollectionPos.getViewablePosition(collectionName);
        }
        
        // An element that is already focused is not navigated to again; only its fragment is
        // applied. This is how relative/current#next turns pages inside the focused article.
        if (elementIndex == currentElementIndex) {
            
            handleFragment(toElement, fragment, allowRelativeNavTo);
            
        } else {

            // The range check runs only on the move path, so an out-of-list target never reaches
            // the back stack push in doNavTo.
            if ((elementIndex >= currentCollectionPos.getViewableElements().size()) 
                    || (elementIndex < 0)) {
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, fragment: %s", elementIndex, fragment);
                return;
            }

            doNavTo(toElement, fragment, allowRelativeNavTo, false);
        }
    }

    private void handleFragment(CollectionElement collectionElement, 
                                String fragment, 
                                boolean allowRelativeNavTo) {

        // Only articles react to fragments. Other content elements return without any change.
        ContentElement<?> contentElement = collectionElement.getContentElement();
        int pageIndex;

        // The named anchor is stored for every fragment, including boundary words and numbers.
        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;

            // Remember the named anchor.
            article.setNamedAnchor(fragment);

            // Handle: navto://ArticleX#first and navto://ArticleX#last
            ArticleBoundary articleBoundary = parseBoundary(fragment);
            // For an article without tiles, LAST gives -1, which setArticlePosition accepts as the
            // no-tile sentinel.
            if (articleBoundary != null) {
                if (articleBoundary == ArticleBoundary.FIRST) {
                    pageIndex = 0;
                } else {
                    pageIndex = article.getTiles().size() - 1;
                }
                setArticlePosition(collectionElement, pageIndex, null);
                return;
            }

            // Handle: navto://ArticleX#next
            if (allowRelativeNavTo && fragment.equalsIgnoreCase("next")) {
                // next and previous are honoured only when allowRelativeNavTo is true. Otherwise
                // they fall through to number parsing, fail, and are logged.
                pageIndex = getCurrentFocusedPageNumber(collectionElement) + 1;
                // At the ends the step is silently ignored. For example, focus page 2 of 3 tiles
                // plus one is 3, which is out of range, so nothing moves.
                if (pageIndex >= 0 && pageIndex < article.getTiles().size()) {
                    setArticlePosition(collectionElement, pageIndex, 
                            ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
                }
                return;
            }

            // Handle: navto://ArticleX#previous
            if (allowRelativeNavTo && fragment.equalsIgnoreCase("previous") ) {
                pageIndex = getCurrentFocusedPageNumber(collectionElement) - 1;
                if (pageIndex >= 0 && pageIndex <  article.getTiles().size()) {
                    setArticlePosition(collectionElement, pageIndex,
                            ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
                }
                return;
            }

            // Handle: navto://ArticleX#0, navto://ArticleY#3.5, navto://ArticleY#2.99999
            try {
                // The fragment is a tile position with a fractional offset. For example, "3.5" is
                // tile 3 halfway through and "0" is the start of tile 0.
                Double tileNumber = Double.parseDouble(fragment);
                setArticlePosition(collectionElement, tileNumber.doubleValue(),
                        ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
                return;
            } catch (NumberFormatException ex) {
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unable to parse navto fragment.");
            }
        }
    }

    private void doNavToCollection(CollectionElement collectionElement, boolean animate) {

        // Remember where we came from
        //
        CollectionScrollPosition currentCollectionPos =
            _context.getScrollPositionManager().getScrollPosition();
        // The focused element and its position are captured before the scroll changes, so the back
        // stack records where the view was.
        ScrollPosition currentElementPos = getElementCurrentPosition();
        CollectionElement currentElement =
            currentCollectionPos.getViewableElements().get(currentCollectionPos.getFocusIndex());
        // The push comes before setScrollPosition. Moving first would record the target instead of
        // the origin.
        _backStackManager.pushToBackStack(currentElement, currentElementPos);

        // Transition to the new element
        _context.getScrollPositionManager().setScrollPosition(collectionElement,
                new ScrollDescriptor(this, animate), true);
    }


    private void doNavTo(CollectionElement collectionElement,
            String fragment,
            boolean allowRelativeNavTo,
            boolean animate) {
        
        // Remember where we came from
        //
        CollectionScrollPosition currentCollectionPos =
            _context.getScrollPositionManager().getScrollPosition();
        // Same back stack push as doNavToCollection, taken from the focused element before
        // anything moves.
        ScrollPosition currentElementPos = getElementCurrentPosition();
        CollectionElement currentElement =
            currentCollectionPos.getViewableElements().get(currentCollectionPos.getFocusIndex());
        _backStackManager.pushToBackStack(currentElement, currentElementPos);


        // Handle article position
        //
        ContentElement contentElement = collectionElement.getContentElement();
        if (contentElement instanceof Article) {

            // An empty fragment leaves the target article's stored position untouched. A non-empty
            // one is applied before the collection scrolls to the article.
            if (fragment != null && !fragment.isEmpty()) {
                handleFragment(collectionElement, fragment, allowRelativeNavTo);
            }
        }

        // Transition to the new element
        _context.getScrollPositionManager().setScrollPosition(collectionElement,
                new ScrollDescriptor(this, animate), true);
    }


    public void gotoHome(){

        // The drawer collection supplies the home target. Its leading chunk decides whether
        // anything happens.
        Collection tlc = _context.getDrawerCollection(); 

        CollectionElement tlceToOpen = _context.getDrawerCollectionElement();

        // Without a leading chunk, nothing is navigated and the back stack is not cleared either.
        if (tlc.getLeadingChunk() != null) {
            // select first element
            CollectionElement firstElementInTlc = tlc.getLeadingChunk().getViewableElement(0);

            // When the top level is already active, a scroll within it is enough. Animation
            // follows the top-level collection's horizontal navigation setting.
            if (_context.isTopLevelElement()) {
                // Top level is active - no navigation to a collection is needed
                // Just initiate a scroll to the first collection in the top level

                boolean isHorizontalBrowsing =
                        ((Collection) _context.getPublication().getCurrent()
                                .getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
                // navTo pushes the current element onto the back stack, but clearBackStack empties
                // it right after.
                navTo(firstElementInTlc, isHorizontalBrowsing);

            }
            else{
                // Clear the last position and set the scroll position to the first collection
                //
                // This is not quite ideal because the last position is cleared permanently
                // rather than when the element becomes active
                //
                tlceToOpen.setScrollPosition(new CollectionScrollPosition(firstElementInTlc.getContentElement().getName()),
                        new ScrollDescriptor(this, false),false);

                // Persist the current position (updates the DB)
                tlceToOpen.backgroundPersist();

                // Create a location to specify the second to top activity
                LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                        _context.getDrawerCollectionElement().getId(),
                        null,
                        null,
                        _context, null);

                // Open the second to top-level activity.
                Activity currentActivity = _context.getActivity();
                // The drawer element's scroll position is reset to its first viewable child by
                // name and persisted in the background before this activity is started, so the new
                // activity opens at that child.
                Intent intent = new Intent(currentActivity, CollectionActivity.class);
                intent.putExtra("load_at", loadAt);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing CollectionActivity in the task is
                // brought forward and the activities above it are finished.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                currentActivity.startActivity(intent);
            }

            // Now can clear the back stack
            //
            clearBackStack();

        }
    }

    /**
     * Method handles "goto://FolioNavigation/lastview" uri.
     * This will goto to last saved collection or article.
     */
    private void goToLastSavedPosition() {
        // get current activity, invoke on back pressed.
        Activity currentActivity = _context.getActivity();
        // lastview is served by the activity's own back handling, not by this controller's back
        // stack.
        currentActivity.onBackPressed();
    }


    /**
     * Returns the scroll position of the element the collection currently focuses, as recorded on
     * that element.
     */
    private ScrollPosition getElementCurrentPosition() {
        int currentElementIndex =
            (_context.getScrollPositionManager().getScrollPosition()).getFocusIndex();
        CollectionElement collectionElement = getCollectionElementAt(currentElementIndex);
        return collectionElement.getScrollPosition();
    }


    private CollectionElement getCollectionElementAt(int elementIndex) {
        List<CollectionElement> elementsList = 
                _context.getScrollPositionManager().getScrollPosition().getViewableElements();
        // A bounds-checked lookup: any negative or too-large index gives null instead of an
        // exception.
        return((elementIndex >= 0) && (elementIndex < elementsList.size())) ? 
                elementsList.get(elementIndex) : null;
    }

    private CollectionElement getCollectionElement(LoadAt.Target target) {
        List<CollectionElement> elementsList = 
                _context.getScrollPositionManager().getScrollPosition().getViewableElements();

        // A linear scan of the viewable elements in order, where the first match wins. Elements
        // with a null name never match, and null comes back when nothing matches.
        for (CollectionElement ce : elementsList) {
            ContentElement<?> childCe = ce.getContentElement();
            String name = childCe.getName();
            // Names must match exactly and case-sensitively, and the content type must agree with
            // the target kind, so an article and a collection with the same name are kept apart.
            if (name != null && name.equals(target.name)) {

                if ((target instanceof LoadAt.CollectionTarget) && (childCe instanceof Collection)) {
                    return ce;
                }

                if ((target instanceof LoadAt.ArticleTarget) && (childCe instanceof Article)) {
                    return ce;
                }
            }
        }

        return null;
    }

    /**
     * Matching ignores case, so "FIRST" and "last" both work. Any other string yields null.
     */
    private static ArticleBoundary parseBoundary(String string) {
        if (string.equalsIgnoreCase("first")) {
            return ArticleBoundary.FIRST;
        } else if (string.equalsIgnoreCase("last")) {
            return ArticleBoundary.LAST;
        } else {
            return null;
        }
    }

    /**
     * Returns the focused tile of the article's scroll position. It gives 0 when the article has
     * no position yet, or has a non-article position, which is also logged.
     */
    private int getCurrentFocusedPageNumber(CollectionElement articleElement) {
        int focusIndex = 0;

        ScrollPosition scrollPosition = articleElement.getScrollPosition();

        if (scrollPosition != null) {
            if (scrollPosition instanceof ArticleScrollPosition) {
                ArticleScrollPosition articleScrollPosition = (ArticleScrollPosition)scrollPosition;
                focusIndex = articleScrollPosition.getFocusIndex();
            } else {
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s", scrollPosition);
            }
        }

        return focusIndex;
    }

    //
    // Private supporting types
    //

    /**
     * Indicates the first or last tile of an article.
     */
    public enum ArticleBoundary {
        FIRST,
        LAST,
    }

    /**
     * Holds the context rather than an activity, so the current activity is read when the runnable
     * runs on the UI thread.
     */
    private static class LaunchNewCollectionFragmentRunnable implements Runnable {
        private final CollectionContext _context;
        private final LoadAt _loadAt;
        LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt) {
            _context = context;
            _loadAt = loadAt;
        }
        @Override
        public void run() {
            CollectionActivity currentActivity = _context.getActivity();
            currentActivity.navigateTo(_loadAt, null);
        }
    }


    private static class LaunchNavToParentRunnable implements Runnable {
        private final CollectionContext _context;
        LaunchNavToParentRunnable(CollectionContext context) {
            _context = context;
        }
        @Override
        public void run() {
            CollectionActivity currentActivity = _context.getActivity();
            currentActivity.navigateToParent();
        }
    }


    /**
     * An inner class because it posts through the outer controller's _threadUtils once its
     * background work is done.
     */
    private class NavToCollectionContentViewRunnable implements Runnable {
        private final CollectionElement _collectionElement;
        
        
        public NavToCollectionContentViewRunnable(CollectionElement collectionElement) {
            _collectionElement = collectionElement;
        }
        
        
        @Override
        public void run() {
            Collection navToCollection = (Collection) _collectionElement.getContentElement();
            ISignalingPagedChunk chunk = navToCollection.getLeadingChunk();
            
            // A missing or empty leading chunk triggers a refresh. The call blocks this executor
            // thread until the refresh completes, then reads the chunk again.
            if (chunk == null || chunk.isEmpty()) {
                try {
                    Collection collection = (Collection) _collectionElement.getContentElement();
                    EntityRefreshOperation op = collection.refresh();
                    // Any failure during the refresh is swallowed here. The empty-chunk check
                    // below then logs the failure.
                    op.waitForCompletion();
                    navToCollection = (Collection) _collectionElement.getContentElement();
                    chunk = navToCollection.getLeadingChunk();
                } catch (Exception e) {
                    // an empty chunk is reported below
                }
            }
            
            if (chunk != null && !chunk.isEmpty()) {
                // The collection opens at its first viewable element. That element's name is
                // stored as the collection's scroll position and persisted before launching.
                CollectionElement collectionElementOpenTo = chunk.getViewableElement(0);
    
                _collectionElement.setScrollPosition(new CollectionScrollPosition(collectionElementOpenTo.getContentElement().getName()),
                        new ScrollDescriptor(this, false),false);
                
                // Persist the current position (updates the DB)
                //
                _collectionElement.backgroundPersist();
    
                // load the collection by its element id.
                LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, 
                        _collectionElement.getId(), 
                        null, 
                        null,
                        _context,
                        null);
    
                // launch it.
                LaunchNewCollectionFragmentRunnable launchNewCollectionFragmentRunnable =
                        new LaunchNewCollectionFragmentRunnable(_context, loadAt);
    
                // This runs on the executor thread, so the launch is handed to the UI thread.
                _threadUtils.postOnUiThread(launchNewCollectionFragmentRunnable, 0, true);
            } else {
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentViewRunnable failed: %s", navToCollection.getName());
            }
        }
    }
    
    /**
     * Simple class that wraps the 'caller' of a scroll operation, and whether
     * the transition should be animated.
     */
    public static class ScrollDescriptor {

        /**
         * Scroll consumers receive this descriptor with each position change. The caller
         * distinguishes this controller, the back stack manager or a runnable.
         */
        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + ": animate=" + animate + ", caller=" + caller;
        }

        /**
         * Public and mutable, so any holder of a descriptor can change either field.
         */
        public boolean animate;
        public Object caller;
    }

}
