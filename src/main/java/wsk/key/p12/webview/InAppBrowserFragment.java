/*
 * Shows a web page inside the app, with a custom action bar holding back, forward, cancel/refresh
 * and open-externally buttons. onCreateView builds the view tree once and configures the WebView.
 * It reads the URL and optional article id from the hosting activity's intent, then installs a
 * WebViewClient from the injected factory and a WebChromeClient. The chrome client's progress
 * callbacks drive both the progress bar and the button states. The container view is kept across
 * view recreation, so later onCreateView calls only detach it and rebuild the action bar. The
 * button listeners use _webView directly, so they assume onCreateView has already run.
 */
package wsk.key.p12.webview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.sql.SQLException;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.utils.ExternalIntentHandler;
import wsk.key.p12.web.WebViewUtils;

/**
 * This Fragment shows a URL in-app (does not send the user to the web browser).
 * Has basic navigation buttons, as well as an "Open in Browser" button.
 */
public class InAppBrowserFragment extends Fragment
{
    private ViewGroup _containerView = null;
    private WebView _webView = null;
    private ProgressBar _progressBar = null;
    
    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;
    
    private String _url = null;
    private String _articleId = null;
    
    /**
     * For the Cancel / Refresh button.
     */
    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Progress 100 means the page has finished, so the button reloads it; any lower value
            // means a load is running, and the button stops it. updateProgress swaps the icon to
            // match.
            if (_webView.getProgress() == 100)
            {
                _webView.reload();
            }
            else
            {
                _webView.stopLoading();
            }
        }
    };
    
    /**
     * For the Back button.
     */
    private final View.OnClickListener _goBackClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Button states are refreshed at once after navigating, and progress callbacks refresh
            // them again while the new page loads.
            _webView.goBack();
            updateNavigationButtons();
        }
    };
    
    /**
     * For the Forward button.
     */
    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            _webView.goForward();
            updateNavigationButtons();
        }
    };
    
    /**
     * For opening the URL externally.
     */
    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Let the external intent handler figure out what to do with the current URL
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };
    
    /**
     * Way to track page load progress.
     */
    private final WebChromeClient _webChromeClient = new WebChromeClient()
    {
        @Override
        public void onProgressChanged(WebView webView, int progress)
        {
            // Each progress step also re-reads the history, so back and forward track it while
            // pages load.
            updateProgress(progress);
            updateNavigationButtons();
        }
    };
    
    // Injected dependencies
    @Inject ExternalIntentHandler _externalIntentHandler;
    /**
     * These fields are package-private rather than private so the generated adapter in this
     * package can assign them. The constructor's inject call fills them before any lifecycle
     * method uses them.
     */
    @Inject WebViewClientFactory _webViewClientFactory;
    @Inject WebViewUtils _webViewUtils;
    
    public InAppBrowserFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop WebView for good
         _webView.loadUrl("about:blank");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = null;

        // A non-null container means the view was built earlier. Reusing it keeps the WebView's
        // page and history when the fragment's view is recreated.
        if (_containerView != null)
        {
            if(_containerView.getParent() instanceof ViewGroup)
            {
                // Detach from the old parent so the view can be attached again
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }
            
            // Update action bar so back buttons work correctly.
            updateActionBar(inflater);
            
            rootView = _containerView;
        }
        else
        {
            // First creation inflates with the application context's inflater, with no parent,
            // rather than with the inflater and container passed in.
            final LayoutInflater cinflater = (LayoutInflater) MainApplication.getAppContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            _containerView = (ViewGroup) cinflater.inflate(R.layout.in_app_browser, null);
            // Both views must be found before updateActionBar, which calls updateNavigationButtons
            // and updateProgress, and those read the WebView, the progress bar and the buttons.
            _webView = (WebView) _containerView.findViewById(R.id.in_app_browser_fragment_webview);
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.in_app_browser_fragment_progress_bar);
            
            // Create action bar
            updateActionBar(cinflater);
            
            // Setup WebView configuration
            _webViewUtils.applyViewerConfig(_webView);

            // Zoom out to fit the content on load
            _webView.getSettings().setLoadWithOverviewMode(true);

            // Honor the page's viewport meta tag
            _webView.getSettings().setUseWideViewPort(true);

            // Enable Zoom Controls
            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            _webView.getSettings().setDisplayZoomControls(false);
            
            // Now handle incoming Bundle
            final Bundle args = getActivity().getIntent().getExtras();
            // The values come from the hosting activity's intent extras, not from the fragment's
            // own arguments. The intent must carry extras, and url is loaded exactly as given.
            _url = args.getString("url");
            _articleId = args.getString("articleId"); // Nullable
            
            Article article = null;
            if (_articleId != null)
            {
                // Article queries are serialized on the shared database lock. If the id is absent
                // or the query throws, article stays null and the client is created with null.
                synchronized (Article.DATABASE_LOCK)
                {
                    // Load up the Article from the Database.
                    try
                    {
                        article = Article.getDao().queryForId(_articleId);
                    }
                    catch(SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
                    }
                }
            }
            
            // Give the WebView a WebViewClient created for this article
            final InAppBrowserClient client = _webViewClientFactory.createInAppBrowserClient(article);
            _webView.setWebViewClient(client);
            
            // Setup page progress listener
            _webView.setWebChromeClient(_webChromeClient);

            // Load our URL
            _webView.loadUrl(_url);

            rootView = _containerView;
        }

        return rootView;
    }
    
    private void updateActionBar(LayoutInflater inflater)
    {
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Clearing the home and title options leaves only the custom view showing in the action
        // bar.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);
        
        // Setup Custom View
        final View customActionBarView = inflater.inflate(R.layout.in_app_browser_actionbar, null);
        actionBar.setCustomView(customActionBarView);
        
        _backButton = (ImageButton) customActionBarView.findViewById(R.id.in_app_browser_go_back);
        _backButton.setOnClickListener(_goBackClickListener);
        
        _forwardButton = (ImageButton) customActionBarView.findViewById(R.id.in_app_browser_go_forward);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        // The custom view is inflated fresh on every call, so navigation and progress state are
        // synced now. This lets a reused WebView show its current state without waiting for the
        // next callback.
        updateNavigationButtons();
        
        _cancelRefreshButton = (ImageButton) customActionBarView.findViewById(R.id.in_app_browser_cancel_refresh);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        updateProgress(_webView.getProgress());
        
        _externalButton = (ImageButton) customActionBarView.findViewById(R.id.in_app_browser_external);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }
    
    private void updateNavigationButtons()
    {
        // Both buttons must already have been found by updateActionBar.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }
    
    private void updateProgress(int currentProgress)
    {
        // Only show / hide if added to an Activity for context...
        if (isAdded())
        {
            // Example: progress 40 with the bar hidden shows the bar and switches to the cancel
            // icon, and a later 100 hides it and switches to the refresh icon. The GONE check
            // stops each intermediate value from setting the icon again.
            if (currentProgress < 100 &&
                    _progressBar.getVisibility() == View.GONE)
            {
                _progressBar.setVisibility(View.VISIBLE);
    
                _cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.web_view_progress_cancel));
            }
    
            _progressBar.setProgress(currentProgress);
            if (currentProgress == 100)
            {
                _progressBar.setVisibility(View.GONE);
    
                _cancelRefreshButton.setImageResource(R.drawable.ic_action_refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(R.string.web_view_progress_refresh));
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // The WebView exists only after the first onCreateView, so pause and resume are passed on
        // only when it is set.
        if (_webView != null) { _webView.onPause(); }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        if (_webView != null) { _webView.onResume(); }
    }
}
