/*
 * Decodes image files into bitmaps no larger than MAX_BITMAP_SIZE on either side, using a
 * power-of-two sample size. Full-size decodes reuse a pooled bitmap of the exact dimensions.
 * Sampled decodes allocate a new bitmap that the pool wraps for reference counting, and PDF
 * bitmaps are copied into the pool. MAX_BITMAP_SIZE is fixed once, when the class loads, from the
 * system display metrics.
 */
package wsk.key.p12.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.articlemodel.Asset;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.content.MemoryManager;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.utils.BitmapUtils;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.FileUtils;

@Singleton
public class BitmapFactory {

	/*
	Only 2048 and 4096 max BitmapSize are supported.
	*/
	public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

	/**
	 * This field is static, so it is set by the static injection rather than once per instance.
	 */
	@Inject static DeviceUtils _deviceUtils;
	@Inject FileUtils _fileUtils;
	@Inject SettingsService _settingService;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BitmapPool _bitmapPool;
	@Inject MemoryManager _memoryManager;

	@Inject
	public BitmapFactory() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	// Decodes the asset without the bitmap pool, reusing options.inBitmap only while its size still matches.
	public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay,
			IContentLifecycle.LifecycleState lifecycleState, Asset asset, android.graphics.BitmapFactory.Options options) {
		if (options == null) {
			options = new android.graphics.BitmapFactory.Options();
			options.inMutable = true;
			options.inSampleSize = getMinimumInSampleSize(asset.size);
		} else if (options.inBitmap != null) {
			// Reuse needs an unsampled decode of the same width and height. Otherwise the old
			// bitmap is recycled and dropped, and the sample size is recomputed from the asset
			// size.
			boolean sampleSizeChanged = (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight());
			if (sampleSizeChanged) {
				options.inBitmap.recycle();
				options.inBitmap = null;
				options.inSampleSize = getMinimumInSampleSize(asset.size);
			}
		}

		Bitmap decodedBitmap = null;
		String filePath = asset.uri.getPath();

		try {
			decodedBitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
		} catch (OutOfMemoryError e) {
			_memoryManager.onOutOfMemory(overlay, lifecycleState);
		}
		options.inBitmap = decodedBitmap;
		return options;
	}

	public RefCountedBitmap decodeFile(String filePath) {
		filePath = _fileUtils.normalizeUnicodeInFilePath(filePath);
		Dimension dimensions = getDimensions(filePath);
		int inSampleSize = getMinimumInSampleSize(dimensions);
		dimensions = getScaledDimensions(dimensions, inSampleSize);
		RefCountedBitmap refBitmap;

		// Unsampled decodes reuse a pooled ARGB_8888 bitmap of exactly these dimensions. If the
		// decoder returns null, or a bitmap other than the pooled one, the pooled reference is
		// released and the method returns null.
		if (inSampleSize == 1) {
			refBitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);
			if (refBitmap != null) {
				Bitmap bmp = refBitmap.getBitmap();
				android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bmp, inSampleSize);
				Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
				if (decodedBitmap != null && decodedBitmap == refBitmap.getBitmap()) {
					refBitmap.setOptions(options);
				} else {
					refBitmap.release();
					refBitmap = null;
				}
			}
		} else {
			// Sampled decodes have no bitmap to reuse, so the decoder allocates a new one, which
			// the pool then wraps together with its options.
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
			Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(filePath, options);
			refBitmap = _bitmapPool.refCountBitmap(decodedBitmap, options);
		}

		if (refBitmap == null) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
		}
		return refBitmap;
	}

	private Dimension getDimensions(String filePath) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		// Only the bounds are read, so no pixel memory is allocated, and outWidth and outHeight
		// hold the full image size.
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(filePath, options);
		return new Dimension(options.outWidth, options.outHeight);
	}

	public int getMinimumInSampleSize(Dimension dimensions) {
		int inSampleSize;
		if (dimensions.width <= MAX_BITMAP_SIZE && dimensions.height <= MAX_BITMAP_SIZE) {
			inSampleSize = 1;
		} else {
			int scale;
			// Example with MAX_BITMAP_SIZE 2048 and a 5000 by 3000 image: scale is ceil(5000 /
			// 2048) = 3, and log2(3) is about 1.58, which rounds up to 2. That gives an
			// inSampleSize of 4 and scaled dimensions of 1250 by 750. Equal sides take the height
			// branch, which gives the same value.
			if (dimensions.width > dimensions.height) {
				scale = (int) Math.ceil((double) dimensions.width / MAX_BITMAP_SIZE);
			} else {
				scale = (int) Math.ceil((double) dimensions.height / MAX_BITMAP_SIZE);
			}

			// always powers of 2
			int powerOf2 = (int) Math.ceil(Math.log(scale) / Math.log(2));

			inSampleSize = (int) Math.pow(2, powerOf2);
		}

		return inSampleSize;
	}

	public Dimension getScaledDimensions(Dimension originalDimensions, int inSampleSize) {
		if (inSampleSize < 1) {
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}

		Dimension scaledDimensions = originalDimensions;
		if (inSampleSize != 1) {
			// Integer division drops remainders, so 5001 / 4 gives 1250. A sample size of 1
			// returns the same Dimension instance.
			scaledDimensions = new Dimension(originalDimensions.width / inSampleSize, originalDimensions.height / inSampleSize);
		}
		return scaledDimensions;
	}

	public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {
		RefCountedPdfBitmap refCountedBitmap;

		if (bitmap != null) {
			boolean canGetBitmap = _bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			if (!canGetBitmap) {
				// clear the pool allowing us to create the necessary bitmap size
				_bitmapPool.drain();
			}

			// The copy keeps the source's config and mutability, and options with sample size 1
			// describe it for the pool. A null bitmap yields null.
			bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bitmap, 1);
			refCountedBitmap = _bitmapPool.refCountPdfBitmap(bitmap, options);
		} else {
			refCountedBitmap = null;
		}
		return refCountedBitmap;
	}

	//release all the internal references
	public void releaseResources(boolean dumpWeakRefBitmaps) {
		_bitmapPool.releaseResources(dumpWeakRefBitmaps);
	}

	private static int getMaxBitmapSize() {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Theoretically width or height can be larger depending on rotation
		int maxDisplaySize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);

		int maxBitmapSize;
		// Displays of up to 2048 pixels on their longer side get 2048. Anything larger gets 4096,
		// and an error is logged above 4096.
		if (maxDisplaySize <= 2048) {
			maxBitmapSize = 2048;
		} else if (maxDisplaySize > 2048 && maxDisplaySize <= 4096) {
			maxBitmapSize = 4096;
		} else {
			maxBitmapSize = 4096;
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDisplaySize);
		}
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);

		return maxBitmapSize;
	}
}
