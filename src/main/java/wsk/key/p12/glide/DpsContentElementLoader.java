/*
 * Maps each DpsGlideUrl model to a DpsContentElementFetcher, which returns an already downloaded
 * file for the element when one exists and otherwise downloads it. The nested Factory is what the
 * Glide module registers.
 */
package wsk.key.p12.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {

	@Override
	public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
		// The requested width and height are not used. A new fetcher is built for each request
		// because it holds that load's streams.
		DataFetcher<InputStream> fetcher = new DpsContentElementFetcher(model);
		return fetcher;
	}

	public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {

		@Override
		public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new DpsContentElementLoader();
		}

		@Override
		public void teardown() {
		}
	}
}
