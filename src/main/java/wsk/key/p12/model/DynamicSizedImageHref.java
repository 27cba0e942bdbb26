/*
 * Keeps an image's default href and its down-sampled variants keyed by size, both taken from a
 * LinkDescriptor; getHrefForSize picks the smallest variant that is large enough for a drawing
 * size.
 */
package wsk.key.p12.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import wsk.key.p12.model.vo.LinkDescriptor;

/**
 * An image link with its down-sampled variants (size to href). Stored with content rows.
 */
public class DynamicSizedImageHref implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _defaultHref;

	/** Ordered by size. */
	private final TreeMap<Integer, String> _downSamples = new TreeMap<Integer, String>();

	public DynamicSizedImageHref(LinkDescriptor link) {
		_defaultHref = link.href;
		// A link with no down-sample descriptor leaves the map empty, so getHrefForSize always
		// answers the default href.
		if (link.downSamplesDescriptor != null && link.downSamplesDescriptor.downSamples != null) {
			_downSamples.putAll(link.downSamplesDescriptor.downSamples);
		}
	}

	public String getDefaultHref() {
		return _defaultHref;
	}

	/**
	 * The smallest down-sample whose size covers the larger of the requested sides; the default
	 * href when none does.
	 */
	public String getHrefForSize(int width, int height) {
		// Example: variants 200, 400 and 800, and a request of 300 by 500, give needed 500 and the
		// 800 variant; 1000 by 10 finds none and answers the default.
		int needed = Math.max(width, height);
		Map.Entry<Integer, String> entry = _downSamples.ceilingEntry(needed);
		return entry != null ? entry.getValue() : _defaultHref;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DynamicSizedImageHref)) return false;
		DynamicSizedImageHref other = (DynamicSizedImageHref) o;
		return (_defaultHref == null ? other._defaultHref == null : _defaultHref.equals(other._defaultHref))
				&& _downSamples.equals(other._downSamples);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects hash alike.
		return 31 * (_defaultHref == null ? 0 : _defaultHref.hashCode()) + _downSamples.hashCode();
	}

	@Override
	public String toString() {
		return _defaultHref;
	}
}
