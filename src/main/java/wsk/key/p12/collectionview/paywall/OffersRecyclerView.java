/*
 * A vertical RecyclerView of offers that can be switched to be driven by the app's own gesture
 * listener instead of framework touches. When switched on, dispatchTouchEvent refuses every touch,
 * and the listener returned by getOnGestureListener scrolls, flings and clicks rows. When switched
 * off, that listener declines everything and the view behaves as a plain list. The flag is read on
 * each event.
 */
package wsk.key.p12.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;

/**
 * The vertical list of offers inside the paywall. Inside the article pager (custom gestures
 * enabled) it takes no framework touches: the app's gesture detector drives it, scrolling it
 * vertically and turning taps into clicks on the offer under the finger. Otherwise it is a plain
 * RecyclerView.
 */
public class OffersRecyclerView extends RecyclerView implements HasOnGestureListener {

    private boolean _customGesturesEnabled = false;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event only when custom gestures are on lets the detector route the
            // rest of the gesture here.
            return _customGesturesEnabled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!_customGesturesEnabled) {
                return false;
            }
            // The detector's events are in screen coordinates.
            int[] location = new int[2];
            getLocationOnScreen(location);
            // Converts to view-local coordinates: a tap at raw (300, 900) on a list placed at
            // screen (100, 600) looks for the row at (200, 300). Taps on gaps or on disabled rows
            // return false.
            View child = findChildViewUnder(e.getRawX() - location[0], e.getRawY() - location[1]);
            return child != null && child.isEnabled() && child.performClick();
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            // Only mostly vertical scrolls the list can still follow are claimed, so horizontal
            // swipes keep paging between articles.
            if (!_customGesturesEnabled || scrollDelta.y == 0 || Math.abs(scrollDelta.y) < Math.abs(scrollDelta.x)
                    || !canScrollVertically(scrollDelta.y > 0 ? 1 : -1)) {
                return null;
            }
            // Example: delta (4, -12) passes, since y is nonzero and 12 is at least 4, provided
            // the list can still scroll in the -1 direction. Only the y part is set as both delta
            // and consumed.
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.set(0, scrollDelta.y);
            descriptor.consumed.set(0, scrollDelta.y);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            if (_customGesturesEnabled) {
                // Scrolls by the y part of the delta only; the scroll vector passed in is returned
                // unchanged.
                scrollBy(0, delta.y);
            }
            return scroll;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings that are more horizontal than vertical are left for the pager.
            if (!_customGesturesEnabled || Math.abs(velocityY) < Math.abs(velocityX)) {
                return false;
            }
            // A downward finger moves the content up, hence the sign change.
            return fling(0, -Math.round(velocityY));
        }
    };

    public OffersRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The gesture detector only picks clickable views as scroll targets.
        setClickable(true);
    }

    /**
     * Read by every gesture callback and by dispatchTouchEvent, so switching it changes behaviour
     * from the next event on.
     */
    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With custom gestures the rows must not also get the framework touch, or a tap would
        // click twice. The event then goes on to the activity and its gesture detector.
        if (_customGesturesEnabled) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }
}
