/*
 * A horizontally paging frame that checks its scroll position against a content area of page
 * width, page count, height and scale, not against its children's sizes. Gesture callbacks from
 * the central detector call scrollToClamped during a drag and startSettle on release or fling. An
 * OverScroller animates each settle, stepped by _animationStep once per animation frame until
 * onAnimationEnded reports the end. Moves made by code use the same settle path, but they mute
 * per-frame listener calls and report one change from start to end instead. Every position change
 * goes through scrollToClamped, which keeps the view inside the area.
 */
package wsk.key.p12.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;

/**
 * The pager of a collection view. Its children are the entity views, each placed at the left and
 * top margins of its own layout params (entity i at i times the page width), and the view scrolls
 * over them. Touches arrive only through the central gesture handling: a horizontal drag moves the
 * pages, and on release the view settles on a whole page, the next or previous one after a fling.
 */
public class ScrollView2D extends FrameLayout implements HasOnGestureListener {

    /**
     * Told about every change of the scroll position, and about the end of each settle animation.
     */
    public interface ScrollListener {
        void onScrollChanged(View scrollView, int newPosX, int newPosY, int oldPosX, int oldPosY);

        void onScrollEnd(Direction xDirection, Direction yDirection);
    }

    /**
     * HORIZONTAL_ONLY: the view pages horizontally, one chunk width per page, and does not scroll
     * vertically.
     */
    public enum SnappingType {
        HORIZONTAL_ONLY
    }

    /**
     * Edges of the visible area, for {@link #getChunkIndex(ViewportRegion)}.
     */
    public enum ViewportRegion {
        LEFT, RIGHT
    }

    /**
     * NONE: scrolling stops at the first and the last page.
     */
    public enum OverscrollType {
        NONE
    }

    /**
     * The way the visible area moved: RIGHT and DOWN towards higher positions.
     */
    public enum Direction {
        NONE, LEFT, RIGHT, UP, DOWN
    }

    /**
     * Every settle takes this long, however far the target page is.
     */
    private static final int SETTLE_DURATION_MS = 300;

    /**
     * Kept free of duplicates. The list is copied before each notification, so a listener added
     * during one is first told on the next.
     */
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private final OverScroller _scroller;

    private SnappingType _snappingType = SnappingType.HORIZONTAL_ONLY;
    private OverscrollType _horizontalOverscrollType = OverscrollType.NONE;
    /**
     * Together with the page count, height and scale, this defines the area scrollToClamped
     * allows. The page width is this value times the scale, rounded.
     */
    private int _chunkWidth = 0;
    private int _chunkCount = 0;
    private int _contentHeight = 0;
    private float _scale = 1.0f;

    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _horizontalNavigationEnabled = true;

    /**
     * False while a position change must not reach the scroll listeners: during a move made by
     * code, whose listeners hear only of its end.
     */
    private boolean _notifyScrollListeners = true;
    /**
     * For a move made by code that is animating: whether its listeners are told at the end, and
     * where it started.
     */
    private boolean _programmaticMove = false;
    /**
     * Holds the notifyScrollListeners flag of an animated move until onAnimationEnded. The start
     * position then serves as the old position in the single summary call.
     */
    private boolean _notifyAtEnd = false;
    private int _moveStartX = 0;
    private int _moveStartY = 0;
    /**
     * Direction of the last horizontal movement, set by drags and settles and reset to NONE when a
     * settle ends. NONE therefore means nothing has moved since the previous end.
     */
    private Direction _lastXDirection = Direction.NONE;

    /**
     * computeScrollOffset returns false only once the scroller has finished. The other paths that
     * stop it also remove this callback and call onAnimationEnded themselves.
     */
    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            if (_scroller.computeScrollOffset()) {
                // Goes through the clamp, so a target left outside a smaller area stops at the
                // edge.
                scrollToClamped(_scroller.getCurrX(), _scroller.getCurrY());
                if (_scroller.isFinished()) {
                    onAnimationEnded();
                } else {
                    postOnAnimation(this);
                }
            }
        }
    };

    /**
     * Per-gesture state: onDown resets it, the first canScroll fixes the axis, onFling records
     * that a settle has started, and onUp settles and resets.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        /**
         * Decided on the first scroll step of a gesture: only a mostly horizontal drag moves the
         * pages, and a vertical one is left to the content.
         */
        private boolean _directionDecided = false;
        private boolean _horizontalDrag = false;
        private boolean _flung = false;

        @Override
        public boolean onDown(MotionEvent e) {
            _directionDecided = false;
            _horizontalDrag = false;
            _flung = false;
            // A finger on the pager catches a settling page where it is.
            if (!_scroller.isFinished()) {
                _scroller.forceFinished(true);
                removeCallbacks(_animationStep);
                // The interrupted settle is reported as ended at the position it reached, so
                // listeners still get their end call.
                onAnimationEnded();
            }
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            if (!_directionDecided) {
                _directionDecided = true;
                // Ties count as vertical. A first delta of (5, 5) or (0, 0) leaves the whole
                // gesture to the content.
                _horizontalDrag = Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y);
            }
            if (!_horizontalDrag || !_horizontalNavigationEnabled) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.set(scrollDelta.x, scrollDelta.y);
            // Only the x part is marked consumed, and the y part of the delta is left unclaimed.
            descriptor.consumed.set(scrollDelta.x, 0);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            final int oldX = getScrollX();
            scrollToClamped(oldX + scroll.x, getScrollY());
            // The result is the movement actually made after clamping. For example, a drag of -50
            // at x 0 moves nothing and returns (0, 0).
            final int moved = getScrollX() - oldX;
            if (moved != 0) {
                // A zero move leaves the last direction unchanged.
                _lastXDirection = moved > 0 ? Direction.RIGHT : Direction.LEFT;
            }
            return new Vector2D(moved, 0);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning false leaves _flung unset, so onUp settles on the nearest page instead.
            if (!_horizontalDrag || !_horizontalNavigationEnabled || velocityX == 0) {
                return false;
            }
            final int pageWidth = getPageWidth();
            if (pageWidth <= 0) {
                return false;
            }
            // A fling to the left (negative velocity) moves on to the next page.
            final int x = getScrollX();
            // With page width 1000 at x 1200, a left fling targets page 2 and a right fling page
            // 1. At x 1000 they target pages 2 and 0, one full page either way.
            final int targetPage = velocityX < 0 ? x / pageWidth + 1 : (x + pageWidth - 1) / pageWidth - 1;
            _flung = true;
            // clampPage keeps a fling past either end on the first or last page.
            settleAt(clampPage(targetPage) * pageWidth);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // Read before the reset below, so the result tells whether this gesture was a page
            // drag.
            final boolean wasHorizontal = _horizontalDrag;
            if (!_flung) {
                final int pageWidth = getPageWidth();
                // A settle that is already running keeps its own target.
                if (pageWidth > 0 && _scroller.isFinished()) {
                    final int x = getScrollX();
                    // Rounds to the nearest page. With page width 1000, x 1499 settles on page 1
                    // and x 1500 on page 2.
                    final int nearestPage = (x + pageWidth / 2) / pageWidth;
                    settleAt(clampPage(nearestPage) * pageWidth);
                }
            }
            _directionDecided = false;
            _horizontalDrag = false;
            _flung = false;
            return wasHorizontal;
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new OverScroller(context);
        // Only clickable views take part in the central scrolling.
        setClickable(true);
    }

    public void addScrollListener(ScrollListener listener) {
        if (listener != null && !_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void setHorizontalOverscrollType(OverscrollType overscrollType) {
        _horizontalOverscrollType = overscrollType;
        clampSilently();
    }

    /**
     * With scaling off, the content stays at the scale given with its dimensions.
     */
    public void setScalingEnabled(boolean scalingEnabled) {
        _scalingEnabled = scalingEnabled;
    }

    /**
     * Only recorded: the pager has no double-tap action of its own yet.
     */
    public void setDoubletapEnabled(boolean doubletapEnabled) {
        _doubletapEnabled = doubletapEnabled;
    }

    /**
     * While off, drags do not move the pages; positions set by code still apply.
     */
    public void setHorizontalNavigationEnabled(boolean horizontalNavigationEnabled) {
        _horizontalNavigationEnabled = horizontalNavigationEnabled;
    }

    /**
     * Sets the scrollable area: chunkCount pages of chunkWidth side by side, height high, all at
     * the given scale. The position is kept where it still lies inside the new area.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, int chunkCount,
                                                 int height, float scale) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _chunkCount = chunkCount;
        _contentHeight = height;
        _scale = scale;
        // Clamped before the relayout. In a 1000-wide view at scale 1, shrinking from ten pages to
        // three while at x 9000 moves straight to x 2000.
        clampSilently();
        requestLayout();
    }

    /**
     * The content scale becomes current relative to anchor, when scaling is on.
     */
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport,
                                 boolean onScaleEnd) {
        // A zero anchor is skipped so there is no division by zero. Anchor 2 and current 3 give
        // scale 1.5.
        if (_scalingEnabled && anchorScalingFactor != 0) {
            _scale = currentScalingFactor / anchorScalingFactor;
            clampSilently();
        }
    }

    /**
     * Moves to the position, already in scaled pixels. With notifyScrollListeners false the
     * listeners are not told about the move. An animated move tells them only of its final
     * position, so the pages passed on the way are not taken for the focus.
     */
    public void scrollToScaledPosition(int x, int y, boolean animate, boolean notifyScrollListeners) {
        // A running settle is completed first, with its own end report, before this move starts.
        finishAnimation();
        if (animate) {
            _programmaticMove = true;
            _notifyAtEnd = notifyScrollListeners;
            _moveStartX = getScrollX();
            _moveStartY = getScrollY();
            // Stays muted until onAnimationEnded turns notification back on.
            _notifyScrollListeners = false;
            // A target equal to the current position ends at once inside startSettle because
            // _programmaticMove is set. The caller still gets the end report it asked for.
            startSettle(x, y);
        } else {
            // The mute covers only this one jump, and notification is always back on afterwards.
            _notifyScrollListeners = notifyScrollListeners;
            scrollToClamped(x, y);
            _notifyScrollListeners = true;
        }
    }

    /**
     * Jumps to the end of a running settle animation.
     */
    public void finishAnimation() {
        // Nothing happens when idle, so a finished move is never reported twice.
        if (!_scroller.isFinished()) {
            removeCallbacks(_animationStep);
            _scroller.abortAnimation();
            // Jumps to the scroller's final position, which the clamp can still cut short.
            scrollToClamped(_scroller.getFinalX(), _scroller.getFinalY());
            onAnimationEnded();
        }
    }

    /**
     * @return the index of the page under the given edge of the visible area, within the pages
     */
    public int getChunkIndex(ViewportRegion region) {
        final int pageWidth = getPageWidth();
        // An empty or zero-width area gives page 0 instead of dividing by zero.
        if (pageWidth <= 0 || _chunkCount <= 0) {
            return 0;
        }
        final int x = getScrollX();
        int index;
        if (region == ViewportRegion.LEFT) {
            index = x / pageWidth;
        } else {
            // The last visible pixel is x plus width minus one, so a page boundary does not count
            // the next page. With page width 1000, x 1000 and view width 1000, both LEFT and RIGHT
            // give page 1.
            index = (x + getViewportWidth() - 1) / pageWidth;
        }
        return clampPage(index);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Touches are handled by the central gesture detector, so the framework's touch events are not
     * taken here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Silent clamps and animated code moves are muted here; onAnimationEnded reports those
        // instead.
        if (_notifyScrollListeners) {
            for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
                listener.onScrollChanged(this, l, t, oldl, oldt);
            }
        }
    }

    // Children carry the params their controllers set (FrameLayout or RelativeLayout params), so
    // they are placed from the margins alone.

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Other params fail this check, and ViewGroup then converts them through
        // generateLayoutParams when the child is added.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers, whatever the spec mode or the children's sizes.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final ViewGroup.LayoutParams lp = child.getLayoutParams();
                // Children are measured against this view's size, not the content area. A page
                // wider than the view gets its width only from a fixed lp.width.
                child.measure(childSpec(lp.width, width), childSpec(lp.height, height));
            }
        }
    }

    /**
     * A fixed size is exact. MATCH_PARENT takes the parent's size exactly. Any other negative
     * size, such as WRAP_CONTENT, may use up to the parent's size.
     */
    private static int childSpec(int size, int parentSize) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        } else if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.AT_MOST);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final ViewGroup.LayoutParams lp = child.getLayoutParams();
                // A child without margins sits at the origin.
                int childLeft = 0;
                int childTop = 0;
                if (lp instanceof MarginLayoutParams) {
                    childLeft = ((MarginLayoutParams) lp).leftMargin;
                    childTop = ((MarginLayoutParams) lp).topMargin;
                }
                // Children are placed in content coordinates. The scroll offset, not the layout,
                // brings each page into view.
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }

    // Internals

    private int getPageWidth() {
        // For example, chunk width 768 at scale 1.5 gives a page width of 1152.
        return Math.round(_chunkWidth * _scale);
    }

    private int getViewportWidth() {
        // Before the first layout the width is zero, so one unscaled chunk width is used; the
        // height below follows the same rule.
        return getWidth() > 0 ? getWidth() : _chunkWidth;
    }

    private int getViewportHeight() {
        return getHeight() > 0 ? getHeight() : _contentHeight;
    }

    private int clampPage(int page) {
        // Gives 0 when there are no pages, because max is applied last. With count 0, min(page,
        // -1) is -1, and max raises it to 0.
        return Math.max(0, Math.min(page, _chunkCount - 1));
    }

    /**
     * Brings the position back inside the area after the area changed. The caller moves on from
     * there itself, so the listeners are not told.
     */
    private void clampSilently() {
        final boolean notify = _notifyScrollListeners;
        _notifyScrollListeners = false;
        scrollToClamped(getScrollX(), getScrollY());
        _notifyScrollListeners = notify;
    }

    private void scrollToClamped(int x, int y) {
        int clampedX = x;
        int clampedY = y;
        if (_horizontalOverscrollType == OverscrollType.NONE) {
            // The last reachable x puts the final page's right edge at the view's right edge. Five
            // pages of 1000 at scale 1 in a 1000-wide view give maxX 4000, and content narrower
            // than the view gives 0.
            final int maxX = Math.max(0, Math.round(_chunkWidth * _chunkCount * _scale) - getViewportWidth());
            clampedX = Math.max(0, Math.min(x, maxX));
        }
        if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
            // The vertical limit follows the same rule, using the scaled content height against
            // the view height.
            final int maxY = Math.max(0, Math.round(_contentHeight * _scale) - getViewportHeight());
            clampedY = Math.max(0, Math.min(y, maxY));
        }
        // Skips scrollTo when nothing changes, so onScrollChanged is never called for an unchanged
        // position.
        if (clampedX != getScrollX() || clampedY != getScrollY()) {
            scrollTo(clampedX, clampedY);
        }
    }

    private void settleAt(int x) {
        startSettle(x, getScrollY());
    }

    private void startSettle(int x, int y) {
        final int dx = x - getScrollX();
        final int dy = y - getScrollY();
        // The direction comes from the settle itself, so a settle started without a drag still
        // reports which way it went.
        if (dx != 0) {
            _lastXDirection = dx > 0 ? Direction.RIGHT : Direction.LEFT;
        }
        if (dx == 0 && dy == 0) {
            // Already in place: a scroll has ended only if something moved before.
            if (_lastXDirection != Direction.NONE || _programmaticMove) {
                onAnimationEnded();
            }
            return;
        }
        // startScroll takes distances from the current position, not targets.
        _scroller.startScroll(getScrollX(), getScrollY(), dx, dy, SETTLE_DURATION_MS);
        // The first animation step runs on the next animation frame.
        postOnAnimation(_animationStep);
    }

    private void onAnimationEnded() {
        final boolean programmatic = _programmaticMove;
        final boolean notify = !programmatic || _notifyAtEnd;
        // All move state is reset before any listener runs, so a listener may start a new move
        // from inside its callback.
        _programmaticMove = false;
        _notifyAtEnd = false;
        _notifyScrollListeners = true;
        final Direction xDirection = _lastXDirection;
        _lastXDirection = Direction.NONE;
        if (notify) {
            final List<ScrollListener> listeners = new ArrayList<ScrollListener>(_scrollListeners);
            // A single change from the start position to the end stands for the muted per-frame
            // changes. It is skipped when the move went nowhere.
            if (programmatic && (getScrollX() != _moveStartX || getScrollY() != _moveStartY)) {
                for (ScrollListener listener : listeners) {
                    listener.onScrollChanged(this, getScrollX(), getScrollY(), _moveStartX, _moveStartY);
                }
            }
            for (ScrollListener listener : listeners) {
                // The vertical direction reported is always NONE.
                listener.onScrollEnd(xDirection, Direction.NONE);
            }
        }
    }
}
