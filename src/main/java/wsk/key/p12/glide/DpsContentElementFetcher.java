package wsk.key.p12.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;

/**
 * Fetcher for Files already downloaded and cached.
 */
public class DpsContentElementFetcher implements DataFetcher<InputStream> {

	/**
	 * Set by the graph injection in the constructor; loadData needs it before any lookup.
	 */
	@Inject
	DpsSafeKeyGenerator _safeKeyGenerator;

	private DpsOkHttpFetcher _okHttpFetcher = null;
	private InputStream _fileStream = null;
	private final DpsGlideUrl _url;

	public DpsContentElementFetcher(DpsGlideUrl url) {
		_url = url;

		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Tries the down-sampled file first, then the original image's file, and downloads only when
	 * neither exists or the element is not a Collection.
	 */
	@Override
	public InputStream loadData(Priority priority) throws Exception {
		/*
		 * Downloaded images are stored under the SafeKey of the OriginalKey. We need to compute this SafeKey
		 * to do a lookup on the downloaded images for it.
		 */
		DpsOriginalKey cacheKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
		String safeKey = _safeKeyGenerator.getSafeKey(cacheKey);

		// check if downloaded
		File result = null;
		ContentElement contentElement = _url.getContentElement();
		// Only Collections have a local root to look in; any other element goes straight to the
		// network.
		if (contentElement instanceof Collection) {
			// the SafeKey associated with the original image key, and the scaledImage key
			result = loadFromLocalStorage(contentElement, safeKey);

			// check if there is downloaded original image
			if (result == null && _url.getOriginalCacheKey() != null) {
				cacheKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
				safeKey = _safeKeyGenerator.getSafeKey(cacheKey);
				result = loadFromLocalStorage(contentElement, safeKey);
			}

			if (result != null) {
				DpsLog.v(DpsLogCategory.PINNING, "DpsContentElementFetcher: contentElement is loaded from disk");
				_fileStream = new FileInputStream(result);
				return _fileStream;
			}
		} else {
			DpsLog.e(DpsLogCategory.PINNING, "DpsContentElementFetcher invalid contentElement type");
		}

		// download
		_okHttpFetcher = new DpsOkHttpFetcher(_url);
		return _okHttpFetcher.loadData(priority);
	}

	@Override
	public void cleanup() {
		if (_okHttpFetcher != null) {
			_okHttpFetcher.cleanup();
		}
		if (_fileStream != null) {
			try {
				_fileStream.close();
			} catch (IOException e) {
				// ignored
			}
			_fileStream = null;
		}
	}

	@Override
	public String getId() {
		// The down-sampled key, so Glide caches local and downloaded results under one id.
		return _url.getCacheKey();
	}

	@Override
	public void cancel() {
	}

	private File loadFromLocalStorage(ContentElement contentElement, String fileName) {
		File result = new File(((FilteredCollection) contentElement).getRoot(), fileName);
		if (!result.exists()) {
			result = null;
		}

		return result;
	}
}
