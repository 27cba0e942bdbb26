/*
 * Wraps a bitmap from BitmapPool with a count that starts at one. release decrements it under the
 * holder's own monitor, and the release that reaches zero calls onLastRelease. By default that
 * hands the bitmap to the pool's recycle, which pools or frees it according to the holder's
 * generation.
 */
package wsk.key.p12.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A bitmap shared by reference count. It starts with one reference, held by whoever got it from
 * the pool; when the last reference is released the bitmap goes back to the pool.
 */
public class RefCountedBitmap {

	protected final BitmapPool _pool;
	protected final Bitmap _bitmap;
	/**
	 * The pool generation the bitmap belongs to; a bitmap of an older generation is not taken back.
	 */
	final int _generation;
	/**
	 * Guarded by this object's monitor when set.
	 */
	private BitmapFactory.Options _options;
	private int _refCount = 1;

	RefCountedBitmap(BitmapPool pool, Bitmap bitmap, BitmapFactory.Options options, int generation) {
		_pool = pool;
		_bitmap = bitmap;
		_options = options;
		_generation = generation;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	/**
	 * Sets the options the bitmap's current content was decoded with.
	 */
	public void setOptions(BitmapFactory.Options options) {
		synchronized (this) {
			_options = options;
		}
	}

	/**
	 * Drops one reference; the last one hands the bitmap back to the pool.
	 */
	public void release() {
		boolean last;
		synchronized (this) {
			// Fails loudly on an extra release rather than handing the same bitmap to the pool
			// twice.
			if (_refCount <= 0) {
				throw new IllegalStateException("Bitmap released more often than referenced");
			}
			_refCount--;
			last = _refCount == 0;
		}
		// The pool is called outside this monitor, so the pool's lock is never taken while this
		// holder's lock is held.
		if (last) {
			onLastRelease();
		}
	}

	/**
	 * Subclasses can override this to handle the last release differently.
	 */
	protected void onLastRelease() {
		_pool.recycle(this);
	}
}
