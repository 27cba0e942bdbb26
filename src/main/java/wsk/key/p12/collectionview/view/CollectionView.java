/*
 * A FrameLayout that passes every size change to a single optional listener after the framework
 * has handled it.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of a collection fragment. It holds the collection's scroll view, splash screen and
 * progress bar, and reports its size changes to one listener.
 */
public class CollectionView extends FrameLayout {

    /**
     * Told about every change of the view's size.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Holds one listener at a time: setting another replaces it, and null stops the calls. The
        // listener runs after super, so the view's new size is already recorded.
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
