/*
 * Sorts URIs by scheme and extension, joins path parts, and sends a link either to
 * InAppBrowserActivity or to ExternalIntentHandler. handleUri fetches the handler from the
 * application graph on every call. For in-app links, it records the click through the handler's
 * tracker before starting the browser. isResolvableUri combines the scheme tests with NetworkUtils
 * to decide whether a web view may load a URI.
 */
package wsk.key.p12.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import wsk.key.p12.InAppBrowserActivity;
import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;

/**
 * URI helpers, and the opening of links either in the app's own browser or in another app.
 */
public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * Opens a link. With openInApp, http and https links open in the in-app browser (with the
	 * article's id when the link comes from an article, so its shared resources are served from
	 * the device); everything else goes to another app through ExternalIntentHandler.
	 *
	 * @param contentElement the element the link belongs to; may be null
	 */
	public static void handleUri(ContentElement contentElement, Uri uri, boolean openInApp) {
		ExternalIntentHandler handler = MainApplication.getApplication().getApplicationGraph()
				.get(ExternalIntentHandler.class);
		if (openInApp && isHttpUri(uri)) {
			Activity activity = MainApplication.getCurrentActivity();
			// The current activity is preferred, so the browser starts from it. With only the
			// application context, the intent needs FLAG_ACTIVITY_NEW_TASK, added below, or the
			// start fails.
			Context context = activity != null ? activity : MainApplication.getAppContext();
			Intent intent = new Intent(context, InAppBrowserActivity.class);
			intent.putExtra("url", uri.toString());
			// Only an Article adds its id; other content elements open the URL alone.
			if (contentElement instanceof Article) {
				intent.putExtra("articleId", contentElement.getId());
			}
			if (activity == null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			handler._tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER, null);
			DpsLog.d(DpsLogCategory.HYPERLINKS, "Opening in the app: %s", uri);
			context.startActivity(intent);
		} else {
			DpsLog.d(DpsLogCategory.HYPERLINKS, "Opening outside the app: %s", uri);
			// Nothing is tracked here in this branch; the handler gets the URI and its string.
			handler.handleUriWithAnalytics(uri, uri.toString(), null);
		}
	}

	/**
	 * @return the parsed URI, or null for a null string
	 */
	public static Uri stringToAndroidUri(String uriString) {
		return uriString == null ? null : Uri.parse(uriString.trim());
	}

	/**
	 * Joins two parts of a URL or path with exactly one "/" between them. Everything else, such as a
	 * trailing "?", is kept.
	 */
	public static String combinePathParts(String base, String part) {
		if (base == null || base.isEmpty()) {
			return part;
		}
		if (part == null || part.isEmpty()) {
			return base;
		}
		boolean baseSlash = base.endsWith("/");
		boolean partSlash = part.startsWith("/");
		// Examples: "a/" + "/b" gives "a/b", "a" + "b" gives "a/b", and "a/" + "b" gives "a/b".
		// Only one slash is dropped, so "a//" + "/b" gives "a//b".
		if (baseSlash && partSlash) {
			return base + part.substring(1);
		}
		if (!baseSlash && !partSlash) {
			return base + "/" + part;
		}
		return base + part;
	}

	public static boolean isHttpUri(Uri uri) {
		String scheme = uri != null ? uri.getScheme() : null;
		return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	public static boolean isFileUri(Uri uri) {
		String scheme = uri != null ? uri.getScheme() : null;
		return scheme != null && scheme.equalsIgnoreCase("file");
	}

	/**
	 * @return the MIME type for the extension of the URI's last path segment, or null when unknown
	 */
	public static String getMimeType(Uri uri) {
		String segment = uri != null ? uri.getLastPathSegment() : null;
		if (segment == null) {
			return null;
		}
		int dot = segment.lastIndexOf('.');
		// A name with no dot, or one ending in a dot such as "file.", has no extension and gives
		// null.
		if (dot < 0 || dot == segment.length() - 1) {
			return null;
		}
		String extension = segment.substring(dot + 1).toLowerCase(Locale.ENGLISH);
		// html and htm are answered directly, without the platform's map.
		if (extension.equals("html") || extension.equals("htm")) {
			return "text/html";
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * Whether a web view may load the URI: local files always, web links only while online. Other
	 * schemes (mailto, navto, ...) are not loaded by the web view.
	 */
	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
		// A null URI fails both scheme tests and gives false without touching networkUtils, which
		// is consulted only for http and https.
		if (isFileUri(uri)) {
			return true;
		}
		return isHttpUri(uri) && networkUtils.isOnline();
	}
}
