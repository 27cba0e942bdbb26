/*
 * Configures Glide for the app. Decoding uses the default format, and the disk cache is a 250 MB
 * DpsDiskLruCacheWrapper in a DpsDiskCache folder. Plain GlideUrl and DpsGlideUrl models each get
 * their own stream loader.
 */
package wsk.key.p12.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

import wsk.key.p12.MainApplication;

public class DpsGlideModule implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		final int maxDiskSize = 250 * 1024 * 1024; // 262144000 which is actually 250 MB.

		builder.setDecodeFormat(DecodeFormat.DEFAULT);

		// 250MB disk cache
		builder.setDiskCache(new DiskCache.Factory() {
			@Override
			public DiskCache build() {
				// The external cache directory is null when external storage is unavailable, so
				// the internal cache directory is used instead.
				File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
				if (cacheDir == null) {
					cacheDir = MainApplication.getAppContext().getCacheDir();
				}
				File cacheLocation = new File(cacheDir, "DpsDiskCache");
				cacheLocation.mkdirs();
				return DpsDiskLruCacheWrapper.get(cacheLocation, maxDiskSize);
			}
		});
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
		glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
		// DpsGlideUrl models go through the content element loader, which looks for downloaded
		// files before it downloads.
		glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
	}
}
