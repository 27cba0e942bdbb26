/*
 * Builds BitmapFactory.Options that decode into an existing bitmap when one is given, so its
 * memory is reused.
 */
package wsk.key.p12.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bitmap decoding helpers.
 */
@Singleton
public class BitmapUtils {

	@Inject
	public BitmapUtils() {
	}

	/**
	 * Options for decoding into a reusable, mutable bitmap.
	 *
	 * @param bitmapToReuse the bitmap to decode into, or null to let the decoder allocate
	 * @param inSampleSize  the sample size to decode at
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToReuse, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Makes the decoded bitmap mutable, so it can later be passed back in as bitmapToReuse.
		options.inMutable = true;
		options.inBitmap = bitmapToReuse;
		options.inSampleSize = inSampleSize;
		if (bitmapToReuse != null) {
			// Decoding in the reused bitmap's own config keeps the pixel format matched; with
			// null, the decoder's default config stays.
			options.inPreferredConfig = bitmapToReuse.getConfig();
		}
		return options;
	}
}
