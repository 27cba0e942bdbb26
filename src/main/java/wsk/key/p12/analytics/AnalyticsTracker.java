package wsk.key.p12.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.articlemodel.parser.OverlayType;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.AlertUtils;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;

/**
 * Sends data to adobe analytics
 *
 */
@Singleton
public class AnalyticsTracker {

    // handler thread that forwards events to the analytics library
    private AnalyticsEventHandler _analyticsHandler;

    private AlertDialog _alertDialog;

    /**
     * Stays false until setPrivacyStatus decides otherwise.
     */
    private boolean _optInStatus = false;

    // flag to check if analytics handler is initialized
    private boolean _isHandlerInitialized = false;

    /* Object Lock */
    private final Object _handlerLock = new Object();

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    AlertUtils _alertUtils;

    @Inject
    PreferencesService _preferencesService;

    public enum UrlDestination {

        /**
         * toString returns these labels, e.g. IN_APP_VIEWER gives "InAppViewer".
         */
        IN_APP_VIEWER("InAppViewer"),
        IN_DEVICE_BROWSER("InDeviceBrowser"),
        IN_WEB_VIEWER("InWebViewer");

        private String _destination;

        UrlDestination(String destination) {
            _destination = destination;
        }

        @Override
        public String toString() {
            return _destination;
        }
    }


    @Inject
    public AnalyticsTracker() {
    }

    /**
     * Returns true if show opt-in dialog is enabled in settings and user hasn't selected an opt option
     */
    public boolean isOptInDialogRequired() {
        Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // True only when the setting is present and true, this is not a preview, and no choice has
        // been stored yet.
        return confStatus != null && confStatus && !_settingsService.isPreview() &&
                _preferencesService.getBoolean(R.string.optinstatus_key) == null;
    }


    /**
     * With null and no stored choice, preview builds opt out and all others opt in. With null and
     * a stored choice, the stored choice is applied. An explicit value
     * always wins. The result always goes to the library as a SET_PRIVACY event.
     */
    public void setPrivacyStatus(Boolean userHasOptedIn) {

        //If no status was given and none is stored in the Preferences, opt in unless this is a preview
        if (userHasOptedIn == null) {

            //is the user's status set in the preferences? - check what user has selected
            if (_preferencesService.getBoolean(R.string.optinstatus_key) == null) {

                //we don't have *ANY* info
                if (_settingsService.isPreview()) {
                    _optInStatus = false;
                } else {
                    _optInStatus = true;
                }
            } else {
                _optInStatus = _preferencesService.getBoolean(R.string.optinstatus_key);
            }
        } else {
            // An explicit status always takes precedence
            if (userHasOptedIn) {
                _optInStatus = true;
            } else {
                _optInStatus = false;
            }
        }

        //Send message to Adobe Library handler to update privacy setting.
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        event.configValue = _optInStatus;
        sendMessageToLibrary(event);
    }

    /**
     * Get Opt-in Status of the user
     */
    public boolean isOptedIn() {
        return _optInStatus;
    }

    public void showEnableUsageTrackerPrompt(Activity activity) {

        // The dialog is built once and reused. Later calls only show it again if it is hidden.
        if (_alertDialog == null) {
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.help_improve_app));
            builder.setMessage(activity.getResources().getString(R.string.help_improve_app_message));

            // Each button stores the choice before applying it, so isOptInDialogRequired returns
            // false from then on.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //Store the user selection in Prefs
                    _preferencesService.setBoolean(R.string.optinstatus_key, true);
                    setPrivacyStatus(true);
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    //Store the user selection in Prefs
                    _preferencesService.setBoolean(R.string.optinstatus_key, false);
                    setPrivacyStatus(false);
                }
            });

            // The dialog cannot be dismissed without an answer; the user must pick yes or no.
            builder.setCancelable(false);
            _alertDialog = builder.show();
        } else if (!_alertDialog.isShowing()) {
            _alertDialog.show();
        }
    }

    /**
     * Get the tracking identifier (visitor id) from Adobe Analytics.
     *
     * @return Returns the visitor id for Adobe Analytics.
     * If the tracking identifier received from Adobe Analytics is null,
     * then Marketing Cloud id is returned.
     */
    public String getTrackingIdentifier() {
        String visitorID = Analytics.getTrackingIdentifier();

        if (visitorID == null) {
            //Get Marketing Cloud ID if Analytics identifier is null.
            visitorID = Visitor.getMarketingCloudId();
            DpsLog.e(DpsLogCategory.ANALYTICS, "No tracking identifier");
        }
        return visitorID;
    }

    /**
     * Returns an ID used to identify the device.
     *
     * @return Returns the tracking identifier, or
     * ANDROID_ID for preflight builds or when no tracking identifier is available.
     */
    public String getDeviceId() {
        String id;
        // Preflight builds skip the analytics identifiers and use ANDROID_ID directly.
        if (MainApplication.isPreflight()) {
            id = android.provider.Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            id = getTrackingIdentifier();
            if (id == null) {
                //Get device identifier if tracking identifier is null.
                id = android.provider.Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }

        return id;
    }

    /**
     * Logs an action event to Adobe Analytics.
     * (Multiple metrics are combined into one and are sent in-order)
     *
     * @param actionName The name of the action that is being executed.
     * @param metrics    Metrics for the action event.
     */
    public void trackAction(String actionName, Map<String, Object>... metrics) {

        Map<String, Object> combinedMetrics = combineMetrics(metrics);

        //Send message to Adobe Library handler, for updating the Data
        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, combinedMetrics));
    }


    /**
     * Logs a state event to Adobe Analytics.
     * (Multiple metrics are combined into one and are sent in-order)
     *
     * @param stateName The name of the state that has changed.
     * @param pageName  The page name reported for the state.
     * @param metrics   Metrics for the state event.
     */
    public void trackState(String stateName, String pageName, Map<String, Object>... metrics) {

        Map<String, Object> ckMetrics = combineMetrics(metrics);

        // These keys are set after combining, so they override any "dps.state" or "dps.event" that
        // came in with the metrics.
        ckMetrics.put("dps.state", stateName);
        ckMetrics.put("dps.event", stateName);

        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.STATE, stateName, ckMetrics, pageName));
    }

    /**
     * Logs a media event to Adobe Analytics.
     *
     * @param eventName The media event name.
     * @param metrics   Metrics for the media event.
     */
    public void trackMedia(String eventName, Map<String, Object>... metrics) {

        Map<String, Object> combinedMetrics = combineMetrics(metrics);
        sendMessageToLibrary(new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, combinedMetrics));
    }

    /**
     * Logs application launch event to Adobe Analytics.
     *
     * @param context The application context on application launch.
     */
    public void trackApplicationLaunched(Context context) {

        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        event.context = context;

        sendMessageToLibrary(event);
    }

    /**
     * Logs application resume event to Adobe Analytics.
     *
     * @param activity the activity for App Resume event
     */
    public void onActivityResume(Activity activity) {

        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        event.activity = activity;
        sendMessageToLibrary(event);
    }


    /**
     * Logs application pause event to Adobe Analytics.
     */
    public void onActivityPause() {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);
        sendMessageToLibrary(event);
    }

    /**
     * Logs a URL click event to Adobe Analytics.
     *
     * @param url      Url that is being clicked
     * @param dest     Destination in which the URL is being opened
     * @param metrics  the action metrics
     */
    public void trackURLClick(String url, UrlDestination dest, Map<String, Object>... metrics) {

        Map<String, Object> combineMetrics = combineMetrics(metrics);

        // combineMetrics returns null only when metrics is a null array. A call with no maps gives
        // an empty map, which gets no "dps.rich.type".
        if (combineMetrics == null) {
            combineMetrics = new ConcurrentHashMap<String, Object>();
            combineMetrics.put("dps.rich.type", OverlayType.APPLICATION);
        }

        // The map is a ConcurrentHashMap, so url and dest must not be null.
        combineMetrics.put("dps.rich.url", url);
        combineMetrics.put("dps.rich.destination", dest);

        trackAction("URLClick", combineMetrics);
    }

    /**
     * Sends the Analytics event to Adobe Analytics using a message.
     *
     * @param analyticsEvent The analytics event.
     */

    private void sendMessageToLibrary(AnalyticsEvent analyticsEvent) {

        // The handler thread is created by the first event. The lock keeps two threads from each
        // creating one.
        synchronized (_handlerLock) {
            //if handler is not initialized
            if (!_isHandlerInitialized) {
                _analyticsHandler = new AnalyticsEventHandler();
                _isHandlerInitialized = true;
            }
        }

        // Network state and orientation are attached to every event at send time.
        analyticsEvent.addNetwork(_networkUtils.isOnline());

        analyticsEvent.addOrientation(_deviceUtils.getCurrentOrientation());


        if (analyticsEvent.eventData != null) {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s",
                    analyticsEvent.type, analyticsEvent.eventName, analyticsEvent.eventData.toString());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data",
                    analyticsEvent.type, analyticsEvent.eventName);
        }


        Message msg = new Message();
        // Must be 1, because AnalyticsEventHandler rejects any other value.
        msg.what = 1;
        msg.obj = analyticsEvent;

        //Dispatch message to handler to add data, and send
        _analyticsHandler.dispatchMessage(msg);
    }


    /**
     * Combines a list of metrics into a single concurrent map.
     *
     * @param maps A Vararg of maps that will be combined into one single map.
     * @return A single combined map from the list of maps provided
     */
    public static Map<String, Object> combineMetrics(Map<String, Object>... maps) {
        // Stays null only when the array itself is null.
        Map<String, Object> combinedMap = null;

        if (maps != null) {
            combinedMap = new ConcurrentHashMap<String, Object>();

            // Later maps overwrite earlier ones on duplicate keys: {a=1} then {a=2} gives {a=2}. A
            // null map, or a null key or value in any map, throws NullPointerException, because
            // ConcurrentHashMap rejects nulls.
            for (Map<String, Object> map : maps) {
                combinedMap.putAll(map); // pay very close attention to duplicate keys
            }
        }

        return combinedMap;
    }
}
