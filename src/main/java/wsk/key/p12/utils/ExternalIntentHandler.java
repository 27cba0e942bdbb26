/*
 * Opens URIs and intents in other apps' activities, using the application's current activity as
 * the context. handleUriWithAnalytics records a click for HTTP URIs and then defers to handleUri,
 * which builds one or more ACTION_VIEW intents and passes them to handleIntent. The public
 * handleIntent fetches the context, and the private overload checks that some activity resolves
 * before starting it. Each path reports whether an activity was found, and handleUri logs when
 * none was.
 */
package wsk.key.p12.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.articlemodel.parser.OverlayType;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

@Singleton
public class ExternalIntentHandler
{
    
    @Inject
    public ExternalIntentHandler()
    {
        // The constructor fills _tracker from the application graph itself, so an instance created
        // with new is usable without going through the adapter.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    @Inject
    AnalyticsTracker _tracker;
    
    /**
     * Opens the URI in an external activity, tracking the click if it is an HTTP URI.
     * 
     * @param linkedFileUri URI to open
     */
    public boolean handleUriWithAnalytics(Uri linkedFileUri, String url, OverlayType type)
    {
        if (UriUtils.isHttpUri(linkedFileUri))
        {
            // The click is tracked before the open is attempted, so it is recorded even when no
            // activity handles the URI.
            _tracker.trackURLClick(linkedFileUri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }
        return handleUri(linkedFileUri);
    }
    
    public boolean handleUri(Uri linkedFileUri)
    {
        boolean handled = false;
        String mimeType = UriUtils.getMimeType(linkedFileUri);
        
        // A null MIME type skips this branch, and the lowercase check lets types such as TEXT/HTML
        // match.
        if (UriUtils.isFileUri(linkedFileUri) && mimeType != null
            && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
        {
            // Local HTML files are opened with Chrome or the built-in browser explicitly.
            Intent chromeIntent = new Intent(Intent.ACTION_VIEW);
            chromeIntent.setDataAndType(linkedFileUri, mimeType);
            chromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");
            
            Intent builtinIntent = new Intent(Intent.ACTION_VIEW);
            builtinIntent.setDataAndType(linkedFileUri, mimeType);
            builtinIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            
            // The short-circuit OR tries the second browser intent only when the first finds no
            // activity.
            handled = handleIntent(chromeIntent) || handleIntent(builtinIntent);
        }
        else
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // File URIs carry their MIME type so resolvers can match by type; setDataAndType is
            // used because setting data and type separately would clear whichever was set first.
            if (UriUtils.isFileUri(linkedFileUri))
            {
                // Set the MIME type for the file URI
                intent.setDataAndType(linkedFileUri, mimeType);
            }
            else
            {
                // Set the URI normally
                intent.setData(linkedFileUri);
            }
            handled = handleIntent(intent);
        }
        
        if (!handled)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", linkedFileUri);
        }
        return handled;
    }
    
    /**
     * @return true if intent could be handled.
     */
    public boolean handleIntent(Intent serverEvent)
    {
        boolean handled = false;
        Context context = MainApplication.getCurrentActivity();
        // With no current activity there is nothing to start from, so the intent is logged and
        // reported as unhandled.
        if (context == null)
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: "
                + serverEvent.getDataString());
        }
        else
        {
            handled = handleIntent(serverEvent, context);
        }
        return handled;
    }
    
    private boolean handleIntent(Intent serverEvent, Context context)
    {
        boolean handled = false;
        // Check for any available activities to handle the view request
        final List<ResolveInfo> resolvers = context.getPackageManager().queryIntentActivities(serverEvent, 0);
        // Querying first avoids starting an intent that no activity can take; a non-empty resolver
        // list makes the method return true.
        if (resolvers != null && !resolvers.isEmpty())
        {
            try
            {
                context.startActivity(serverEvent);
            }
            catch (ActivityNotFoundException ex)
            {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, ex);
            }
            handled = true;
        }
        else
        {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                     "No activities available that can perform intent: " + serverEvent.getDataString());
        }
        return handled;
    }
    
}
