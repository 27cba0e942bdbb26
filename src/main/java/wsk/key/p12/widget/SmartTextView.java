package wsk.key.p12.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that limits its line count to the vertical space it is given, becomes {@link View#INVISIBLE}
 * if not even one line fits, and {@link View#GONE} when its text is empty.
 */
public class SmartTextView extends TextView {

    public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Float division, e.g. (100 + 4) / 26 gives 4 lines. Adding the extra spacing back lets
        // the last line fit without its trailing gap.
        float linesSpace = (heightSize + getLineSpacingExtra()) / getLineHeight();

        // Exactly one line changes neither the line limit nor the visibility.
        if (linesSpace > 1) {
            setMaxLines((int) linesSpace);
            if (getVisibility() == View.INVISIBLE) {
                setVisibility(View.VISIBLE);
            }
        } else if (linesSpace < 1) {
            setVisibility(View.INVISIBLE);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // A non-empty text also brings back a view that measuring made invisible.
        if (text == null || text.length() == 0) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        // This re-runs onMeasure so the line limit is recomputed for the new text.
        requestLayout();
    }
}
