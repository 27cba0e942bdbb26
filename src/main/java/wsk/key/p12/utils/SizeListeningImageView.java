/*
 * Passes each size change from layout to one optional listener, after the ImageView has handled
 * it; only the new width and height are passed on.
 */
package wsk.key.p12.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells a listener when its size changes.
 */
public class SizeListeningImageView extends ImageView {

	public interface OnSizeChangedListener {
		void onSizeChanged(int width, int height);
	}

	private OnSizeChangedListener _onSizeChangedListener = null;

	public SizeListeningImageView(Context context) {
		super(context);
	}

	public SizeListeningImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeListeningImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Replaces any earlier listener; null stops the callbacks.
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		_onSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The view calls this during layout, including the first layout from 0×0, so a listener
		// set before then hears the first size.
		if (_onSizeChangedListener != null) {
			_onSizeChangedListener.onSizeChanged(w, h);
		}
	}
}
