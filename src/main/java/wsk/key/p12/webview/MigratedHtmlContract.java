package wsk.key.p12.webview;

/**
 * HTML contract for migrated content, where viewer navigation is always enabled.
 */
public class MigratedHtmlContract implements IHtmlContract
{
    private final DpsAbstractWebView _webView;
    
    /**
     * No JavaScript bridge is registered, so the page cannot switch navigation off.
     */
    public MigratedHtmlContract(DpsAbstractWebView webView)
    {
        _webView = webView;
    }

    /**
     * Viewer navigation is always enabled for migrated content.
     */
    @Override
    public boolean isViewerNavigationEnabled() { return true; }
}
