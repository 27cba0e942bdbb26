package wsk.key.p12.webview;

/**
 * Receives touch events reported by the JavaScript running in a WebView.
 * 
 * @see JavascriptEventToViewerGesture
 */
public interface JavascriptEventHandler
{
    /**
     * Whether the WebView content can scroll for the given scroll position and movement.
     */
    boolean canScroll(int scrollX, int scrollY, int diffX, int diffY);
    
    /**
     * Called from JS layer when a touch gesture has occurred in the HTML layer.
     * This allows the app to decide whether the viewer should handle the gesture.
     */
    void onJSEvent(String eventType, int scrollX, int scrollY, int diffX, int diffY, boolean consumed);
}
