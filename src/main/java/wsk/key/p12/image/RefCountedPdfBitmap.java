/*
 * Holds a rendered PDF page bitmap under a reference count; when the last reference goes, its
 * pixels are recycled instead of being returned to the pool.
 */
package wsk.key.p12.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A ref-counted private copy of a rendered PDF page. The copy is not shared through the pool: the
 * last release frees its pixels.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

	RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, BitmapFactory.Options options, int generation) {
		super(pool, bitmap, options, generation);
	}

	@Override
	protected void onLastRelease() {
		if (!_bitmap.isRecycled()) {
			_bitmap.recycle();
		}
	}
}
