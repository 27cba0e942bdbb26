/*
 * Serves an article's content inside a WebView. It decides which navigations the WebView may load
 * and answers resource requests from local files. It also injects bundled JavaScript from the
 * app's assets when a page starts and when it finishes, and records zoom changes. The constructor
 * fills the injected utilities from the application graph, and every callback relies on them. For
 * requests, the shared-resource conversion maps each URL to a file path; if that path is missing,
 * a decoded, Unicode-normalized form is used, but only when it lies inside the article's root.
 */
package wsk.key.p12.webview;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.SharedResourceUtils;
import wsk.key.p12.utils.UriUtils;

public class DpsWebViewClient extends WebViewClient {
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SharedResourceUtils _sharedResourceUtils;
    @Inject
    FileUtils _fileUtils;

    /**
     * NaN means no scale has been reported yet, and both getters return NaN until the first
     * onScaleChanged call.
     */
    private float _initialScaleFactor = Float.NaN;
    private float _scaleFactor        = Float.NaN;
    private final ContentElement _contentElement;
    private final boolean        _isMigrated;

    public DpsWebViewClient(ContentElement element, boolean isMigrated) {
        ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);

        _contentElement = element;
        _isMigrated = isMigrated;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String newUri) {
        Uri parsedUri = Uri.parse(newUri);
        // For articles, resolvability is judged on the rewritten shared-resource URI, while the
        // log still shows the original string.
        if (_contentElement instanceof Article) {
            parsedUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, Uri.parse(newUri));
        }
        final boolean result;
        // Returning true stops the WebView from loading the URL, so only URIs that UriUtils
        // accepts, given the network utilities, are loaded normally.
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
        // Non-article elements get no interception, and returning null lets the WebView fetch the
        // request itself.
        if (!(_contentElement instanceof Article)) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
        }
        else {
            final Uri originalUri = Uri.parse(url);
            Uri currentUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, originalUri);
            String cleanPath = currentUri.getPath();
            // Paths such as "a%20b.png" don't exist on disk as written, so the decoded form "a
            // b.png" is tried next.
            if (!_fileUtils.pathExists(cleanPath)) {
                // Brief terminology note: a valid URI is a URL-encoded
                // String, whereas a path can be composed of any characters.
                // The File class uses unencoded paths, so we need to
                // decode and normalize the path to get a directly-openable
                // resource path.
                String decoded = URLDecoder.decode(cleanPath);
                decoded = _fileUtils.normalizeUnicodeInFilePath(decoded);
                // Only the article's own files are served under a decoded path.
                if (FileListDownloadOperation.isInsideDirectory(((Article)_contentElement).getRoot(), new File(decoded))) {
                    currentUri = Uri.parse(decoded);
                }
            }
            // This is an identity check, not equals. A file is served only when the conversion or
            // decoding produced a different Uri object; otherwise null hands the request back to
            // the WebView.
            if (currentUri != originalUri && currentUri.getPath() != null) {
                // The MIME type comes from the URI string, and the body is always declared as
                // UTF-8 whatever the file type.
                String mimeType = _sharedResourceUtils.getMimeType(currentUri.toString());
                try {
                    File rawFile = new File(currentUri.getPath());
                    // The open stream is handed to the WebResourceResponse and is not closed here.
                    InputStream is = new BufferedInputStream(new FileInputStream(rawFile));
                    if (is != null) {
                        mapped = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException ex) {
                    // A missing file is logged, and mapped stays null, so the WebView falls back
                    // to its own loading.
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", currentUri.toString());
                }
            }
        }
        return mapped;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // Only migrated content gets the early bridge, so inside this branch the ternary
            // always picks "webview_migrated".
            if (_isMigrated) {
                // Inject the early event bridge script
                String assetFolder = (_isMigrated ? "webview_migrated" : "webview_jupiter") + File.separator;
                String file = assetFolder + "adobe_event_bridge_early.js";
                String js = readFile(view, file);
                injectJavascript(view, js);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
        // The scripts run in a fixed order: event bridge, then the DOM walk, then the shared
        // window.open override. Only after that is the view told that the page has finished.
        if (!url.equals("about:blank")) {
            // Inject the JS Interface
            final String assetFolder = _isMigrated ? "webview_migrated" : "webview_jupiter";
            final String eventBridgeResource = assetFolder + File.separator + "adobe_event_bridge.js";
            String js = readFile(view, eventBridgeResource);
            injectJavascript(view, js);

            // Inject the walk_dom script
            String walkDomResource = assetFolder + File.separator + "adobedps_walk_dom_elements.js";
            js = readFile(view, walkDomResource);
            injectJavascript(view, js);

            //Inject js to override window.open
            js = readFile(view, "webview_shared/adobedps_new_windows.js");
            injectJavascript(view, js);

            // The cast requires every view using this client to be a DpsAbstractWebView; any other
            // view throws ClassCastException here.
            DpsAbstractWebView webView = (DpsAbstractWebView) view;
            webView.onPageFinished();
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "DpsWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", oldScale, newScale, _initialScaleFactor);
        // Only the first reported scale is kept as initial; for example, a change to 1.0 and then
        // to 2.0 leaves the initial value at 1.0 and the current value at 2.0.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public float getInitialScaleFactor() {
        return _initialScaleFactor;
    }

    private void injectJavascript(WebView view, String js) {
        // The null callback discards whatever the script evaluates to.
        view.evaluateJavascript(js, null);
    }

    private String readFile(final WebView view, final String path) {
        String output = null;

        // Closer closes the asset stream in finally, and errors from closing are ignored. A read
        // failure is logged and yields null.
        Closer closer = Closer.create();
        try {
            AssetManager assets = view.getContext().getAssets();
            InputStream istm = closer.register(assets.open(path));
            output = CharStreams.toString(new InputStreamReader(istm, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", path);
        } finally {
            try {
                closer.close();
            } catch (IOException ignored) {}
        }
        return output;
    }
}
