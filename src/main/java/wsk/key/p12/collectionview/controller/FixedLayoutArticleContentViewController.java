/*
 * Builds one top-left ImageView per tile that has bounds, inside a scrolling FrameLayout, and
 * keeps three things in step. The layout comes from each tile's bounds times a fitting scale in
 * setMaxDimensions. The loaded images follow the lifecycle passes, where onLifecycleUpdateStarting
 * must run before that pass's setContentLifecycle calls. The scroll position is kept in unscaled
 * article coordinates in _pixelOffset. User drags and flings arrive through the inner container's
 * gesture listener and end in onUserScrollEnded, which writes the position to the collection
 * element; positions written by others return through the element's changed signal and are applied
 * on the UI thread.
 */
package wsk.key.p12.collectionview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.LayoutType;
import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.articlemodel.AudioOverlay;
import wsk.key.p12.articlemodel.TileData;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.content.MediaPlaybackManager;
import wsk.key.p12.content.MemoryManager;
import wsk.key.p12.content.overlays.audio.AudioOverlayView;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ArticleScrollPosition;
import wsk.key.p12.model.ScrollPosition;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Shows a fixed-layout (tiled) article: the article's tiles are laid out along its layout policy
 * (HORIZONTAL or VERTICAL) at their bounds, scaled to fit the maximum dimensions, and scrolled
 * along that axis through the central gesture handling.
 *
 * Tiles are downloaded through a {@link FixedLayoutTileHelper} each, and their images are loaded
 * while the article is IN_VIEW or NEAR and released when it moves further away. The controller
 * is ready to display once the tiles in the viewport are drawn. The scroll position is read from
 * and written back to the collection element's "scrollPosition" in article coordinates.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController {

    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject MediaPlaybackManager _mediaPlaybackManager;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    /**
     * Fixed at construction; every offset, extent and viewport length uses left, width and x when
     * true, and top, height and y otherwise.
     */
    private final boolean _isHorizontal;
    private final TileContainer _tileContainer;
    /**
     * Holds only tiles that have data and bounds, so its indexes can differ from those of
     * _article.getTiles(); pixelOffsetOf and tileIndexAt work on the article's list instead.
     */
    private final List<TileHolder> _tiles = new ArrayList<TileHolder>();
    private final Signal.Handler<Void> _fragmentResumedHandler;

    /**
     * Zero marks the focus article; moving to zero reports open and view analytics through
     * onFocus.
     */
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;
    /**
     * Factor from article coordinates to view pixels, multiplied in for layout and scrolling and
     * divided out when a position is stored; it stays 1.0 until setMaxDimensions sees valid
     * article dimensions.
     */
    private float _scale = 1.0f;
    /**
     * Last position applied or written, in article coordinates along the layout axis.
     */
    private int _pixelOffset = 0;
    /**
     * True from loadInstalledTiles until releaseTiles; checkReadyToDisplay does nothing while it
     * is false.
     */
    private boolean _contentLoaded = false;
    /**
     * The strongest lifecycle state applied in the current lifecycle pass; null before the first.
     */
    private IContentLifecycle.LifecycleState _passState = null;

    /**
     * One tile with its view, download helper and drawn state.
     */
    private static final class TileHolder {
        final FixedLayoutTileHelper helper;
        final TileData data;
        final ImageView view;
        final List<AudioOverlayView> overlayViews = new ArrayList<AudioOverlayView>();
        /**
         * Set when the image is ready, when it fails, or when the tile has no URI; reset by
         * releaseTiles.
         */
        boolean drawn = false;

        TileHolder(FixedLayoutTileHelper helper, TileData data, ImageView view) {
            this.helper = helper;
            this.data = data;
            this.view = view;
        }
    }

    public FixedLayoutArticleContentViewController(final CollectionContext context,
                                                   final CollectionElement ce,
                                                   int distanceFromFocusArticle,
                                                   boolean visibleToUser,
                                                   SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents,
                                                   ArticleEvents articleEvents) {
        super(context, signalFactory);
        // Must run before the tile helpers are built below, because they receive _memoryManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = ce;
        _article = (Article) ce.getContentElement();
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        // Any layout policy other than HORIZONTAL is laid out and scrolled vertically.
        _isHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;

        _tileContainer = new TileContainer(context.getActivity());
        _tileContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        for (Tile tile : _article.getTiles()) {
            TileData data = tile.getTileData();
            // Tiles without data or bounds get no view; they keep their index in the article's
            // tile list.
            if (data == null || data.bounds == null) {
                continue;
            }
            ImageView imageView = new ImageView(context.getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Starts with zero size; setMaxDimensions fills in size and margins, and top-left
            // gravity makes the margins act as absolute positions.
            _tileContainer.addView(imageView, new FrameLayout.LayoutParams(0, 0, Gravity.LEFT | Gravity.TOP));
            FixedLayoutTileHelper helper = new FixedLayoutTileHelper(_collectionElement, _article, tile,
                    _context.getCollectionDownloadManager(), _memoryManager);
            _tiles.add(new TileHolder(helper, data, imageView));
        }

        // The stored position is read only here; any other ScrollPosition type leaves the article
        // at offset 0.
        ScrollPosition position = _collectionElement.getScrollPosition();
        if (position instanceof ArticleScrollPosition) {
            _pixelOffset = pixelOffsetOf((ArticleScrollPosition) position);
        }

        // Resuming the fragment while this is the focus article reports the open and view again.
        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        // Both handlers are removed in unloadController, so that call is needed to stop dispatches
        // to this controller.
        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
        _collectionElement.getChangedSignal().add(_elementChangedHandler);

        // setDistanceFromFocusArticle reports only on a change into zero, so an article created as
        // the focus is reported here.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    @Override
    View getView() {
        return _tileContainer;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        final Dimension articleDimensions = _article.getDimensions();
        // Missing or non-positive article dimensions keep the previous scale. Example: max
        // 1080x1920 and article 768x1024 give min(1.40625, 1.875) = 1.40625, so the whole page
        // fits both ways with its aspect ratio kept.
        if (articleDimensions != null && articleDimensions.width > 0 && articleDimensions.height > 0) {
            _scale = Math.min((float) maxDimensions.width / articleDimensions.width,
                    (float) maxDimensions.height / articleDimensions.height);
        }

        for (TileHolder holder : _tiles) {
            Rect bounds = holder.data.bounds;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.view.getLayoutParams();
            // Example at scale 1.40625: a tile with left 768 and width 768 gets leftMargin 1080
            // and width 1080.
            params.width = Math.round(bounds.width() * _scale);
            params.height = Math.round(bounds.height() * _scale);
            params.leftMargin = Math.round(bounds.left * _scale);
            params.topMargin = Math.round(bounds.top * _scale);
            holder.view.setLayoutParams(params);
            // Overlays follow the tile's new top-left corner; their fixed pixel size does not
            // scale.
            for (AudioOverlayView view : holder.overlayViews) {
                FrameLayout.LayoutParams overlayParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                overlayParams.leftMargin = params.leftMargin;
                overlayParams.topMargin = params.topMargin;
                view.setLayoutParams(overlayParams);
            }
        }
        // Re-applies the stored article offset in the new scale, e.g. 768 × 1.40625 = 1080;
        // scrollToOffset clamps it to the tiles' extent.
        _tileContainer.scrollToOffset(Math.round(_pixelOffset * _scale));
    }

    @Override
    void updateWindowSize(WindowSize maxSize) {
        maxSize.consumeVerticalSlice();
    }

    @Override
    void setImmediateVisibility(boolean visibleToUser) {
        _visibleToUser = visibleToUser;
    }

    @Override
    public void setContentScaleToDefault() {
        // The tiles are always shown at the fitting scale.
    }

    @Override
    void onLifecycleUpdateStarting() {
        // Clearing the pass state makes the first setContentLifecycle call of the next pass always
        // apply.
        _passState = null;
    }

    @Override
    boolean addMemoryEstimate(WindowLocation location) {
        return true;
    }

    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState desiredState) {
        // The article fills several window locations in one pass (the slices above and below the
        // view too); the state nearest to view wins, so a later FAR slot can't release its tiles.
        if (_passState != null && _passState.ordinal() >= desiredState.ordinal()) {
            return;
        }
        _passState = desiredState;
        switch (desiredState) {
            case IN_VIEW:
            case NEAR:
                requestMissingTiles();
                loadInstalledTiles();
                // Without tiles, no tile can ever become drawn, so there is nothing to wait for.
                if (_tiles.isEmpty()) {
                    setReadyToDisplay(true);
                }
                break;
            case FAR:
                // FAR keeps downloads going but frees the decoded images and overlay views.
                requestMissingTiles();
                releaseTiles();
                break;
            case OUTSIDE:
                releaseTiles();
                break;
            case EXIT_FAR:
                // EXIT_FAR also cancels downloads still in progress.
                releaseTiles();
                cancelTileDownloads();
                break;
            default:
                // A state added to the enum later fails loudly here instead of being ignored.
                throw new IllegalStateException("Unhandled lifecycle state: " + desiredState);
        }
    }

    @Override
    void unloadController() {
        // Asks the element to persist, so the last stored scroll position is kept.
        _collectionElement.backgroundPersist();
        // Ends a running fling; stopScrolling reports the position it reached through
        // onUserScrollEnded.
        _tileContainer.stopScrolling();
        releaseTiles();
        cancelTileDownloads();
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _collectionElement.getChangedSignal().remove(_elementChangedHandler);
    }

    @Override
    void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        // Leaving focus persists the element, and entering focus from another distance reports
        // analytics; the same distance again does neither.
        if (_distanceFromFocusArticle == 0 && distance != 0) {
            _collectionElement.backgroundPersist();
        } else if (_distanceFromFocusArticle != distance && distance == 0) {
            onFocus();
        }
        _distanceFromFocusArticle = distance;
    }

    private void onFocus() {
        final CollectionElement parentElement = _context.getCollectionElement();
        // Without a parent element, only the article view is tracked.
        if (parentElement != null) {
            _collectionEvents.trackOpen(parentElement);
        }
        _articleEvents.trackView(_collectionElement);
    }

    // Tiles

    private void requestMissingTiles() {
        for (TileHolder holder : _tiles) {
            // A helper still in state NONE has no request yet, so each missing tile is requested
            // only once per helper.
            if (!holder.helper.tile.isInstalled()
                    && holder.helper.getInstallationState() == FixedLayoutTileHelper.TileInstallationState.NONE) {
                holder.helper.requestTileDownload(getViewableElementIndex());
            }
        }
    }

    private void cancelTileDownloads() {
        for (TileHolder holder : _tiles) {
            holder.helper.cancelTileDownload();
        }
    }

    /**
     * Installed either as the tile model reports it or because the helper's download has reached
     * INSTALLED.
     */
    private boolean isInstalled(TileHolder holder) {
        return holder.helper.tile.isInstalled()
                || holder.helper.getInstallationState() == FixedLayoutTileHelper.TileInstallationState.INSTALLED;
    }

    private void loadInstalledTiles() {
        // Set before the loop so that the ready check at the end and the posted draw callbacks can
        // take effect.
        _contentLoaded = true;
        for (final TileHolder holder : _tiles) {
            // Skips tiles already loading or loaded, and tiles not yet installed; in this class
            // such a tile gets its image only on a later IN_VIEW or NEAR pass.
            if (holder.helper.getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE || !isInstalled(holder)) {
                continue;
            }
            // Marked before the request, so a repeated pass skips this tile until releaseTiles
            // sets it back to NONE.
            holder.helper.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
            addOverlayViews(holder);
            final Uri uri = holder.data.content != null ? holder.data.content.uri : null;
            if (uri == null) {
                // Nothing to draw for this tile.
                holder.drawn = true;
                continue;
            }
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.view.getLayoutParams();
            // Decodes at the scaled layout size, kept at least 1 because sizes are 0 before
            // setMaxDimensions. The image is not written to Glide's disk cache and appears without
            // a fade.
            Glide.with(MainApplication.getAppContext())
                    .load(uri)
                    .override(Math.max(1, params.width), Math.max(1, params.height))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(new RequestListener<Uri, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // A tile that can't be decoded stays empty; it must not hold up the article.
                            onTileDrawn(holder);
                            // Returning false leaves Glide's own handling of the failed target in
                            // place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                                       boolean isFromMemoryCache, boolean isFirstResource) {
                            onTileDrawn(holder);
                            // Returning false lets Glide set the drawable on the view as usual.
                            return false;
                        }
                    })
                    .into(holder.view);
        }
        // Covers the case where every tile in the viewport was already drawn or had no URI.
        checkReadyToDisplay();
    }

    /**
     * Puts a play control for each audio overlay of an installed tile at the tile's top left corner.
     */
    private void addOverlayViews(TileHolder holder) {
        // 48 dp in pixels, e.g. 96 px at density 2.0.
        final int size = Math.round(48 * _tileContainer.getResources().getDisplayMetrics().density);
        final FrameLayout.LayoutParams tileParams = (FrameLayout.LayoutParams) holder.view.getLayoutParams();
        // Only audio overlays with a URI get a view. The load-state check in loadInstalledTiles
        // and the removal in releaseTiles keep one view per overlay.
        for (Overlay overlay : holder.data.overlays) {
            if (overlay instanceof AudioOverlay && ((AudioOverlay) overlay).uri != null) {
                AudioOverlayView view = new AudioOverlayView(_tileContainer.getContext(), (AudioOverlay) overlay, _article,
                        _context.getFragment(), _mediaPlaybackManager);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.LEFT | Gravity.TOP);
                params.leftMargin = tileParams.leftMargin;
                params.topMargin = tileParams.topMargin;
                _tileContainer.addView(view, params);
                holder.overlayViews.add(view);
            }
        }
    }

    private void releaseTiles() {
        // Cleared first so that ready checks stop until the next load; the ready-to-display flag
        // itself is left as it is.
        _contentLoaded = false;
        for (TileHolder holder : _tiles) {
            for (AudioOverlayView view : holder.overlayViews) {
                view.release();
                _tileContainer.removeView(view);
            }
            holder.overlayViews.clear();
            // Only tiles that started loading have a Glide request to clear; this cancels it and
            // drops the view's drawable.
            if (holder.helper.getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                Glide.clear(holder.view);
                holder.view.setImageDrawable(null);
                holder.helper.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
            }
            holder.drawn = false;
        }
    }

    private void onTileDrawn(final TileHolder holder) {
        // Glide listener callbacks are routed through _threadUtils to the UI thread before the
        // drawn flag and the ready check touch view state.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.drawn = true;
                checkReadyToDisplay();
            }
        });
    }

    /**
     * Ready once every tile that reaches into the viewport is drawn.
     */
    private void checkReadyToDisplay() {
        // Checks nothing until tiles are loaded, and nothing more once the controller is ready.
        if (!_contentLoaded || isReadyToDisplay()) {
            return;
        }
        // The viewport in scaled pixels; its length is at least 1, so a container not yet laid out
        // still checks the tiles at the offset. Example: offset 1080 and width 1080 give [1080,
        // 2160); a tile at 0 with width 1080 ends at 1080 and does not count.
        final int start = _tileContainer.getOffset();
        final int length = _isHorizontal ? _tileContainer.getWidth() : _tileContainer.getHeight();
        final int end = start + Math.max(length, 1);
        for (TileHolder holder : _tiles) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.view.getLayoutParams();
            int tileStart = _isHorizontal ? params.leftMargin : params.topMargin;
            int tileEnd = tileStart + (_isHorizontal ? params.width : params.height);
            // Tiles wholly outside the viewport never hold up readiness.
            if (tileEnd > start && tileStart < end && !holder.drawn) {
                return;
            }
        }
        setReadyToDisplay(true);
    }

    // Scroll position

    /**
     * @return the offset along the layout axis in article coordinates
     */
    private int pixelOffsetOf(ArticleScrollPosition position) {
        int offset = position.getPixelOffset();
        // A negative offset means no pixel offset was stored.
        if (offset < 0 || position.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
            // Only the tile is known: go to its leading edge.
            offset = 0;
            // The focus index refers to the article's tile list; if it is out of range or has no
            // bounds, the offset is 0. Example: horizontal, focus tile left 1536 gives offset
            // 1536.
            int index = position.getFocusIndex();
            List<Tile> tiles = _article.getTiles();
            if (index >= 0 && index < tiles.size()) {
                TileData data = tiles.get(index).getTileData();
                if (data != null && data.bounds != null) {
                    offset = _isHorizontal ? data.bounds.left : data.bounds.top;
                }
            }
        }
        return offset;
    }

    /**
     * Field initializers run before the constructor body, so this handler exists when the
     * constructor adds it to the signal.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _elementChangedHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changes) {
            for (PropertyChange<CollectionElement> change : changes) {
                // Only scroll position changes that carry an ArticleScrollPosition are applied.
                if (!"scrollPosition".equals(change.getPropertyName())
                        || !(change.getNewValue() instanceof ArticleScrollPosition)) {
                    continue;
                }
                Object origin = change.getOrigin();
                // onUserScrollEnded tags its writes with this controller as caller, so its own
                // stored position is not applied back here.
                if (origin instanceof NavigationController.ScrollDescriptor
                        && ((NavigationController.ScrollDescriptor) origin).caller == FixedLayoutArticleContentViewController.this) {
                    // Written by this controller.
                    continue;
                }
                final ArticleScrollPosition position = (ArticleScrollPosition) change.getNewValue();
                // Applied on the UI thread because it moves the container's scroll.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _pixelOffset = pixelOffsetOf(position);
                        _tileContainer.stopScrolling();
                        _tileContainer.scrollToOffset(Math.round(_pixelOffset * _scale));
                        if (position.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE) {
                            _memoryManager.onLifecycleWindowsInvalidated();
                        }
                        // After a jump, other tiles may be in the viewport.
                        checkReadyToDisplay();
                    }
                });
            }
        }
    };

    /**
     * Called when a user scroll has come to rest: stores the position and reports the scroll.
     */
    private void onUserScrollEnded() {
        final int scaledOffset = _tileContainer.getOffset();
        // Converts back to article coordinates. Example: at scale 1.40625, scaled offset 1080
        // gives 768, and a viewport width of 1080 gives a length of 768.
        _pixelOffset = Math.round(scaledOffset / _scale);
        final int viewportLength = Math.round((_isHorizontal ? _tileContainer.getWidth() : _tileContainer.getHeight()) / _scale);
        // Left tile at the offset, right tile at the last visible pixel (length − 1, so a tile
        // starting exactly at the viewport end does not count), focus tile at the middle. Example:
        // tiles at 0, 768 and 1536 with offset 768 and length 768 give tileIndexAt(768),
        // tileIndexAt(1535) and tileIndexAt(1152), all index 1.
        final int leftIndex = tileIndexAt(_pixelOffset);
        final int rightIndex = tileIndexAt(_pixelOffset + Math.max(viewportLength - 1, 0));
        final int focusIndex = tileIndexAt(_pixelOffset + viewportLength / 2);
        // The descriptor names this controller as caller, which _elementChangedHandler uses to
        // skip this write.
        _collectionElement.setScrollPosition(new ArticleScrollPosition(_pixelOffset, leftIndex, rightIndex, focusIndex),
                new NavigationController.ScrollDescriptor(this, false), false);
        _articleEvents.trackScroll(_collectionElement);
        checkReadyToDisplay();
    }

    /**
     * @return the index of the last tile that starts at or before the offset (article coordinates)
     */
    private int tileIndexAt(int offset) {
        // Stays 0 when no tile starts at or before the offset. When tiles are listed in order of
        // their start, the result is the tile containing the offset.
        int result = 0;
        List<Tile> tiles = _article.getTiles();
        for (int i = 0; i < tiles.size(); i++) {
            TileData data = tiles.get(i).getTileData();
            if (data == null || data.bounds == null) {
                continue;
            }
            int start = _isHorizontal ? data.bounds.left : data.bounds.top;
            if (start <= offset) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Holds the tile views at their scaled bounds and scrolls them along the layout axis. Touches
     * come only through the central gesture listener.
     */
    private final class TileContainer extends FrameLayout implements HasOnGestureListener {
        /**
         * Drives flings in scaled pixels along the layout axis only.
         */
        private final OverScroller _scroller;
        /**
         * True from onFling until the fling runs out or is stopped; both paths clear it before
         * calling onUserScrollEnded, so the end is reported once.
         */
        private boolean _flinging = false;

        private final Runnable _flingStep = new Runnable() {
            @Override
            public void run() {
                // Each animation frame moves to the scroller's position and posts itself again;
                // after the last frame, the end is reported once.
                if (_scroller.computeScrollOffset()) {
                    scrollToOffset(_isHorizontal ? _scroller.getCurrX() : _scroller.getCurrY());
                    postOnAnimation(this);
                } else if (_flinging) {
                    _flinging = false;
                    onUserScrollEnded();
                }
            }
        };

        private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            // Per-gesture state, reset in onDown.
            private boolean _directionDecided = false;
            private boolean _alongAxis = false;
            private boolean _scrolled = false;

            @Override
            public boolean onDown(MotionEvent e) {
                _directionDecided = false;
                _alongAxis = false;
                _scrolled = false;
                stopScrolling();
                return true;
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D scrollDelta) {
                final int along = _isHorizontal ? scrollDelta.x : scrollDelta.y;
                final int across = _isHorizontal ? scrollDelta.y : scrollDelta.x;
                if (!_directionDecided) {
                    _directionDecided = true;
                    // The direction is fixed by the first delta of the gesture, and ties count as
                    // along the axis. Example: horizontal with delta (5, −5) scrolls.
                    _alongAxis = Math.abs(along) >= Math.abs(across);
                }
                // A gesture judged across the axis is declined for its whole length.
                if (!_alongAxis || along == 0) {
                    return null;
                }
                final int offset = getOffset();
                // At an end the drag is left to the views around this one.
                if ((along > 0 && offset >= getMaxOffset()) || (along < 0 && offset <= 0)) {
                    return null;
                }
                // Consumes only the component along the axis, leaving the cross component
                // unconsumed.
                ScrollDescriptor descriptor = new ScrollDescriptor();
                descriptor.delta.set(scrollDelta.x, scrollDelta.y);
                if (_isHorizontal) {
                    descriptor.consumed.set(along, 0);
                } else {
                    descriptor.consumed.set(0, along);
                }
                return descriptor;
            }

            @Override
            public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
                final int before = getOffset();
                // scrollToOffset clamps, so the returned movement can be less than asked. Example:
                // offset 100, maximum 150 and scroll 80 end at 150, so 50 is moved.
                scrollToOffset(before + (_isHorizontal ? scroll.x : scroll.y));
                final int moved = getOffset() - before;
                _scrolled |= moved != 0;
                return _isHorizontal ? new Vector2D(moved, 0) : new Vector2D(0, moved);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling across the axis, or one with no scroll before it, is not handled here.
                if (!_alongAxis || !_scrolled) {
                    return false;
                }
                // Negated because the content offset grows as the finger moves back; a leftward
                // swipe with negative velocityX gives a positive fling.
                final int velocity = Math.round(-(_isHorizontal ? velocityX : velocityY));
                final int offset = getOffset();
                if (_isHorizontal) {
                    // The fling is bounded to 0..getMaxOffset() on the axis, and the other axis
                    // stays at 0.
                    _scroller.fling(offset, 0, velocity, 0, 0, getMaxOffset(), 0, 0);
                } else {
                    _scroller.fling(0, offset, 0, velocity, 0, 0, 0, getMaxOffset());
                }
                _flinging = true;
                postOnAnimation(_flingStep);
                return true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                // Reports the end only when the drag moved something and no fling took over; a
                // fling reports its own end.
                final boolean scrolled = _scrolled;
                _scrolled = false;
                if (scrolled && !_flinging) {
                    onUserScrollEnded();
                }
                return scrolled;
            }
        };

        TileContainer(Context context) {
            super(context);
            _scroller = new OverScroller(context);
            // Only clickable views take part in the central scrolling.
            setClickable(true);
        }

        int getOffset() {
            // In scaled pixels.
            return _isHorizontal ? getScrollX() : getScrollY();
        }

        int getMaxOffset() {
            // The extent is the farthest tile end, recomputed from the layout params on each call.
            // Example: three 1080-wide tiles at 0, 1080 and 2160 in a 1080-wide view give a
            // maximum of 3240 − 1080 = 2160, never below 0.
            int extent = 0;
            for (TileHolder holder : _tiles) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.view.getLayoutParams();
                extent = Math.max(extent, _isHorizontal ? params.leftMargin + params.width : params.topMargin + params.height);
            }
            return Math.max(0, extent - (_isHorizontal ? getWidth() : getHeight()));
        }

        void scrollToOffset(int offset) {
            // Keeps the offset within 0..getMaxOffset(); before layout the view size is 0, so the
            // maximum is the full extent.
            int clamped = Math.max(0, Math.min(offset, getMaxOffset()));
            if (_isHorizontal) {
                scrollTo(clamped, 0);
            } else {
                scrollTo(0, clamped);
            }
        }

        void stopScrolling() {
            // Removing the frame callback stops further fling steps; a fling cut short still
            // reports the position it reached.
            removeCallbacks(_flingStep);
            if (!_scroller.isFinished()) {
                _scroller.forceFinished(true);
            }
            if (_flinging) {
                _flinging = false;
                onUserScrollEnded();
            }
        }

        @Override
        public OnGestureListener getOnGestureListener() {
            return _gestureListener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Raw touches are not consumed here.
            return false;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The size is known only now; apply the stored position and check what is in view.
            if (changed) {
                scrollToOffset(Math.round(_pixelOffset * _scale));
            }
            // Checked on every layout, since sizes and tile positions change the set of tiles in
            // view.
            checkReadyToDisplay();
        }
    }
}
