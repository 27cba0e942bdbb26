/*
 * Drives a SwipeRefreshLayout from an external gesture pipeline rather than from raw touches. Its
 * own touch and intercept handlers return false, and the gesture listener it exposes turns onDown,
 * doScroll and onUp callbacks into synthesized MotionEvents that it feeds to the superclass
 * intercept and touch logic. The listener locks each gesture to the axis that dominates first, and
 * offers to consume only vertical ones. It tracks a synthetic pointer position so moves can be
 * replayed relative to it. When the superclass starts intercepting, or the applied delta stops
 * matching the offered one, the OnDpsRefreshListener is told to show or hide its refresh UI.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;

public class DpsSwipeRefreshView extends SwipeRefreshLayout implements HasOnGestureListener {
    private OnDpsRefreshListener _listener;
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        // Axis lock flags: onDown clears both, and the first canScroll of a gesture sets exactly
        // one of them.
        private boolean inScrollVerticalState = false;
        private boolean inScrollHorizontalState = false;
        private long _downTime = 0L;
        // Position of the last synthesized event, rounded to whole pixels; move events are built
        // by subtracting each scroll delta from it.
        private Vector2D _latestPosition = new Vector2D(0, 0);
        // Once true, synthesized events go to the superclass onTouchEvent instead of
        // onInterceptTouchEvent.
        private boolean _isIntercepted = false;
        private Vector2D _suggestedDelta = null;
        // True when the superclass has no open gesture, so the next matching doScroll must open
        // one with ACTION_DOWN first.
        private boolean _upSent = true;

        @Override
        public boolean onDown(MotionEvent e) {
            inScrollHorizontalState = inScrollVerticalState = false;
            _upSent = false;
            _downTime = e.getDownTime();
            // The event time is now, but the down time is the real gesture's, so every synthesized
            // event of this gesture shares that down time.
            processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0));
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            // Sends at most one ACTION_UP per open synthetic gesture; if doScroll already closed
            // the gesture on interception, no second up is sent.
            if (!_upSent) {
                _upSent = true;
                processMotionEvent(MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, ev.getX(), ev.getY(), 0));
            }

            // _listener must have been set through setOnRefreshListener with an
            // OnDpsRefreshListener before gestures arrive, because it is used here without a
            // check.
            if (!isRefreshing()) {
                // Dragging has ended without a refresh being started, hide the refresh UI
                _listener.refreshUiHidden();
            }

            // Reset tracking fields
            _downTime = 0L;
            _latestPosition.set(0, 0);
            _isIntercepted = false;
            return true;
        }

        // Example: a first delta of (12, 5) locks horizontal, and the method returns null for the
        // rest of the gesture, declining it. A first delta of (3, -9) locks vertical, and every
        // later delta is offered fully consumed whatever its direction. A tie such as (4, 4) locks
        // vertical.
        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            // Determine initial drag direction and allow it for duration of the gesture
            if (!inScrollHorizontalState && !inScrollVerticalState) {
                // If neither direction has been locked yet, decide based on drag ratio
                if (Math.abs(scrollDelta.x) > Math.abs(scrollDelta.y)) {
                    // Dragging horizontally
                    inScrollHorizontalState = true;
                } else {
                    inScrollVerticalState = true;
                }
            }

            ScrollDescriptor sd = null;
            if (!inScrollHorizontalState) {
                sd = new ScrollDescriptor();
                sd.delta.x = scrollDelta.x;
                sd.delta.y = scrollDelta.y;
                sd.consumed.x = scrollDelta.x;
                sd.consumed.y = scrollDelta.y;
                // A copy is kept so doScroll can tell whether the scroll it is asked to apply was
                // altered by another handler.
                _suggestedDelta = new Vector2D(sd.delta);
            }

            return sd;
        }

        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            return scrollDelta;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            // If our delta differs from the suggested one,
            // send an up event to SwipeRefreshLayout
            boolean isBeingIntercepted = !_suggestedDelta.equals(delta);

            long time = SystemClock.uptimeMillis();
            // Subtracting moves the synthetic pointer against the scroll delta; for example, a
            // latest y of 40 and a delta y of -15 give a move to y 55.
            float x = _latestPosition.x - delta.x;
            float y = _latestPosition.y - delta.y;
            // Closes the superclass gesture with ACTION_UP at the would-be position. Setting
            // _upSent makes the next matching scroll reopen the gesture with ACTION_DOWN at the
            // latest position.
            if (isBeingIntercepted) {
                processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_UP, x, y, 0));
                _listener.refreshUiHidden();

                // A new down event is sent before the next move
                _upSent = true;

                // Reset tracking fields
                _isIntercepted = false;

            } else {
                if (_upSent) {
                    _upSent = false;
                    processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_DOWN, _latestPosition.x, _latestPosition.y, 0));
                }
                processMotionEvent(MotionEvent.obtain(_downTime, time, MotionEvent.ACTION_MOVE, x, y, 0));
            }

            // Returns scroll unchanged, so this view only observes the scroll and never alters its
            // result.
            return scroll;
        }

        private void processMotionEvent(MotionEvent e) {
            _latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));
            if (_isIntercepted) {
                DpsSwipeRefreshView.super.onTouchEvent(e);
            } else if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
                _isIntercepted = true;
                _listener.refreshUiShown();
            }
        }
    };

    public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ensure we are clickable, otherwise we don't receive scrolling events
        setClickable(true);
    }

    /**
     * Returning false makes the superclass treat the content as already at its top, so any
     * downward pull may start a refresh.
     */
    @Override
    public boolean canChildScrollUp() {
        return false;
    }

    /**
     * Both this and onTouchEvent return false, so real touches are ignored and the layout sees
     * only the events the gesture listener synthesizes.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        // Only an OnDpsRefreshListener is kept in _listener. Another listener type still receives
        // refreshes through the superclass but leaves _listener unchanged.
        if (listener instanceof OnDpsRefreshListener) {
            _listener = (OnDpsRefreshListener) listener;
        }
    }

    public interface OnDpsRefreshListener extends OnRefreshListener {
        /**
         * Called whenever a DragScrollIndicator should be made visible
         */
        void refreshUiShown();

        /**
         * Called whenever a DragScrollIndicator should made hidden
         */
        void refreshUiHidden();
    }
}
