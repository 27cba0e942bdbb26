/*
 * Holds the version parts as an int array and orders versions part by part, reading a missing part
 * as 0. equals and hashCode follow that ordering, so equal versions also hash alike.
 */
package wsk.key.p12.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version number such as "2015.8.0". Parts that one version lacks count as 0, so 2015.0
 * equals 2015.0.0.
 */
public final class Version implements Comparable<Version> {

	private final int[] _parts;

	public Version(int major, int minor) {
		_parts = new int[] { major, minor };
	}

	public Version(int major, int minor, int patch) {
		_parts = new int[] { major, minor, patch };
	}

	private Version(int[] parts) {
		_parts = parts;
	}

	/**
	 * @param version dot-separated non-negative integers, e.g. "2015.8.0"
	 * @throws NumberFormatException if a part is not an integer
	 */
	public static Version fromString(String version) {
		// Examples: "2015.8" gives [2015, 8], and the trailing dot in "1.2." is dropped by split.
		// An empty part, as in "1..2", or an empty string makes parseInt throw.
		String[] tokens = version.trim().split("\\.");
		List<Integer> parts = new ArrayList<Integer>();
		for (String token : tokens) {
			parts.add(Integer.parseInt(token.trim()));
		}
		int[] values = new int[parts.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = parts.get(i);
		}
		return new Version(values);
	}

	private int part(int index) {
		return index < _parts.length ? _parts[index] : 0;
	}

	@Override
	public int compareTo(Version other) {
		int length = Math.max(_parts.length, other._parts.length);
		for (int i = 0; i < length; i++) {
			int a = part(i);
			int b = other.part(i);
			if (a != b) {
				// Trace: 2015.0 against 2015.0.1 checks three places; the third compares 0 with 1
				// and returns -1.
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		// Trailing zero parts are left out, so equal versions hash alike.
		int last = _parts.length - 1;
		// For example, 2015.0 and 2015.0.0 both hash only [2015], giving 31 + 2015 = 2046.
		while (last >= 0 && _parts[last] == 0) {
			last--;
		}
		int hash = 1;
		for (int i = 0; i <= last; i++) {
			hash = 31 * hash + _parts[i];
		}
		return hash;
	}
}
