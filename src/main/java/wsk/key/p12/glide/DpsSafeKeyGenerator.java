/*
 * Computes the disk-cache file name for a Glide key. The key writes its bytes into a SHA-256
 * digest, which is turned into hex. Results are cached in a bounded LRU map guarded by its own
 * monitor, so concurrent callers share one cache.
 */
package wsk.key.p12.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Turns a cache key into a file-safe name the way Glide's disk cache does (lower-case hex SHA-256
 * of the key's disk-cache bytes), so files pinned under these names and Glide's cache entries
 * share names. Recent results are memoised.
 */
@Singleton
public class DpsSafeKeyGenerator {

	/**
	 * Holds up to 1000 keys; older ones are evicted and recomputed on their next use.
	 */
	private final LruCache<Key, String> _safeKeys = new LruCache<Key, String>(1000);

	@Inject
	public DpsSafeKeyGenerator() {
	}

	public String getSafeKey(Key key) {
		String safeKey;
		// The lock is held only for the lookup, so two threads missing on the same key may both
		// hash it. They store the same value.
		synchronized (_safeKeys) {
			safeKey = _safeKeys.get(key);
		}
		if (safeKey == null) {
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
				key.updateDiskCacheKey(messageDigest);
				safeKey = Util.sha256BytesToHex(messageDigest.digest());
			} catch (UnsupportedEncodingException e) {
				DpsLog.e(DpsLogCategory.PINNING, e, "Could not compute the safe key of %s", key);
			} catch (NoSuchAlgorithmException e) {
				DpsLog.e(DpsLogCategory.PINNING, e, "Could not compute the safe key of %s", key);
			}
			if (safeKey != null) {
				synchronized (_safeKeys) {
					_safeKeys.put(key, safeKey);
				}
			}
		}
		return safeKey;
	}
}
