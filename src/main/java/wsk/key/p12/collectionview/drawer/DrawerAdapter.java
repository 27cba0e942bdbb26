/*
 * Feeds a RecyclerView navigation drawer with a flat list of DrawerMenuItem rows: an optional
 * publication logo, the viewable elements of the drawer collection's leading chunk, a divider, an
 * optional sign-in row and a settings row. Signal handlers on the authentication model, the drawer
 * collection, its leading chunk and the top-level collection element rebuild the rows or move the
 * highlight when that data changes. A Selector shared with every DrawerItemHolder records which
 * collection element is highlighted. Until setCollectionContext is called, the list holds only the
 * divider, the optional sign-in row and the settings row. Paging runs on the supplied Executor,
 * one request at a time, and repeats until the chunk reports it is complete.
 */
package wsk.key.p12.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import wsk.key.p12.R;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.collection.CollectionLoadMoreElementsOperation;
import wsk.key.p12.operation.exceptions.OperationException;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.concurrent.ThreadUtils;

public class DrawerAdapter
        extends RecyclerView.Adapter<DrawerItemHolder> {
    private final Context _context;
    /**
     * Cleared when Glide fails to load the logo, so updateList drops the brand row and its
     * divider; set again when the publication reports a new logo.
     */
    private boolean _showBrandImage = true;
    /**
     * Prevents overlapping paging: compareAndSet lets only one load-more task be queued until the
     * running one clears the flag.
     */
    private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);
    /**
     * Moves the highlight when the top-level element's scrollPosition changes; other property
     * changes are ignored.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> change : data) {
                if (change.getPropertyName().equals("scrollPosition")) {
                    updateSelection();
                }
            }
        }
    };
    /**
     * Full refresh used by the constructor, setCollectionContext and the change handlers: rebuild
     * the rows, then point the selector at the focused element and redraw.
     */
    private final Runnable _updateDrawer = new Runnable() {
        @Override
        public void run() {
            updateList();
            updateSelection();
        }
    };
    /**
     * A change to the drawer collection's chunks triggers a full refresh, handed to
     * _threadUtils.runOnUiThread because RecyclerView adapter notifications belong on the main
     * thread.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> data) {
        for (PropertyChange<Collection> change : data) {
            if (change.getPropertyName().equals("chunks")) {
                _threadUtils.runOnUiThread(_updateDrawer);
            }
        }
        }
    };
    /**
     * Rebuilds when hasAuthentication changes, which adds or removes the SIGN_IN row.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
        for (PropertyChange change : data) {
            if (change.getPropertyName().equals("hasAuthentication")) {
                _threadUtils.runOnUiThread(_updateDrawer);
            }
        }
        }
    };
    /**
     * Each page appended to the leading chunk triggers a full refresh; the new elements passed in
     * are not used, since updateList rereads the chunk.
     */
    private final Signal.Handler<List<CollectionElement>> _pageAddedHandler = new Signal.Handler<List<CollectionElement>>(){
        @Override
        public void onDispatch(List<CollectionElement> data){
            _threadUtils.runOnUiThread(_updateDrawer);
        }
    };
    /**
     * Row model in display order; its index is the adapter position, so getItemViewType,
     * onBindViewHolder and getSelectedIndex read it directly.
     */
    private final List<DrawerMenuItem> _drawerItems;
    /**
     * Passed to every holder made in onCreateViewHolder, so each bind can test whether its element
     * is the highlighted one.
     */
    private final Selector<CollectionElement> _selector;
    private CollectionElement _topLevelCollectionElement;
    private CollectionContext _collectionContext;
    private AuthenticationModel _authModel;
    private ThreadUtils _threadUtils;
    private ImageView _brandImage;
    private SettingsService _settingsService;
    private Executor _executor;

    /**
     * Subscribes to authentication changes at once and builds the rows that need no collection
     * context. The context must be the CollectionActivity that hosts the drawer, because holders
     * and refreshBrandImage cast it.
     */
    public DrawerAdapter(Context context, ThreadUtils threadUtils, SignalFactory signalFactory,
                         AuthenticationModel authenticationModel, SettingsService settingsService, Executor executor) {
        _context = context;

        _topLevelCollectionElement = null;
        _threadUtils = threadUtils;
        _selector = new Selector<>(signalFactory);
        _drawerItems = new ArrayList<>();
        _collectionContext = null;
        _authModel = authenticationModel;
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = executor;
        _updateDrawer.run();
    }

    /**
     * Registers handlers on the context's drawer element, drawer collection and its leading chunk,
     * refreshes, then starts paging. The leading chunk is dereferenced here, so it must exist when
     * the context is set.
     */
    public void setCollectionContext (CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        _topLevelCollectionElement = collectionContext.getDrawerCollectionElement();
        _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
        _collectionContext.getDrawerCollection().getLeadingChunk().getPageAddedSignal().add(_pageAddedHandler);
        _updateDrawer.run();
        loadMoreElementsIfNecessary();
    }

    /**
     * Synchronized so that two rebuilds cannot interleave their clear and add calls. Example: a
     * publication with a logo, three elements of which one is a hidden article, and authentication
     * available gives brand, divider, two element rows, divider, sign-in, settings: seven rows.
     */
    private synchronized void updateList() {
        _drawerItems.clear();

        if (_collectionContext != null) {
            Collection collection = _collectionContext.getDrawerCollection();
            // A shell collection has no usable content yet, so the rows stay empty, without even
            // the divider, sign-in and settings rows.
            if (collection.isShell()) {
                return;
            }
            ISignalingPagedChunk elements = collection.getLeadingChunk();
            Publication publication = _collectionContext.getPublication().getCurrent();

            // Add the brand image if we have one.
            if (_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty()) {
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref()));
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
            }

            if (elements != null) {
                // Iterates over a copy, so elements appended to the chunk during the loop do not
                // affect it.
                ArrayList<CollectionElement> viewableChildren = new ArrayList<>(elements.getViewableElements());
                for(CollectionElement e: viewableChildren) {
                    ContentElement<?> contentElement = e.getContentElement();
                    // Articles flagged hideFromBrowsePage are left out; content that is neither an
                    // Article nor a Collection is skipped.
                    if(contentElement instanceof Article) {
                        if(!((Article)contentElement).hideFromBrowsePage()) {
                            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, e));
                        }
                    } else if(contentElement instanceof Collection) {
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, e));
                    }

                }
            }
        }

        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));

        // The auth model travels as the row's extra, so the holder can read isSignedIn and
        // subscribe to its changes.
        if (_authModel.hasAuthentication()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }

        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));

        notifyDataSetChanged();
    }

    /**
     * View types come from getItemViewType. The brand ImageView is kept in _brandImage, loaded at
     * once and subscribed to publication changes so that a new logo reloads it. Type 2 needs a
     * collection context, which holds because updateList adds the brand row only when a context is
     * set. An unknown type returns null.
     */
    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View collectionItem;
        DrawerItemHolder res = null;
        if (viewType == 0) {
            collectionItem = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_collection_drawer, parent, false);
            res = new DrawerItemHolder((TextView) collectionItem, _selector, (CollectionActivity) _context);
        } else if (viewType == 1) {
            collectionItem = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_divider_collection_drawer, parent, false);
            res = new DrawerItemHolder(collectionItem, _selector, (CollectionActivity) _context);
        } else if (viewType == 2) {
            _brandImage = (ImageView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.img_brand_collection_drawer, parent, false);
            refreshBrandImage();
            _collectionContext.getPublication().getCurrent().getChangedSignal().add(_publicationChangeHandler);
            res = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity) _context);
        }
        return res;
    }

    /**
     * Resolves the logo href to a delivery URL through the settings service, then posts the Glide
     * load into _brandImage. The load is skipped if the activity is already destroyed, since Glide
     * rejects requests for a destroyed activity.
     */
    private void refreshBrandImage() {
        Publication publication = _collectionContext.getPublication().getCurrent();
        final String url = _settingsService.createDeliveryUrlOnUiThread(publication.getLogoHref());
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) _context;
                if (!activity.isDestroyed()) {
                    DrawableTypeRequest<String> request = Glide.with(activity).load(url);
                    DrawableRequestBuilder<String> builder =
                            request.crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .listener(new RequestListener<String, GlideDrawable>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                            _showBrandImage = false;
                                            updateList();
                                            notifyDataSetChanged();
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            // Returning false lets Glide set the drawable on the
                                            // view as usual, with the cross-fade.
                                            return false;
                                        }
                                    });
                    builder.into(_brandImage);
                }
            }
        });
    }

    /**
     * A logo change turns the brand image back on, since an earlier load failure may have turned
     * it off, and reloads it into the existing view. The row list is not rebuilt here.
     */
    private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>() {
        public void onDispatch(List<PropertyChange<Publication>> data) {
            for (PropertyChange<Publication> change : data) {
                if (change.getPropertyName().equals("logo")) {
                    _showBrandImage = true;
                    refreshBrandImage();
                }
            }
        }
    };

    @Override
    public void onBindViewHolder(DrawerItemHolder menuItemHolder, int i) {
        //Binds data from DrawerItem to holder
        DrawerMenuItem cm = _drawerItems.get(i);
        menuItemHolder.bindMenuItem(cm);
    }

    @Override
    public int getItemCount() {
        return _drawerItems.size();
    }

    /**
     * Highlights the element at the top-level element's focus index, or at index 0 when no scroll
     * position is set, but only once that index is loaded. Example: with focus index 12 and ten
     * elements loaded, the old selection stays until more pages arrive and the page-added refresh
     * calls this again. The redraw is posted because this can run during signal dispatch.
     */
    private void updateSelection() {
        if (_collectionContext != null) {
            Collection collection = _collectionContext.getDrawerCollection();
            if (collection.isShell()) {
                return;
            }
            ISignalingPagedChunk elements = collection.getLeadingChunk();

            if (elements != null && elements.getViewableElements() != null) {
                // The drawer element's scroll position must be a CollectionScrollPosition; any
                // other type throws ClassCastException here.
                CollectionScrollPosition position = (CollectionScrollPosition) _topLevelCollectionElement.getScrollPosition();
                int focusIndex = position == null ? 0 : position.getFocusIndex();
                if (elements.currentViewableSize() > focusIndex) {
                    final CollectionElement focusElement = elements.getViewableElement(focusIndex);

                    _selector.setSelection(focusElement);

                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });


                }
            }
        }
    }

    /**
     * Returns the selected element's row position counted over all rows, brand and dividers
     * included, so it matches RecyclerView positions; with a brand image the first element row is
     * 2. It returns -1 when nothing is selected or the element has no row, such as a hidden
     * article.
     */
    public int getSelectedIndex() {
        int index = 0;
        final CollectionElement selection = _selector.getSelection();
        if (selection != null) {
            for (DrawerMenuItem item : _drawerItems) {
                // The type check runs first, so the null extra of divider and settings rows is
                // never dereferenced; matching uses equals on the stored element.
                if (item.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT) && item.extra.equals(selection)) {
                    return index;
                }

                index++;
            }

            return -1;
        }

        return -1;
    }

    /**
     * COLLECTION_ELEMENT, SIGN_IN, SETTINGS and every other type share the text layout, type 0.
     */
    @Override
    public int getItemViewType(int position) {
        // 0: text item, 1: divider, 2: branding image
        int res = 0;
        DrawerMenuItem item = _drawerItems.get(position);
        switch (item.type) {
            case DIVIDER:
                res = 1;
                break;
            case BRANDING_IMAGE:
                res = 2;
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Only pages; it does not rebuild the rows, because the page-added signal triggers that.
     */
    public void updateIfNeeded() {
        loadMoreElementsIfNecessary();
    }

    /**
     * Queues a request for the next page of the leading chunk when the chunk is incomplete and no
     * request is running. After a completed operation, the method calls itself, so pages keep
     * loading one after another until isComplete is true. A failed or interrupted wait ends the
     * chain until the next call, and a null operation means nothing started.
     */
    private void loadMoreElementsIfNecessary() {
        if (_collectionContext != null) {
            final Collection drawerCollection = _collectionContext.getDrawerCollection();
            final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();
            if (elements != null && !elements.isComplete()) {
                if (_isLoadMoreRequested.compareAndSet(false, true)) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            CollectionLoadMoreElementsOperation op = drawerCollection.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                            if (op != null) {
                                try {
                                    op.waitForCompletion();
                                } catch (OperationException e) {
                                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, "DRAWER Load more operation exception: %s", e.getMessage());
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, " DRAWER Load more operation interrupted: %s", e.getMessage());
                                    e.printStackTrace();
                                } finally {
                                    // The flag is cleared before the recursive call; otherwise
                                    // compareAndSet would refuse the follow-up request.
                                    _isLoadMoreRequested.set(false);
                                    if (op.getState() == OperationState.COMPLETED) {
                                        loadMoreElementsIfNecessary();
                                    }
                                }
                            } else {
                                _isLoadMoreRequested.set(false);
                            }
                        }
                    });
                }
            }
        }
    }

}
