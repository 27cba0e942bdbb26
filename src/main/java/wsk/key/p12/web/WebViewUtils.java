/*
 * Sets one fixed group of WebSettings on the web view it is given and changes nothing else about
 * it.
 */
package wsk.key.p12.web;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The settings every web view of the viewer shares.
 */
@Singleton
public class WebViewUtils {

	@Inject
	public WebViewUtils() {
	}

	/**
	 * Enables JavaScript (the content talks to the viewer through JavaScript bridges), DOM storage
	 * and local file access, and lets media play without a user gesture.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void applyViewerConfig(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccess(true);
		// File access stays on, but both file-URL flags are off, so scripts of a page loaded from
		// a file URL get no access beyond that page's own origin.
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setMediaPlaybackRequiresUserGesture(false);
	}
}
