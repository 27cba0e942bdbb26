/*
 * Handles gestures for a DpsAbstractWebView. While the view is not visible, a confirmed single tap
 * loads its content, and for a web overlay whose URI is http or file it records an analytics URL
 * click. onDown reports interest for hidden views, and for visible views only when user
 * interaction is enabled. Scroll vectors pass through unchanged.
 */
package wsk.key.p12.webview;

import android.view.MotionEvent;
import android.view.View;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.articlemodel.WebviewOverlay;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.content.overlays.web.WebOverlayView;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.UriUtils;

/**
 * Gesture Listener for DPS WebViews.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    private final DpsAbstractWebView _dpsWebView;

    /**
     * Standard constructor
     *
     * @param dpsWebView the webview for which to listen to gestures
     */
    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
        // The fields are injected after the view reference is stored.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean consumed = false;
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            boolean loadSuccess = _dpsWebView.loadContent();
            // The click is tracked only after a successful load and only for WebOverlayView
            // instances.
            if (loadSuccess && _dpsWebView instanceof WebOverlayView) {
                WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                if (UriUtils.isHttpUri(overlay.uri) || UriUtils.isFileUri(overlay.uri)) {
                    ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(overlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                }
            }
            // A tap on a hidden view is consumed even if loading failed; taps on a visible view
            // are never consumed here.
            consumed = true;
        }
        return consumed;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(final OnGestureListener.Vector2D vector2D) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", vector2D.x, vector2D.y);
        // Returns the vector unchanged, so no axis is blocked; the call only logs.
        return vector2D;
    }
}
