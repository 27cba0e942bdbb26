package wsk.key.p12.webview;

import android.webkit.JavascriptInterface;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * JavaScript bridge for the DPS gesture / navigation API.
 */
public class NavigationHandler
{
    /**
     * Both stay null until the page calls onSetApiVersion.
     */
    private String _apiVersion;
    private String _apiRevision;
    private OnNavigationListener _listener;
    /**
     * Starts true, so the viewer handles gestures until the page opts out.
     */
    private boolean _isViewerNavigationEnabled = true;
    
    public interface OnNavigationListener
    {
        void onViewerNavigationChange(boolean isViewerNavigationEnabled);
        void onToggleNavigationUI();
        void onRelinquishCurrentGesture();
    }
    
    /**
     * Responds to JavaScript's request to relinquish the current gesture.
     */
    @JavascriptInterface
    public boolean relinquishCurrentGesture()
    {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");
        
        // With no listener set, the request is dropped, but the page still receives true.
        if(_listener != null)
        {
            _listener.onRelinquishCurrentGesture();
        }
        
        return true;
    }
    
    /**
     * Responds to JavaScript's request to toggle navigation user interface.
     */
    @JavascriptInterface
    public boolean toggleNavigationUI()
    {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()");
        
        if(_listener != null) { _listener.onToggleNavigationUI(); }
        return true;
    }
            
    /**
     * Responds to JavaScript's request to enable or disable viewer navigation.
     */
    @JavascriptInterface
    public boolean setViewerNavigationEnabled(boolean value)
    {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + value + ") from JavaScript.");
        
        // Stored before the listener is notified, so isViewerNavigationEnabled already returns the
        // new value during the callback.
        _isViewerNavigationEnabled = value;
        _listener.onViewerNavigationChange(value);
        
        return true;
    }
    
    /**
     * For dealing with the dependent JS API.
     */
    @JavascriptInterface
    public boolean isViewerNavigationEnabled()
    {
        // Read by the page and by the viewer's gesture routing through the HTML contract.
        return _isViewerNavigationEnabled;
    }
    
    /**
     * Update JS API revision information.
     */
    @JavascriptInterface
    public boolean onSetApiVersion(String apiVersion, String apiRevision)
    {
        _apiVersion = apiVersion;
        _apiRevision = apiRevision;

        return true;
    }
    
    /**
     * Sets the listener notified of navigation requests from JavaScript.
     */
    public void setOnNavigationListener(OnNavigationListener listener) { _listener = listener; } 
    
    /**
     * Generates the script that should be evaluated on the webview in response to
     * a viewer navigation change. It dispatches the DPS navigation changed signal
     * to all bound listeners.
     * 
     * @see JupiterHtmlContract
     */
    public static String createNavigationChangedJavaScript(boolean isEnabled)
    {
        // A boolean concatenates as a bare literal. true gives
        // "adobeDPS.Gesture.navigationChangedSignal.dispatch(true);".
        return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" + isEnabled + ");";
    }
}
