/*
 * Object exposed to page JavaScript. WebView calls its @JavascriptInterface methods through the JS
 * bridge on a background thread. openInNewWindow routes a URL by its scheme to the navigation
 * controller, the UI thread or an external intent. jsEvent and api15CanScroll forward to the
 * handler given at construction. The constructor injects dependencies before it validates its
 * arguments.
 */
package wsk.key.p12.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.articlemodel.parser.OverlayType;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.controller.NavigationController;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.utils.ExternalIntentHandler;
import wsk.key.p12.utils.UriUtils;
import wsk.key.p12.utils.concurrent.ThreadUtils;

public class DpsWebViewJavascriptInterface {
    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils             _threadUtils;

    private final CollectionContext _context;
    private final ContentElement    _contentElement;
    private JavascriptEventHandler _handler;
    /**
     * Passed with external-intent requests so that analytics can attribute them to this overlay.
     */
    private String _webOverlayId;

    public DpsWebViewJavascriptInterface(CollectionContext context, ContentElement contentElement, JavascriptEventHandler handler, String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The handler is required because jsEvent and api15CanScroll call it without a null check.
        // The context is not checked, yet openInNewWindow dereferences it.
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _context = context;
        _contentElement = contentElement;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    /*
    * Called from Javascript to open a URL into another window.
    * navto and goto URIs are handled on the UI thread, file and http(s) URIs by the
    * navigation controller, anything else through an external intent.
    */
    @JavascriptInterface
    public void openInNewWindow(String urlString)
    {
        // A null or empty URL is ignored silently, with nothing logged.
        if(!Strings.isNullOrEmpty(urlString)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", urlString);

            final Uri uri = Uri.parse(urlString);

            // The controller is fetched before the scheme is checked, so even the external-intent
            // path needs a non-null context.
            final NavigationController navController = this._context.getNavigationController();

            // getScheme is null for a relative URI, and equalsIgnoreCase(null) is false, so such
            // URIs fall through to the later checks.
            if ("navto".equalsIgnoreCase(uri.getScheme())){
                // navto and goto work is posted to the UI thread because bridge calls arrive off
                // it. The JavaScript call returns before the navigation runs.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            }
            else if ("goto".equalsIgnoreCase(uri.getScheme())){
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            }
            else if(UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
            	// Unlike navto and goto, this call runs directly on the bridge thread.
            	navController.handleUri(_contentElement, uri, true);
            }
            else {
                // A false result means no activity handled the URI; that is only logged.
                if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", urlString);
                }
            }
        }
    }

    /**
     * Receives a generic event from Javascript and passes it on to the event handler.
     */
    @JavascriptInterface
    public void jsEvent(final String evt, int scrollX, int scrollY, int dX, int dY, boolean consumed) {
        // The deltas are forwarded but not logged.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", evt, scrollX, scrollY, consumed);
        _handler.onJSEvent(evt, scrollX, scrollY, dX, dY, consumed);
    }

    /**
     * Returns {@code true} iff the WebView can scroll, otherwise false.
     *
     * @param posX the current position on the x-axis
     * @param posY the current position on the y-axis
     * @param dX the delta of motion on the x-axis
     * @param dY the delta of motion on the y-axis
     * @return {@code true} iff scrolling is possible in the direction of traversal, otherwise false.
     */
    @JavascriptInterface
    public boolean api15CanScroll(int posX, int posY, int dX, int dY) {
        // The handler's answer is returned to JavaScript synchronously.
        return _handler.canScroll(posX, posY, dX, dY);
    }
}
