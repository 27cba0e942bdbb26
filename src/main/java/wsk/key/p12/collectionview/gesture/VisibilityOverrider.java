package wsk.key.p12.collectionview.gesture;

/**
 * A view that counts as visible for gesture hit tests even when it is not VISIBLE.
 */
public interface VisibilityOverrider {
    /**
     * @return true if gestures should reach this view whatever its visibility
     */
    boolean actingVisible();
}
