/*
 * Defines the views' side of the negotiation that DpsGestureListener runs, with its value types:
 * Vector2D for whole-pixel steps, ScrollDescriptor for a claim, and SimpleOnGestureListener for
 * answers that leave a view out of every gesture. Vector2D is mutable; the dispatcher hands
 * canScroll and doScroll fresh copies of the step, while the claim passed through allowScroll is
 * one object that each target may return as is or replace.
 */
package wsk.key.p12.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture callbacks that a view receives from the central {@link DpsGestureListener} when it
 * implements {@link HasOnGestureListener}.
 *
 * Protocol, per gesture (ACTION_DOWN to ACTION_UP):
 * <ul>
 * <li>onDown: every target under the touch gets it. Only targets that return true receive the
 * rest of the gesture.</li>
 * <li>Scrolling: deltas are in the sense of {@link GestureDetector.OnGestureListener#onScroll}
 * (previous position minus current position, in whole pixels). For each scroll step the
 * targets are asked {@link #canScroll} deepest first; the first one that does not return null
 * owns the scroll, and stays the owner while its canScroll keeps answering non-null. The part of
 * the delta it claims ({@link ScrollDescriptor#consumed}) is passed through {@link #allowScroll}
 * of every other target, and the result is handed to the owner's {@link #doScroll}.
 * Only clickable views take part in scrolling.</li>
 * <li>Taps, flings and presses go down the target chain (deepest first) until one returns
 * true.</li>
 * <li>{@link #onUp} goes to every target.</li>
 * </ul>
 */
public interface OnGestureListener extends GestureDetector.OnGestureListener {

    /**
     * Called when the last pointer goes up.
     */
    boolean onUp(MotionEvent e);

    /**
     * Asks whether this target takes the given scroll step.
     *
     * @param scrollDelta the step, previous minus current position
     * @return a descriptor of the part claimed, or null to decline
     */
    ScrollDescriptor canScroll(Vector2D scrollDelta);

    /**
     * Lets a target that does not own the scroll limit it.
     *
     * @return the delta this target allows, at most scrollDelta
     */
    Vector2D allowScroll(Vector2D scrollDelta);

    /**
     * Performs the scroll on the owner.
     *
     * @param delta      the step that was passed to {@link #canScroll}
     * @param scroll     the claimed part after the other targets' {@link #allowScroll}
     * @param descriptor what {@link #canScroll} returned for this step
     * @return the part that was actually scrolled
     */
    Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor);

    /**
     * A pair of whole-pixel values.
     */
    public static class Vector2D {
        /**
         * Public and mutable, so code holding a vector can change it in place.
         */
        public int x;
        public int y;

        public Vector2D(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Copies the values; the dispatcher uses it to give each listener its own vector.
         */
        public Vector2D(Vector2D other) {
            this(other.x, other.y);
        }

        public void set(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Vector2D)) {
                return false;
            }
            Vector2D other = (Vector2D) o;
            return x == other.x && y == other.y;
        }

        /**
         * Equal vectors always hash alike, but different ones can collide: (1, 0) and (0, 31) both
         * give 31.
         */
        @Override
        public int hashCode() {
            return 31 * x + y;
        }

        /**
         * For example "[3, -4]".
         */
        @Override
        public String toString() {
            return "[" + x + ", " + y + "]";
        }
    }

    /**
     * The answer of {@link #canScroll}: the step that was offered and the part of it claimed.
     */
    public static class ScrollDescriptor {
        /**
         * The references are final but the vectors are not, so canScroll fills them in place; a
         * descriptor left at (0, 0) still makes its target the owner, since only null declines.
         */
        public final Vector2D delta = new Vector2D(0, 0);
        public final Vector2D consumed = new Vector2D(0, 0);
    }

    /**
     * Does nothing and declines everything; subclasses override what they need.
     */
    public static class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {

        /**
         * A subclass must override this to return true, or it never becomes a target and gets none
         * of the other callbacks.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return false;
        }

        /**
         * Never takes a scroll.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            return null;
        }

        /**
         * Returns the same instance, imposing no limit.
         */
        @Override
        public Vector2D allowScroll(Vector2D scrollDelta) {
            return scrollDelta;
        }

        /**
         * Reports the whole claim as scrolled without moving anything.
         */
        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            return scroll;
        }

        /**
         * These tap defaults matter only where this object is returned by HasOnDoubleTapListener
         * or set as the external listener, the two places DpsGestureListener looks for tap
         * listeners.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    }
}
