/*
 * ImageView that tells the injected MemoryManager that lifecycle windows were invalidated whenever
 * it is clicked. By default its own onTouchEvent declines real touches, and a single tap seen by
 * the external gesture listener calls performClick. After setCustomGesturesEnabled(false),
 * standard ImageView touch handling produces the click instead. Dependencies are injected from the
 * application graph in the constructor, before any click can reach the listener.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.content.MemoryManager;

/**
 * A button-like ImageView that calls
 * {@link MemoryManager#onLifecycleWindowsInvalidated()}
 * of the injected MemoryManager when clicked.
 */
public class InvalidateLifecycleButton extends ImageView implements HasOnGestureListener {
    @Inject
    MemoryManager _memoryManager;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown claims the gesture, so the later single tap is delivered
            // here.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // performClick runs the click listener set in the constructor and reports whether a
            // listener handled the click.
            return performClick();
        }
    };

    private boolean _customGesturesEnabled = true;

    public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection has to happen before any click, because onClick uses _memoryManager directly.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        });
    }

    public void setCustomGesturesEnabled(boolean enabled) {
        _customGesturesEnabled = enabled;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While custom gestures are enabled, real touches are declined so that a tap is not
        // handled by both paths.
        if (_customGesturesEnabled) {
            return false;
        }

        return super.onTouchEvent(event);
    }
}
