/*
 * Positions collection cards on a grid for a RecyclerView and handles vertical scrolling, loading
 * further pages, and analytics. Each layout or scroll calls fill, which rebuilds the visible views
 * from _scrollOffset: it scraps them all, places only the cards whose rows meet the viewport, then
 * reports impressions. The cell pitch starts as square cells from the view width and is replaced
 * once the first CardView with an initialized distilled template is laid out, after which the pass
 * runs again. When the grid's bottom comes into view and the paged chunk is incomplete, the
 * trailing loading item is placed and loadMore starts a single background request.
 */
package wsk.key.p12.browseview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.analytics.BannerEvents;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.controller.BrowseViewController;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Banner;
import wsk.key.p12.model.Card;
import wsk.key.p12.model.CardMatrix;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.DistilledCardTemplate;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.exceptions.OperationException;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Lays the cards of a {@link CardAdapter} out on the grid of its CardMatrix and scrolls them
 * vertically. Adapter position i is the matrix's card i, placed at that card's row and column and
 * spanning its template's width and height in cells (width -1 spans the whole row). The cell pitch
 * comes from the first distilled template, and the grid is centred in the view. The trailing
 * loading item sits under the last row, and only while more pages can be loaded; laying it out
 * loads the next page.
 *
 * While focused it reports an impression for each card that comes into view, and a scroll when a
 * user scroll ends. The controller is told at the end of every layout pass.
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _controller;

    private CardAdapter _adapter = null;

    /**
     * Vertical scroll position of the viewport's top in the grid, in pixels.
     */
    private int _scrollOffset = 0;
    /**
     * Grid height plus the loading item's height while that item is shown; it bounds scrolling and
     * the scroll range.
     */
    private int _contentHeight = 0;
    /**
     * Last measured height of the loading item. Keeping it lets the content height still count the
     * item in passes where it is out of view.
     */
    private int _loadingItemHeight = 0;

    /**
     * Pixel size of one cell. Until a distilled template is known the cells are taken as square,
     * a row's width divided by the cells per row.
     */
    private float _columnPitch = 0;
    private float _rowPitch = 0;
    /**
     * Once set, the pitch is no longer recomputed from the width until the adapter changes.
     */
    private boolean _pitchFromTemplate = false;

    private boolean _isFocused = false;
    /**
     * Set by any scroll that actually moved and cleared when a scroll event is sent, so a gesture
     * that moved nothing reports nothing.
     */
    private boolean _scrolledSinceTracked = false;
    /**
     * Cards already reported since the last focus; Set.add returning false skips a repeat.
     */
    private final Set<Card> _trackedImpressions = new HashSet<Card>();
    /**
     * Atomic because it is claimed during layout and reset on the executor thread when the request
     * ends.
     */
    private final AtomicBoolean _loadingMore = new AtomicBoolean(false);

    private final Runnable _layoutFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            _controller.onLayoutManagerLayoutChildrenFinished();
        }
    };

    public BrowseViewLayoutManager(ThreadUtils threadUtils, BackgroundExecutor executor,
                                   NetworkUtils networkUtils, CollectionEvents collectionEvents,
                                   ArticleEvents articleEvents, BannerEvents bannerEvents,
                                   BrowseViewController controller) {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
    }

    /**
     * Impressions are counted afresh for each time the page gains focus.
     */
    public void onFocus() {
        _isFocused = true;
        _trackedImpressions.clear();
        trackImpressions();
    }

    public void onUnfocus() {
        _isFocused = false;
    }

    /**
     * Called by the view when a drag the user made has ended without a fling. A fling reports
     * through {@link #onScrollStateChanged(int)} once it settles.
     */
    public void onUserScrollEnded() {
        trackScroll();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        removeAllViews();
        _adapter = newAdapter instanceof CardAdapter ? (CardAdapter) newAdapter : null;
        _scrollOffset = 0;
        _contentHeight = 0;
        _loadingItemHeight = 0;
        // Clearing the flag lets the first template of the new adapter set the pitch again.
        _pitchFromTemplate = false;
        _trackedImpressions.clear();
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The item count includes the trailing loading item, so 0 means there is not even that;
        // all views are dropped.
        if (_adapter == null || state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        fill(recycler, state);
        // Fewer cards or a taller view can leave the position past the end.
        final int maxOffset = Math.max(0, _contentHeight - getVerticalSpace());
        // Example: content 2000 and view 800 give maxOffset 1200, so an offset of 1500 left over
        // from more cards is pulled back to 1200 and the pass runs again to match.
        if (_scrollOffset > maxOffset) {
            _scrollOffset = maxOffset;
            fill(recycler, state);
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // Layout passes already run on the main thread, which the controller requires, so this
        // runs at once.
        _threadUtils.runOnUiThread(_layoutFinishedRunnable);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no views laid out yet, there is no content height to scroll against.
        if (_adapter == null || getChildCount() == 0) {
            return 0;
        }
        final int maxOffset = Math.max(0, _contentHeight - getVerticalSpace());
        // The offset is clamped to [0, maxOffset], and the distance actually moved is returned so
        // RecyclerView sees the edge: offset 1150, dy 100 and max 1200 consume 50.
        final int newOffset = Math.max(0, Math.min(_scrollOffset + dy, maxOffset));
        final int consumed = newOffset - _scrollOffset;
        if (consumed != 0) {
            _scrollOffset = newOffset;
            _scrolledSinceTracked = true;
            fill(recycler, state);
        }
        return consumed;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            trackScroll();
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getVerticalSpace();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Never less than the extent, so short content reports a range equal to the viewport.
        return Math.max(_contentHeight, getVerticalSpace());
    }

    // Layout

    private int getVerticalSpace() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getHorizontalSpace() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Lays out every item that intersects the viewport, reusing the views already shown. If the
     * first distilled template turns up during the pass, the cell pitch changes and the pass is run
     * again with it.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only the first switch from width pitch to template pitch triggers the second pass, so a
        // fill never lays out more than twice.
        final boolean hadTemplatePitch = _pitchFromTemplate;
        layoutVisibleItems(recycler, state);
        if (!hadTemplatePitch && _pitchFromTemplate) {
            layoutVisibleItems(recycler, state);
        }
        trackImpressions();
    }

    private void layoutVisibleItems(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // All views are scrapped first; those laid out again are taken back from the scrap, and
        // whatever is left is recycled at the end.
        detachAndScrapAttachedViews(recycler);

        final CardMatrix matrix = _adapter.getCardMatrix();
        final int columns = Math.max(1, matrix.getWidth());
        // The adapter's last position is the loading item, so cards are the positions below
        // cardCount.
        final int cardCount = state.getItemCount() - 1;
        final int width = getHorizontalSpace();
        final int height = getVerticalSpace();

        if (!_pitchFromTemplate) {
            // Example: width 1080 and 4 columns give square cells of 270 px.
            _columnPitch = (float) width / columns;
            _rowPitch = _columnPitch;
        }

        int rows = 0;
        for (int i = 0; i < cardCount; i++) {
            final Card card = matrix.get(i);
            // Rows is the largest row plus row span of any card: a card at row 5 spanning 2 makes
            // at least 7.
            rows = Math.max(rows, card.getLocation().row + getRowSpan(card));
        }

        // Centres the grid when the template pitch makes it narrower than the view: width 1080, 4
        // columns and pitch 250 give a 40 px inset. A wider grid starts at the left padding.
        final int gridLeft = getPaddingLeft() + Math.max(0, Math.round((width - columns * _columnPitch) / 2));
        // The view does not clip to its padding, so cards passing through it are shown too.
        final int viewTop = _scrollOffset - getPaddingTop();
        final int viewBottom = _scrollOffset + height + getPaddingBottom();

        for (int i = 0; i < cardCount; i++) {
            final Card card = matrix.get(i);
            final CardMatrix.MatrixIndex location = card.getLocation();
            final int top = Math.round(location.row * _rowPitch);
            final int bottom = Math.round((location.row + getRowSpan(card)) * _rowPitch);
            // Cards wholly above or below the padded viewport get no view.
            if (bottom <= viewTop || top >= viewBottom) {
                continue;
            }
            final int left = gridLeft + Math.round(location.column * _columnPitch);
            final int right = gridLeft + Math.round((location.column + getColumnSpan(card, columns)) * _columnPitch);

            final View child = recycler.getViewForPosition(i);
            addView(child);
            // The pitch comes from the first card view whose template is ready; cards already
            // placed in this pass used the old pitch, which is why fill runs again.
            if (!_pitchFromTemplate && child instanceof CardView) {
                takePitchFromTemplate((CardView) child, card, columns);
            }
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // A card with a distilled template measures itself at the template's size; before that
            // it fills its cells.
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, right - left - lp.leftMargin - lp.rightMargin), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, bottom - top - lp.topMargin - lp.bottomMargin), View.MeasureSpec.EXACTLY));
            // Grid coordinates are shifted by the scroll offset into view coordinates below the
            // top padding.
            final int childTop = getPaddingTop() + top - _scrollOffset;
            layoutDecoratedWithMargins(child, left, childTop,
                    left + child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin,
                    childTop + child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }

        final int gridHeight = Math.round(rows * _rowPitch);
        final boolean showLoadingItem = canLoadMore(matrix);
        // The loading item is placed only once the grid's bottom reaches the bottom of the padded
        // viewport.
        if (showLoadingItem && gridHeight <= viewBottom) {
            final View loading = recycler.getViewForPosition(cardCount);
            addView(loading);
            // Full width, and at most the view height.
            loading.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            _loadingItemHeight = loading.getMeasuredHeight();
            final int loadingTop = getPaddingTop() + gridHeight - _scrollOffset;
            layoutDecorated(loading, getPaddingLeft(), loadingTop, getPaddingLeft() + width,
                    loadingTop + _loadingItemHeight);
            // Laying out the loading item is what triggers the next page load.
            loadMore(matrix);
        }
        // Until the loading item has first been measured, it adds 0 here.
        _contentHeight = gridHeight + (showLoadingItem ? _loadingItemHeight : 0);

        // Views left in the scrap are no longer in view.
        for (RecyclerView.ViewHolder holder : new ArrayList<RecyclerView.ViewHolder>(recycler.getScrapList())) {
            // The list is copied first because recycling removes views from the scrap list being
            // walked.
            removeAndRecycleView(holder.itemView, recycler);
        }
    }

    private static int getRowSpan(Card card) {
        // Template heights below 1 count as one row.
        return Math.max(1, card.getTemplate().getHeight());
    }

    private static int getColumnSpan(Card card, int columns) {
        final int templateWidth = card.getTemplate().getWidth();
        // -1 spans every column, and other widths below 1 count as one column.
        return templateWidth == -1 ? columns : Math.max(1, templateWidth);
    }

    /**
     * The pitch is the template's outer size, margins included, over the cells it spans.
     */
    private void takePitchFromTemplate(CardView cardView, Card card, int columns) {
        final DistilledCardTemplate template = cardView.getDistilledCardTemplate();
        if (template != null && template.initialized) {
            // Example: template width 300 with margins 10 and 10, spanning 2 columns, gives a
            // column pitch of 160.
            _columnPitch = (float) (template.width + template.marginLeft + template.marginRight)
                    / getColumnSpan(card, columns);
            _rowPitch = (float) (template.height + template.marginTop + template.marginBottom)
                    / getRowSpan(card);
            // Only a positive pitch in both directions is kept as the template pitch; otherwise
            // the next pass recomputes it from the width.
            _pitchFromTemplate = _columnPitch > 0 && _rowPitch > 0;
        }
    }

    // Loading more

    private boolean canLoadMore(CardMatrix matrix) {
        final ISignalingPagedChunk chunk = matrix.getPagedChunk();
        // While offline no loading item is shown, so no page load is attempted.
        return chunk != null && !chunk.isComplete() && _networkUtils.isOnline();
    }

    /**
     * Asks the collection for the next page on the executor. Only one request runs at a time; the
     * new cards arrive through the matrix and the adapter.
     */
    private void loadMore(CardMatrix matrix) {
        // getAndSet checks and claims in one step, so a second call while a request runs returns
        // at once.
        if (_loadingMore.getAndSet(true)) {
            return;
        }
        // The collection and chunk are read on the calling thread and captured for the executor.
        final Collection collection = _adapter.getCollection();
        final ISignalingPagedChunk chunk = matrix.getPagedChunk();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Operation<?> operation = collection.loadMoreElements(chunk,
                            ISignalingPagedChunk.LoadMoreOption.NEXT);
                    if (operation != null) {
                        // Waiting keeps the flag set until the page has arrived, so later layout
                        // passes do not start a duplicate load.
                        operation.waitForCompletion();
                    }
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while loading more cards");
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load more cards");
                } finally {
                    // Reset on every outcome, so a failed load does not block later ones.
                    _loadingMore.set(false);
                }
            }
        });
    }

    // Analytics

    private void trackImpressions() {
        if (!_isFocused) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof CardView) {
                final Card card = ((CardView) child).getCard();
                // Cards without a bound Card, or already reported this focus, are skipped. Other
                // content types go into the set but report nothing.
                if (card != null && _trackedImpressions.add(card)) {
                    final ContentElement<?> content = card.getContentElement();
                    if (content instanceof Article) {
                        _articleEvents.trackImpression(card.getCollectionElement());
                    } else if (content instanceof Collection) {
                        _collectionEvents.trackImpression(card.getCollectionElement());
                    } else if (content instanceof Banner) {
                        _bannerEvents.trackImpression(card.getCollectionElement());
                    }
                }
            }
        }
    }

    private void trackScroll() {
        // The flag is cleared only when the event is sent, so a scroll made while unfocused is
        // reported at the next scroll end after focus returns.
        if (_scrolledSinceTracked && _isFocused && _adapter != null) {
            _scrolledSinceTracked = false;
            _collectionEvents.trackScroll(_adapter.getCollectionElement());
        }
    }
}
