package wsk.key.p12.collectionview.gesture;

/**
 * A view that takes part in the central gesture handling of {@link DpsGestureListener}.
 */
public interface HasOnGestureListener {
    /**
     * @return the listener for gestures on this view, or null for none
     */
    OnGestureListener getOnGestureListener();
}
