/*
 * Identifies a manifest file by its href, digest and size. Equality and hashing use all three
 * fields, while ordering uses href alone.
 */
package wsk.key.p12.model.vo;

import java.io.Serializable;

/**
 * One file named by a manifest. Ordered by href so that downloads follow a stable order.
 */
public class Resource implements Serializable, Comparable<Resource> {
	private static final long serialVersionUID = 1L;

	public String href;
	/** Base64 of the raw md5 digest. */
	public String md5;
	/** Size in bytes. */
	public long length;

	@Override
	public int compareTo(Resource other) {
		// Null hrefs sort first, and two nulls compare as 0. Ordering ignores md5 and length, so
		// two unequal resources with the same href compare as 0, and a sorted set keeps only one
		// of them.
		if (href == null) {
			return other.href == null ? 0 : -1;
		}
		return other.href == null ? 1 : href.compareTo(other.href);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Resource)) return false;
		Resource r = (Resource) o;
		return length == r.length
				&& (href == null ? r.href == null : href.equals(r.href))
				&& (md5 == null ? r.md5 == null : md5.equals(r.md5));
	}

	@Override
	public int hashCode() {
		int h = href == null ? 0 : href.hashCode();
		h = 31 * h + (md5 == null ? 0 : md5.hashCode());
		// Folds the 64-bit length into an int the same way Long.hashCode does. For example, a
		// length of 5 adds 5.
		return 31 * h + (int) (length ^ (length >>> 32));
	}

	@Override
	public String toString() {
		// Returns null when href is unset.
		return href;
	}
}
