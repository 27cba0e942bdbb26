/*
 * A plain HashMap subclass with no added behaviour; it only fixes the serialVersionUID for
 * serialization.
 */
package wsk.key.p12.signal.collection;

import java.util.HashMap;

/**
 * A HashMap that its owners hand out as the map of current entries.
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public SignalingHashMap() {
		super();
	}
}
