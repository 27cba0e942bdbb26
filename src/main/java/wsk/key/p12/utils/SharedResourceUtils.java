/*
 * Resolves a URL requested for an article against the article's shared resources. For each
 * resource, findRelativePath cuts the URL path down to the part below the folder that holds the
 * resource's manifest, and that part is looked up under the resource's root on the device. The
 * first resource whose file exists wins; otherwise the URL comes back unchanged. getMimeType is
 * separate and names a URL's content type by its extension, checking the built-in table before the
 * platform's map.
 */
package wsk.key.p12.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.operation.FileListDownloadOperation;

/**
 * Maps the URLs with which an article refers to its shared resources to the files of those shared
 * resources on the device, so a web view can serve them locally.
 */
@Singleton
public class SharedResourceUtils {

	/**
	 * Types the platform's map may lack; checked first.
	 */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		// Keys are lower case because getMimeType lower-cases the extension before the lookup.
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("htm", "text/html");
		MIME_TYPES.put("xhtml", "application/xhtml+xml");
		MIME_TYPES.put("css", "text/css");
		MIME_TYPES.put("js", "application/javascript");
		MIME_TYPES.put("json", "application/json");
		MIME_TYPES.put("xml", "text/xml");
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("jpeg", "image/jpeg");
		MIME_TYPES.put("gif", "image/gif");
		MIME_TYPES.put("svg", "image/svg+xml");
		MIME_TYPES.put("webp", "image/webp");
		MIME_TYPES.put("woff", "font/woff");
		MIME_TYPES.put("woff2", "font/woff2");
		MIME_TYPES.put("ttf", "font/ttf");
		MIME_TYPES.put("otf", "font/otf");
		MIME_TYPES.put("mp3", "audio/mpeg");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("pdf", "application/pdf");
	}

	@Inject
	public SharedResourceUtils() {
	}

	/**
	 * If the URI points into one of the article's shared resources and that file is on the device,
	 * returns a file URI of the file under the shared resource's root.
	 *
	 * @return the file URI, or the very same uri instance when nothing maps
	 */
	public Uri convertArticleSharedResourceUri(Article article, Uri uri) {
		// Only the path is compared; scheme, host and query play no part.
		String path = uri.getPath();
		if (article == null || path == null) {
			return uri;
		}
		for (ArticleSharedResource articleSharedResource : article.getArticleSharedResources()) {
			SharedResource sharedResource = articleSharedResource.getSharedResource();
			if (sharedResource == null) {
				continue;
			}
			String relative = findRelativePath(path, sharedResource.getManifestJsonHref());
			// A match whose file is absent does not end the search; the next shared resource is
			// tried.
			if (relative != null) {
				File file = new File(sharedResource.getRoot(), relative);
				// The file must also pass isInsideDirectory for the root, since the relative part
				// comes straight from the requested URL.
				if (file.exists() && FileListDownloadOperation.isInsideDirectory(sharedResource.getRoot(), file)) {
					return Uri.fromFile(file);
				}
			}
		}
		return uri;
	}

	/**
	 * @return the MIME type for the URL's file extension, or null when it is unknown
	 */
	public String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		// The platform returns an empty string when it finds no extension. The fallback takes the
		// text after the last dot, but only when that dot lies after the last slash, so "/a.b/c"
		// gives null.
		if (extension == null || extension.isEmpty()) {
			int dot = url.lastIndexOf('.');
			int slash = url.lastIndexOf('/');
			if (dot < 0 || dot < slash) {
				return null;
			}
			extension = url.substring(dot + 1);
		}
		extension = extension.toLowerCase(Locale.ENGLISH);
		String mimeType = MIME_TYPES.get(extension);
		if (mimeType == null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return mimeType;
	}

	/**
	 * The shared resource's files are stored under its root by their href below the folder of its
	 * manifest href. The path matches when it contains that folder, or, for paths resolved relative
	 * to the article, at least its last two folder names.
	 *
	 * @return the path below the folder, or null when the path does not point into it
	 */
	private static String findRelativePath(String path, String manifestJsonHref) {
		if (manifestJsonHref == null) {
			return null;
		}
		String folder = Uri.parse(manifestJsonHref).getPath();
		if (folder == null) {
			return null;
		}
		// Keeps everything up to and including the last slash, so "/a/b/c/manifest.json" becomes
		// "/a/b/c/".
		folder = folder.substring(0, folder.lastIndexOf('/') + 1);
		List<String> segments = new ArrayList<String>();
		for (String segment : folder.split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		// Trace for folder "/a/b/c/": the prefixes tried are "/a/b/c/" and then "/b/c/", never
		// "/c/" alone, and the path "/x/b/c/img/logo.png" matches "/b/c/" and yields
		// "img/logo.png". A manifest in a single folder tries only "/a/". A manifest at the root
		// leaves no segments, so the loop never runs and the result is null.
		int minSegments = Math.min(2, segments.size());
		for (int start = 0; segments.size() - start >= minSegments && segments.size() - start > 0; start++) {
			StringBuilder prefix = new StringBuilder("/");
			for (int i = start; i < segments.size(); i++) {
				prefix.append(segments.get(i)).append('/');
			}
			int index = path.indexOf(prefix.toString());
			if (index >= 0) {
				String relative = path.substring(index + prefix.length());
				// A path that ends at the folder itself names no file, so it counts as no match.
				return relative.isEmpty() ? null : relative;
			}
		}
		return null;
	}
}
