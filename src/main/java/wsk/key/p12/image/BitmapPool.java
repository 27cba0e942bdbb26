/*
 * Lends out bitmaps wrapped in reference-counted holders, and takes them back when the last
 * reference is released. Returned bitmaps are kept in age order, and the oldest are freed first
 * once their total size passes the cap. A generation number is stamped on each holder. Raising it
 * with releaseResources(true) makes every holder handed out earlier get freed on release instead
 * of pooled. The list, byte total and generation are guarded by this object's monitor. Bitmaps are
 * recycled only after the lock is dropped.
 */
package wsk.key.p12.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Keeps released bitmaps for reuse by later decodes of the same size and config, so rendering
 * does not allocate a new bitmap for every page. At most an eighth of the heap is kept.
 */
@Singleton
public class BitmapPool {

	/**
	 * Released bitmaps, the oldest first.
	 */
	private final LinkedList<Bitmap> _pool = new LinkedList<Bitmap>();
	/**
	 * Raised by releaseResources(true); bitmaps handed out before are freed, not pooled, when
	 * released.
	 */
	private final long _maxPoolBytes;
	/**
	 * Sum of byteCount over the pooled bitmaps; kept in step at every add and remove.
	 */
	private long _poolBytes = 0;
	/**
	 * Compared with each holder's generation when it is returned.
	 */
	private int _generation = 0;

	@Inject
	public BitmapPool() {
		// For example, a 256 MB heap limit gives a 32 MB cap.
		_maxPoolBytes = Runtime.getRuntime().maxMemory() / 8;
	}

	/**
	 * A mutable bitmap of the size and config: a pooled one when there is one, else a new one.
	 *
	 * @param erase true to clear a reused bitmap to transparent first
	 * @return the bitmap with one reference, or null when it cannot be allocated
	 */
	public RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config, boolean erase) {
		Bitmap bitmap = null;
		synchronized (this) {
			// Takes the first match, which is the oldest pooled bitmap of that size and config.
			for (Iterator<Bitmap> it = _pool.iterator(); it.hasNext(); ) {
				Bitmap candidate = it.next();
				if (candidate.getWidth() == dimension.width && candidate.getHeight() == dimension.height
						&& candidate.getConfig() == config) {
					it.remove();
					_poolBytes -= byteCount(candidate);
					bitmap = candidate;
					break;
				}
			}
		}
		if (bitmap != null) {
			// Without erase, a reused bitmap still holds its previous pixels, which is fine when
			// the caller overwrites every pixel.
			if (erase) {
				bitmap.eraseColor(Color.TRANSPARENT);
			}
		} else {
			bitmap = allocate(dimension.width, dimension.height, config);
			if (bitmap == null) {
				return null;
			}
		}
		// The generation is read after the bitmap is chosen, so a concurrent
		// releaseResources(true) may have already bumped it.
		return new RefCountedBitmap(this, bitmap, null, currentGeneration());
	}

	/**
	 * Wraps a decoded bitmap so that it returns to the pool when released.
	 *
	 * @return the ref-counted bitmap, or null for a null bitmap
	 */
	public RefCountedBitmap refCountBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		if (bitmap == null) {
			return null;
		}
		return new RefCountedBitmap(this, bitmap, options, currentGeneration());
	}

	/**
	 * Wraps a PDF page copy; it is freed, not pooled, when released.
	 *
	 * @return the ref-counted bitmap, or null for a null bitmap
	 */
	public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, BitmapFactory.Options options) {
		if (bitmap == null) {
			return null;
		}
		return new RefCountedPdfBitmap(this, bitmap, options, currentGeneration());
	}

	/**
	 * @return true when the heap has room for a bitmap of the size and config
	 */
	public boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
		Runtime runtime = Runtime.getRuntime();
		long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		// Compares free heap with width times height times bytes per pixel. For example, 1000x500
		// RGB_565 needs more than 1,000,000 bytes free.
		return available > (long) width * height * bytesPerPixel(config);
	}

	/**
	 * Frees every pooled bitmap.
	 */
	public void drain() {
		List<Bitmap> drained;
		synchronized (this) {
			// Copies and empties the pool under the lock, then recycles outside it, so other
			// threads are not blocked during the recycle calls.
			drained = new ArrayList<Bitmap>(_pool);
			_pool.clear();
			_poolBytes = 0;
		}
		for (Bitmap bitmap : drained) {
			bitmap.recycle();
		}
		DpsLog.d(DpsLogCategory.BITMAP_POOLING, "Drained %d bitmaps", drained.size());
	}

	/**
	 * Frees the pooled bitmaps.
	 *
	 * @param dumpWeakRefBitmaps true to also forget the bitmaps still handed out, so that they are
	 *                           freed rather than pooled when they are released
	 */
	public void releaseResources(boolean dumpWeakRefBitmaps) {
		if (dumpWeakRefBitmaps) {
			synchronized (this) {
				// Bumping the generation orphans every holder handed out so far; the drain then
				// frees what is already pooled.
				_generation++;
			}
		}
		drain();
	}

	/**
	 * Takes back a bitmap whose last reference was released.
	 */
	void recycle(RefCountedBitmap refCountedBitmap) {
		Bitmap bitmap = refCountedBitmap.getBitmap();
		List<Bitmap> evicted = new ArrayList<Bitmap>();
		boolean pooled = false;
		synchronized (this) {
			// Pools only current-generation, mutable, live bitmaps no larger than the whole cap. A
			// single bitmap bigger than the cap is freed rather than evicting everything.
			if (refCountedBitmap._generation == _generation && bitmap.isMutable() && !bitmap.isRecycled()
					&& byteCount(bitmap) <= _maxPoolBytes) {
				_pool.addLast(bitmap);
				_poolBytes += byteCount(bitmap);
				pooled = true;
				// Evicts from the front, the oldest, until the total fits. For example, with a 32
				// MB cap, 30 MB pooled and 4 MB added, the total reaches 34 MB and the oldest
				// entries go until it is 32 MB or less.
				while (_poolBytes > _maxPoolBytes) {
					Bitmap oldest = _pool.removeFirst();
					_poolBytes -= byteCount(oldest);
					evicted.add(oldest);
				}
			}
		}
		// A bitmap that was not pooled is freed now. This includes immutable decodes and bitmaps
		// from an older generation.
		if (!pooled && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		for (Bitmap oldest : evicted) {
			oldest.recycle();
		}
	}

	private synchronized int currentGeneration() {
		return _generation;
	}

	private Bitmap allocate(int width, int height, Bitmap.Config config) {
		if (!canCreateBitmap(width, height, config)) {
			// Draining the pool first frees pooled memory before trying a fresh allocation.
			drain();
		}
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			// A failed allocation returns null instead of throwing, so getBitmap reports null to
			// its caller.
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "Out of memory allocating a %dx%d bitmap", width, height);
			return null;
		}
	}

	private static long byteCount(Bitmap bitmap) {
		// Uses row bytes, which include any row padding. For example, 1024x768 ARGB_8888 has
		// 4096-byte rows, giving 3,145,728 bytes.
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}

	private static int bytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		}
		if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			return 2;
		}
		// ARGB_8888 and any other config are counted at four bytes per pixel.
		return 4;
	}
}
