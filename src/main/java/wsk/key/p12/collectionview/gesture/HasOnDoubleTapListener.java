package wsk.key.p12.collectionview.gesture;

import android.view.GestureDetector;

/**
 * A view that receives confirmed single taps and double taps from {@link DpsGestureListener}.
 */
public interface HasOnDoubleTapListener {
    /**
     * @return the listener for taps on this view, or null for none
     */
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
