/*
 * Wires Android's pinch detection to the shared DpsGestureListener, which passes each pinch to the
 * first target that accepts it.
 */
package wsk.key.p12.collectionview.gesture;

import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector that reports to the central {@link DpsGestureListener}.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
        // A double tap followed by a drag is left to the double-tap handling, not taken as a scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setQuickScaleEnabled exists from API 19, so older versions skip the call.
            setQuickScaleEnabled(false);
        }
    }
}
