/*
 * Draws a faint full rim and, on top of it, a white arc that either spins continuously or shows a
 * fraction of a turn. The first setProgress or setImmediateProgress switches it to determinate
 * mode for good, and later setProgress calls animate from the drawn value to the new one.
 * onSizeChanged fixes the square drawing bounds. onDraw both draws and reports the drawn progress
 * to the callback.
 */
package wsk.key.p12.collectionview.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * A round progress indicator. It spins while no progress is known, and from the first progress
 * value on draws an arc from 0 to the progress (0..1).
 */
public class ProgressWheel extends View {

    /**
     * Told about the progress that is drawn.
     */
    public interface ProgressCallback {
        /**
         * Called for every drawn change of the determinate progress.
         *
         * @param percentage the drawn progress, 0..1
         */
        void onProgressUpdate(float percentage);

        /**
         * Called once, when the wheel switches from spinning to showing progress.
         */
        void onStartedDrawingDeterminateProgress();
    }

    /**
     * Each progress change animates over a quarter second with deceleration.
     */
    private static final long PROGRESS_ANIMATION_MS = 250;
    /**
     * 0.36 degrees per millisecond is one full turn every 1000 ms.
     */
    private static final float SPIN_DEGREES_PER_MS = 0.36f;
    private static final float SPIN_ARC_DEGREES = 90f;

    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();
    private final float _barWidth;

    private ProgressCallback _callback = null;
    private boolean _determinate = false;
    private boolean _startedDrawingReported = false;
    private float _progress = 0f;
    private ValueAnimator _progressAnimator = null;
    private long _spinStartTime = -1;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        _barWidth = 3 * getResources().getDisplayMetrics().density;

        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(_barWidth);
        _rimPaint.setColor(Color.argb(64, 255, 255, 255));

        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(_barWidth);
        _barPaint.setStrokeCap(Paint.Cap.ROUND);
        _barPaint.setColor(Color.WHITE);
    }

    public void setCallback(ProgressCallback callback) {
        _callback = callback;
    }

    /**
     * @return true once a progress value has been set
     */
    public boolean isDeterminate() {
        return _determinate;
    }

    /**
     * Moves the arc to the new progress with a short animation.
     */
    public void setProgress(float progress) {
        final float target = clamp(progress);
        // The first value is shown at once, because there is no earlier drawn progress to animate
        // from.
        if (!_determinate) {
            setImmediateProgress(target);
            return;
        }
        cancelProgressAnimation();
        // Starts from the currently drawn _progress, so a change during a running animation
        // continues from where the arc is, not from the old target.
        _progressAnimator = ValueAnimator.ofFloat(_progress, target);
        _progressAnimator.setDuration(PROGRESS_ANIMATION_MS);
        _progressAnimator.setInterpolator(new DecelerateInterpolator());
        _progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        _progressAnimator.start();
    }

    /**
     * Shows the new progress at once.
     */
    public void setImmediateProgress(float progress) {
        cancelProgressAnimation();
        // Never set back to false, so a wheel that has shown progress never spins again.
        _determinate = true;
        _progress = clamp(progress);
        invalidate();
    }

    private void cancelProgressAnimation() {
        if (_progressAnimator != null) {
            _progressAnimator.cancel();
            _progressAnimator = null;
        }
    }

    private static float clamp(float value) {
        // Example: -0.2 becomes 0 and 1.5 becomes 1.
        return Math.max(0f, Math.min(1f, value));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer invalidates a detached view.
        cancelProgressAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: 100 by 60 with no padding and a 6 px bar gives size 60, left 23 and top 3. The
        // arc box is then 23..77 by 3..57, and the stroke, centered on that box, stays inside the
        // view.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2 + _barWidth / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2 + _barWidth / 2;
        _bounds.set(left, top, left + size - _barWidth, top + size - _barWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(_bounds, 0, 360, false, _rimPaint);

        if (_determinate) {
            // Reported on the first determinate draw, not in setProgress, so it fires once the
            // switch is actually drawn; the flag is never reset.
            if (!_startedDrawingReported) {
                _startedDrawingReported = true;
                if (_callback != null) {
                    _callback.onStartedDrawingDeterminateProgress();
                }
            }
            // Starts at the top (-90 degrees) and sweeps clockwise; progress 0.25 draws a quarter
            // turn ending at the right side.
            canvas.drawArc(_bounds, -90, 360 * _progress, false, _barPaint);
            if (_callback != null) {
                // Called on every determinate draw, including redraws with an unchanged value.
                _callback.onProgressUpdate(_progress);
            }
        } else {
            long now = SystemClock.uptimeMillis();
            // The spin clock starts at the first spinning draw.
            if (_spinStartTime < 0) {
                _spinStartTime = now;
            }
            // Example: 2500 ms after the first draw, 900 degrees modulo 360 is 180, so after the
            // -90 offset the 90 degree arc starts at 90 degrees, the bottom of the wheel.
            float start = ((now - _spinStartTime) * SPIN_DEGREES_PER_MS) % 360f;
            canvas.drawArc(_bounds, start - 90, SPIN_ARC_DEGREES, false, _barPaint);
            // Keeps spinning while shown.
            if (getVisibility() == VISIBLE) {
                // Each spinning frame posts the next one, so no timer is needed; the loop stops
                // once a draw finds the view not VISIBLE.
                postInvalidateOnAnimation();
            }
        }
    }
}
