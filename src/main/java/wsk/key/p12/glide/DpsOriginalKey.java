/*
 * A cache key made of a string id and a signature key. DpsSafeKeyGenerator turns it into the file
 * name under which downloaded images are stored, so equality, hashing and the digest all depend on
 * both parts.
 */
package wsk.key.p12.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Implementation of Glide's OriginalKey.
 */
public class DpsOriginalKey implements Key {
	private final String id;
	private final Key signature;

	public DpsOriginalKey(String id, Key signature) {
		this.id = id;
		this.signature = signature;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = true;

		if (this != o) {
			if (o == null || getClass() != o.getClass()) {
				isEqual = false;
			} else {
				DpsOriginalKey that = (DpsOriginalKey)o;
				if (!id.equals(that.id)) {
					isEqual = false;
				} else if (!signature.equals(that.signature)) {
					isEqual = false;
				}
			}
		}

		return isEqual;
	}

	@Override
	public int hashCode() {
		int result = id.hashCode();
		result = 31 * result + signature.hashCode();
		return result;
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
		// The id bytes enter the digest before the signature, and this order fixes the resulting
		// name.
		messageDigest.update(id.getBytes("UTF-8"));
		signature.updateDiskCacheKey(messageDigest);
	}
}
