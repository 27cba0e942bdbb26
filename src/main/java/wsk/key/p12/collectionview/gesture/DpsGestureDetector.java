/*
 * Each touch event is fed to a pinch-scale detector first. While a scale runs with exactly two
 * pointers the event is consumed there and skips the base GestureDetector. The class also tracks
 * whether a pointer is down and keeps a scaling flag that ACTION_DOWN clears and a delayed task
 * clears 100 ms after ACTION_UP.
 */
package wsk.key.p12.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gesture detector that also tracks pinch-zoom scaling.
 */
@Singleton
public class DpsGestureDetector extends GestureDetector {

    private boolean _dpsHandlingPointer = false; 
    private boolean _isScaling = false;

    private DpsGestureListener _gestureListener;
    private DpsScaleGestureDetector _scaleGestureDetector;

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        // With long press off, holding a finger still never fires onLongPress.
        this.setIsLongpressEnabled(false);
        _gestureListener = listener;
        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        _scaleGestureDetector.onTouchEvent(ev);

        // Both conditions are required, so with a third finger down events go to the base detector
        // even mid-scale.
        if (_scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2) {
            _isScaling = true;
            result = true;
        } else {
            result |= super.onTouchEvent(ev);
        }

        final int action = ev.getActionMasked();
        final Handler handler = new Handler(Looper.getMainLooper());

        // ACTION_DOWN starts a new gesture, so both flags are reset here.
        if (action == MotionEvent.ACTION_DOWN) {
            _dpsHandlingPointer = true;
            _isScaling = false;
            handler.removeCallbacks(_resetIsScaling);
        } else if (action == MotionEvent.ACTION_UP) {
            // onUp is the listener's own hook; its result is ORed with any earlier handling.
            result |= _gestureListener.onUp(ev);
            _dpsHandlingPointer = false;
            // the scaling flag is cleared only after a short delay
            handler.postDelayed(_resetIsScaling, 100);
        } else if (action == MotionEvent.ACTION_CANCEL){
            // Cancel clears only the pointer flag; _isScaling keeps its value and no reset is
            // scheduled.
            _dpsHandlingPointer = false;
        }

        return result;
    }
    
    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean newValue) {
        _dpsHandlingPointer = newValue;
    }

    /**
     * Can stay true for about 100 ms after the last finger lifts from a pinch.
     */
    public boolean isScaling() {
        return _isScaling;
    }
}
