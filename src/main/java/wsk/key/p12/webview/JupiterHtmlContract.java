/*
 * Connects a page's JavaScript to the viewer. The constructor registers a NavigationHandler under
 * a fixed JavaScript name and attaches a listener to it. The listener cancels the WebView's
 * current gesture, toggles the collection HUD, or sends navigation changes back into the page.
 * isViewerNavigationEnabled reports the flag the handler holds, which starts true until the page
 * changes it.
 */
package wsk.key.p12.webview;

import android.app.Activity;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Glue code between the Adobe DPS JavaScript API and the viewer.
 */
public class JupiterHtmlContract implements IHtmlContract
{
    @Inject protected ThreadUtils _threadUtils;
    
    private final DpsAbstractWebView _webView;
    protected final NavigationHandler _navigationHandler = new NavigationHandler();
    protected final CollectionContext _context;
    
    public JupiterHtmlContract(DpsAbstractWebView webView, CollectionContext context)
    {
        _webView = webView;
        _context = context;
        // Injection runs before the bridge is exposed, so _threadUtils is set before any
        // JavaScript callback can reach the listener.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    
        // Expose the navigation handler to the page's JavaScript
        _webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");
        
        _navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener()
        {
            @Override
            public void onRelinquishCurrentGesture()
            {
                _webView.cancelCurrentGestureForWebView();
            }
    
            @Override
            public void onToggleNavigationUI()
            {
                // JavaScript bridge calls arrive on a WebView background thread, so work that
                // touches the activity or evaluates script is posted to the UI thread. The gesture
                // cancel above runs on the calling thread.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Activity activity = _context.getActivity();
                        // Only a CollectionActivity has a HUD to toggle. Any other activity, or
                        // null, is ignored.
                        if(activity instanceof CollectionActivity) { ((CollectionActivity) activity).toggleHud(); }
                    }
                });
            }
    
            @Override
            public void onViewerNavigationChange(final boolean value)
            {
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Sends the new value back into the page by dispatching its navigation
                        // changed signal. The null callback discards the script's result.
                        _webView.evaluateJavascript(NavigationHandler.createNavigationChangedJavaScript(value), null);
                    }
                });
            }
        });
    }
    
    @Override
    public boolean isViewerNavigationEnabled() { return _navigationHandler.isViewerNavigationEnabled(); }
}
