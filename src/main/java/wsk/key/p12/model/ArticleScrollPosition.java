/*
 * Holds a fixed tile window and pixel offset, or a pixel offset and zoom, plus a mutable option
 * that tells the view how to apply the position. equals compares every field, hashCode leaves the
 * option out, and equalsIntervalIndexWindow compares only the tile indexes.
 */
package wsk.key.p12.model;

/**
 * Where an article is scrolled to: the tiles in view (left, right, focused) and the pixel offset,
 * or for HTML articles the offset and the zoom. Stored with the collection element.
 */
public class ArticleScrollPosition extends ScrollPosition {
	private static final long serialVersionUID = 1L;

	/** How the view should apply the position. */
	public enum ScrollPositionOptions {
		NONE, FORCE_RECALCULATE_PIXELOFFSET, FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
	}

	private final int _pixelOffset;
	private final int _leftIndex;
	private final int _rightIndex;
	private final int _focusIndex;
	/** NaN when no zoom was recorded. */
	private final float _scaleFactor;
	/**
	 * Not final and not set by either constructor; it is set after creation and compared in
	 * equals.
	 */
	private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

	public ArticleScrollPosition(int pixelOffset, int leftIndex, int rightIndex, int focusIndex) {
		_pixelOffset = pixelOffset;
		_leftIndex = leftIndex;
		_rightIndex = rightIndex;
		_focusIndex = focusIndex;
		_scaleFactor = Float.NaN;
	}

	/**
	 * HTML form: all tile indexes are 0, so any two positions built this way match in
	 * equalsIntervalIndexWindow.
	 */
	public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
		_pixelOffset = pixelOffset;
		_leftIndex = 0;
		_rightIndex = 0;
		_focusIndex = 0;
		_scaleFactor = scaleFactor;
	}

	public int getPixelOffset() {
		return _pixelOffset;
	}

	public float getScaleFactor() {
		return _scaleFactor;
	}

	public int getLeftIndex() {
		return _leftIndex;
	}

	public int getRightIndex() {
		return _rightIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public ScrollPositionOptions getOptions() {
		return _options;
	}

	public void setOptions(ScrollPositionOptions options) {
		_options = options;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof ArticleScrollPosition)) return false;
		ArticleScrollPosition o = (ArticleScrollPosition) other;
		// Float.compare treats NaN as equal to NaN, so two tile-based positions, whose scale is
		// NaN, can be equal; == on floats would never allow that.
		return _pixelOffset == o._pixelOffset
				&& _leftIndex == o._leftIndex && _rightIndex == o._rightIndex && _focusIndex == o._focusIndex
				&& Float.compare(_scaleFactor, o._scaleFactor) == 0
				&& _options == o._options;
	}

	@Override
	public int hashCode() {
		// The options are left out, so positions that differ only in options share a hash, which
		// stays consistent with equals.
		int h = _pixelOffset;
		h = 31 * h + _leftIndex;
		h = 31 * h + _rightIndex;
		h = 31 * h + _focusIndex;
		return 31 * h + Float.floatToIntBits(_scaleFactor);
	}

	/**
	 * True when the same tiles are in view and focused, whatever the offset.
	 */
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		if (!(other instanceof ArticleScrollPosition)) return false;
		ArticleScrollPosition o = (ArticleScrollPosition) other;
		// Offset, scale and options are ignored: two positions with indexes 2, 3, 3 and offsets 0
		// and 500 match.
		return _leftIndex == o._leftIndex && _rightIndex == o._rightIndex && _focusIndex == o._focusIndex;
	}

	@Override
	public String toString() {
		return "ArticleScrollPosition[offset=" + _pixelOffset + ", left=" + _leftIndex + ", right=" + _rightIndex
				+ ", focus=" + _focusIndex + ", scale=" + _scaleFactor + ", options=" + _options + "]";
	}
}
