/*
 * Clips the image view's own drawing to the largest circle that fits its size, and can overlay a
 * translucent white fill and a white ring. onSizeChanged computes the center, radius and clip path
 * that onDraw uses, so nothing circular is drawn before the view has a size.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its image cut to a circle. When highlighted (for example after a
 * failed download) the circle is lightened and ringed.
 */
public class CircularImageView extends ImageView {

    private final Path _clipPath = new Path();
    private final Paint _highlightFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _highlightRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _ringWidth;
    private boolean _highlightEnabled = false;
    private float _centerX;
    private float _centerY;
    private float _radius;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 2 dp in pixels; at density 2 the ring is 4 px wide.
        _ringWidth = 2 * getResources().getDisplayMetrics().density;

        _highlightFillPaint.setStyle(Paint.Style.FILL);
        // White at alpha 96 of 255, drawn over the image inside the clip to lighten it.
        _highlightFillPaint.setColor(Color.argb(96, 255, 255, 255));

        _highlightRingPaint.setStyle(Paint.Style.STROKE);
        _highlightRingPaint.setStrokeWidth(_ringWidth);
        _highlightRingPaint.setColor(Color.WHITE);
    }

    public void setHightlightEnabled(boolean enabled) {
        if (_highlightEnabled != enabled) {
            _highlightEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _centerX = w / 2f;
        _centerY = h / 2f;
        // Example: a 100 by 80 view gets center (50, 40) and radius 40, so the circle touches the
        // top and bottom edges.
        _radius = Math.min(w, h) / 2f;
        _clipPath.reset();
        _clipPath.addCircle(_centerX, _centerY, _radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping the canvas also covers drawables that change while shown, such as cross-fades.
        int saveCount = canvas.save();
        canvas.clipPath(_clipPath);
        super.onDraw(canvas);
        if (_highlightEnabled) {
            canvas.drawCircle(_centerX, _centerY, _radius, _highlightFillPaint);
        }
        canvas.restoreToCount(saveCount);

        if (_highlightEnabled) {
            // Drawn after the clip is restored, and inset by half the ring width, so the whole
            // stroke stays inside the circle: radius 40 and a 4 px ring give a stroke from 36 to
            // 40.
            canvas.drawCircle(_centerX, _centerY, _radius - _ringWidth / 2, _highlightRingPaint);
        }
    }
}
