/*
 * Carries a snapshot of a scrolled collection: three indexes, the focused entity's name, and, in
 * memory only, the chunk and the viewable-element list that the indexes were taken from. A
 * position rebuilt from storage or made from a name alone has a null chunk and list, so
 * getViewablePosition answers -1 for it. equals compares the indexes, the name and the chunk by
 * reference, while hashCode leaves the chunk out; equal positions still hash alike.
 */
package wsk.key.p12.model;

import java.util.List;

import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

/**
 * Where a collection is scrolled to: the viewable element indexes in view (left, right, focused)
 * and the name of the focused entity. The chunk and the viewable elements are only kept in
 * memory; a stored position is found again by the entity name.
 */
public class CollectionScrollPosition extends ScrollPosition {
	private static final long serialVersionUID = 1L;

	private final int _leftIndex;
	private final int _rightIndex;
	private final int _focusIndex;
	private final String _focusEntityName;
	/**
	 * Transient and final, so a deserialized position always has null here and in
	 * _viewableElements.
	 */
	private final transient ISignalingPagedChunk _chunk;
	private final transient List<CollectionElement> _viewableElements;

	/**
	 * A position known only by the entity to focus; the indexes are resolved later from the name.
	 * Until then they are 0, a valid index: readers such as the drawer's selection index the
	 * viewable elements with it.
	 */
	public CollectionScrollPosition(String focusEntityName) {
		this(0, 0, 0, focusEntityName, null, null);
	}

	public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName,
	                                ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {
		_leftIndex = leftIndex;
		_rightIndex = rightIndex;
		_focusIndex = focusIndex;
		_focusEntityName = focusEntityName;
		_chunk = chunk;
		_viewableElements = viewableElements;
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

	public String getFocusEntityName() {
		return _focusEntityName;
	}

	/** The chunk the indexes refer to; null for a stored or name-only position. */
	public ISignalingPagedChunk getChunk() {
		return _chunk;
	}

	/** The viewable elements the indexes refer to; null for a stored or name-only position. */
	public List<CollectionElement> getViewableElements() {
		return _viewableElements;
	}

	/**
	 * The index among the viewable elements of the element whose content has the given name, or
	 * -1.
	 */
	public int getViewablePosition(String name) {
		// Answers -1 for a null name and for any position without a list.
		if (name == null || _viewableElements == null) {
			return -1;
		}
		for (int i = 0; i < _viewableElements.size(); i++) {
			CollectionElement element = _viewableElements.get(i);
			// Null elements and elements without content are skipped rather than throwing; with
			// duplicate names the first match wins.
			ContentElement<?> content = element == null ? null : element.getContentElement();
			if (content != null && name.equals(content.getName())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof CollectionScrollPosition)) return false;
		CollectionScrollPosition o = (CollectionScrollPosition) other;
		// The chunk is compared by reference, so the same indexes over two chunk instances are not
		// equal; the viewable list is not compared.
		return equalsIntervalIndexWindow(o)
				&& (_focusEntityName == null ? o._focusEntityName == null : _focusEntityName.equals(o._focusEntityName))
				&& _chunk == o._chunk;
	}

	@Override
	public int hashCode() {
		// Example: left 1, right 2, focus 3 and no name gives 1, then 33, then 1026, and the
		// result 31806.
		int h = _leftIndex;
		h = 31 * h + _rightIndex;
		h = 31 * h + _focusIndex;
		return 31 * h + (_focusEntityName == null ? 0 : _focusEntityName.hashCode());
	}

	/**
	 * True when the same indexes are in view and focused.
	 */
	@Override
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		// A position of any other type never matches.
		if (!(other instanceof CollectionScrollPosition)) return false;
		CollectionScrollPosition o = (CollectionScrollPosition) other;
		// Unlike equals, this ignores the name and the chunk.
		return _leftIndex == o._leftIndex && _rightIndex == o._rightIndex && _focusIndex == o._focusIndex;
	}

	@Override
	public String toString() {
		return "CollectionScrollPosition[left=" + _leftIndex + ", right=" + _rightIndex + ", focus=" + _focusIndex
				+ ", name=" + _focusEntityName + "]";
	}
}
