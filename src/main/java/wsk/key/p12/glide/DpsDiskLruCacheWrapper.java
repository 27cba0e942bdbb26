/*
 * Holds one process-wide Glide disk cache in a static field. Glide creates it through the
 * two-argument get, and pinning reads the same instance back through the no-argument get.
 */
package wsk.key.p12.glide;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Glide's disk cache, kept reachable so that pinning can copy images Glide already fetched.
 */
public class DpsDiskLruCacheWrapper extends DiskLruCacheWrapper {

	private static DpsDiskLruCacheWrapper _wrapper = null;

	protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
		super(directory, maxSize);
	}

	/**
	 * Creates the cache in the directory on the first call; later calls return the same cache.
	 */
	public static synchronized DiskCache get(File directory, int maxSize) {
		// The first call fixes the directory and maximum size; later arguments are ignored.
		if (_wrapper == null) {
			_wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
		}
		return _wrapper;
	}

	/**
	 * @return the cache, or null until Glide has built it
	 */
	public static synchronized DpsDiskLruCacheWrapper get() {
		return _wrapper;
	}
}
