/*
 * Holds the downsampled URL as the Glide model, so getCacheKey reflects that URL. It also carries
 * the content element and an optional original URL, whose cache key the fetcher tries when no
 * downsampled file is stored.
 */
package wsk.key.p12.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

import wsk.key.p12.model.ContentElement;

/**
 * An extension of GlideUrl that holds ContentElement.
 */
public class DpsGlideUrl extends GlideUrl {

	private final ContentElement _contentElement;
	private final String _originalUrl;

	public DpsGlideUrl(ContentElement contentElement, String downSampledUrl, String originalUrl) {
		super(downSampledUrl, Headers.DEFAULT);
		_contentElement = contentElement;
		_originalUrl = originalUrl;
	}

	public ContentElement getContentElement() {
		return _contentElement;
	}

	/**
	 * Builds a temporary GlideUrl for the original URL only to read its cache key, and returns
	 * null when no original URL was given.
	 */
	public String getOriginalCacheKey() {
		String cacheKey = null;
		if (_originalUrl != null) {
			GlideUrl origGlideUrl = new GlideUrl(_originalUrl, Headers.DEFAULT);
			cacheKey = origGlideUrl.getCacheKey();
		}
		return cacheKey;
	}

}
