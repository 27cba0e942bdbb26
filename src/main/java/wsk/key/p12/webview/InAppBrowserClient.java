/*
 * WebViewClient for an in-app browser. It uses the same link-blocking rule as DpsWebViewClient and
 * serves Article shared-resource requests from local files. It has no percent-decoding fallback,
 * no script injection and no scale tracking. The constructor injects its dependencies, and the
 * content element passed to it decides whether URIs are rewritten.
 */
package wsk.key.p12.webview;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.SharedResourceUtils;
import wsk.key.p12.utils.UriUtils;

public class InAppBrowserClient extends WebViewClient {
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SharedResourceUtils _sharedResourceUtils;

    private final ContentElement _contentElement;

    public InAppBrowserClient(ContentElement element) {
        ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);
        _contentElement = element;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String newUri) {
        Uri parsedUri = Uri.parse(newUri);
        if (_contentElement instanceof Article) {
            // For an Article, the link is judged in its converted shared-resource form before the
            // resolvability check.
            parsedUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, Uri.parse(newUri));
        }
        final boolean result;
        // Returning true stops the WebView loading a URI that cannot be resolved; returning false
        // lets the WebView load it.
        if (!UriUtils.isResolvableUri(parsedUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", newUri);
            result = true;
        }
        else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", newUri);
            result = false;
        }
        return result;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        WebResourceResponse mapped = null;
        // Any element that is not an Article returns null, so the WebView loads every request
        // itself.
        if (_contentElement instanceof Article) {
            final Uri originalUri = Uri.parse(url);
            final Uri currentUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, originalUri);
            // This is a reference comparison: only a converter result that is a different Uri
            // object is served from a file.
            if (currentUri != originalUri) {
                String mimeType = _sharedResourceUtils.getMimeType(currentUri.toString());
                try {
                    File rawFile = new File(currentUri.getPath());
                    // An unbuffered stream is handed to the response for the WebView to read; it
                    // is not closed here.
                    InputStream is = new FileInputStream(rawFile);
                    if (is != null) {
                        mapped = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException ex) {
                    // A missing file is only logged, and the null result lets the WebView handle
                    // the request normally.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", currentUri.toString());
                }
            }
        }
        return mapped;
    }
}
