package wsk.key.p12.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.Map;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.metrics.AppMetrics;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Handles communication with the analytics library.
 *
 */
public class AnalyticsEventHandler extends HandlerThread {

    /* Private members */

    private final Handler _handler;
    /**
     * Set only by an APP_LAUNCH event. Until then ACTION, STATE and MEDIA events are dropped
     * without a trace. Resume, pause and privacy events still reach the library.
     */
    private boolean _isAnalyticsEnabled = false;
    /**
     * Once a SET_PRIVACY event has run, a later APP_LAUNCH keeps that choice instead of resetting
     * the status to unknown.
     */
    private boolean _isPrivacyStatusUpdated = false;
    private boolean _isDebugLogging = false;

    /**
     * Instantiates a new analytics event handler.
     */
    public AnalyticsEventHandler() {
        super("AnalyticsEventHandler");
        // The thread must be started before getLooper(). getLooper() returns null for a thread
        // that is not alive, and otherwise waits until the looper exists.
        this.start();
        _handler = new AnalyticsHandler(getLooper());
    }

    /**
     * Dispatches a message to the analytics library.
     *
     * @param message the message to dispatch
     */
    public void dispatchMessage(Message message) {
        // Handler.dispatchMessage calls handleMessage right away on the caller's thread. The
        // message is not queued on this thread's looper, so events are handled in call order on
        // whichever thread sends them.
        _handler.dispatchMessage(message);
    }

    /**
     * Handles messages sent from AnalyticsTracker.
     */
    private class AnalyticsHandler extends Handler {

        /**
         * Instantiates a new analytics handler.
         *
         * @param looper the looper
         */
        public AnalyticsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // AnalyticsTracker sends every event with what set to 1. Any other value is rejected.
            if (msg.what != 1) {
                throw new IllegalArgumentException("Message is not sent for Analytics ");
            }

            // In preflight builds every event is ignored, including launch and privacy changes, so
            // the library is never configured.
            if (!MainApplication.isPreflight()) {
                AnalyticsEvent event = (AnalyticsEvent) msg.obj;

                AnalyticsEvent.EventType eventType = event.getEventType();

                switch (eventType) {
                    case ACTION:
                        trackAction(event);
                        break;
                    case STATE:
                        trackState(event);
                        break;
                    case APP_LAUNCH:
                        initAnalytics(event);
                        break;
                    case APP_RESUME:
                        trackResumeLifecycle(event);
                        break;
                    case APP_PAUSE:
                        trackPauseLifecycle();
                        break;
                    case MEDIA:
                        trackMedia(event);
                        break;
                    case SET_PRIVACY:
                        updatePrivacySettings(event);
                        break;
                    default:
                        throw new IllegalArgumentException("Unrecognized eventType: " + eventType);
                }
            }
        }

        /**
         * Checks if event is an AppStartup or AppInstall event
         *
         * @param eventName Eventname of action
         * @return True if eventName is AppStartup or AppInstall, else false
         */
        private boolean isStartupEvent(String eventName) {

            // eventName must not be null. The match is exact and case-sensitive.
            return eventName.compareTo("AppStartup") == 0 ||
                    eventName.compareTo("AppInstall") == 0;
        }

        /**
         * Initializes the analytics library.
         *
         * @param event the initialization event
         */
        private void initAnalytics(AnalyticsEvent event) {
            Context context = event.getContextForAnalytics();
            Config.setContext(context);

            // Set privacy state to UNKNOWN on initialization, unless it was already
            // updated or the user has opted out.
            if (!_isPrivacyStatusUpdated && Config.getPrivacyStatus() != MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
            }

            // _isDebugLogging is not changed anywhere in this class, so this always passes false.
            Config.setDebugLogging(_isDebugLogging);

            _isAnalyticsEnabled = true;
        }

        /**
         * Tracks an analytics state event.
         * State events are used to track pages or views of the application.
         *
         * @param event the state event to track
         */
        private void trackState(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                Analytics.trackState(event.getPageName(), event.getEventData());
            }
        }

        /**
         * Track an analytics action event.
         * Action events are used to track actions within the application that are not a page/view.
         * Examples are swiping an article's image, or clicking a button.
         *
         * @param event the action event to track
         */
        private void trackAction(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();

                // Startup and install actions also carry the visitor id and, when one is set, the
                // user id. The event's own data map is changed in place.
                if (isStartupEvent(eventName)) {
                    //For App startup and install events, add Visitor Id to track in MCP
                    eventData.put(AppMetrics.APP_PREFIX + "visitorId", Analytics.getTrackingIdentifier());

                    String userID = Config.getUserIdentifier();
                    // Only a non-null user id is added.
                    if (userID != null) {
                        eventData.put(AppMetrics.APP_PREFIX + "userId", Config.getUserIdentifier());
                    }

                    DpsLog.d(DpsLogCategory.ANALYTICS, "Adding visitorID and UserId to App Startup: eventName %s eventData: %s",
                            eventName, eventData.toString());
                }

                Analytics.trackAction(eventName, eventData);
            }
        }

        /**
         * Tracks the resuming of an application.
         *
         * @param event the resume event to track
         */
        private void trackResumeLifecycle(AnalyticsEvent event) {
            Activity activity = event.getActivityForAnalytics();
            Config.collectLifecycleData(activity);
        }

        /**
         * Tracks the pause of an application.
         */
        private void trackPauseLifecycle() {
            Config.pauseCollectingLifecycleData();
        }

        /**
         * Tracks an analytics media event.
         * Media events are used to track an audio or video asset.
         *
         * @param event the media event to track
         */
        private void trackMedia(AnalyticsEvent event) {
            if (_isAnalyticsEnabled) {
                String eventName = event.getEventName();
                Map<String, Object> eventData = event.getEventData();

                String videoName = (String) eventData.get("videoName");
                MediaSettings mediaSettings = (MediaSettings) eventData.get("mediaSettings");
                // Every media event must carry a "progress" value. A missing one fails when it is
                // unboxed to double.
                double progress = (Double) eventData.get("progress");

                // "mediaSettings" is only used for VideoStart. Event names other than the four
                // below are ignored.
                if ("VideoStart".equals(eventName)) {
                    Media.open(mediaSettings, null);
                    Media.play(videoName, progress);
                } else if ("VideoPause".equals(eventName)) {
                    Media.stop(videoName, progress);
                } else if ("VideoResume".equals(eventName)) {
                    Media.play(videoName, progress);
                } else if ("VideoStop".equals(eventName)) {
                    Media.stop(videoName, progress);
                    Media.close(videoName);
                }
            }
        }

        /**
         * Sets the user's analytics privacy to opt-in or opt-out.
         *
         * @param event the privacy event containing the privacy information
         */
        private void updatePrivacySettings(AnalyticsEvent event) {
            // This value is unboxed below, so null would fail. AnalyticsTracker always fills it
            // from a primitive boolean.
            Boolean optInStatus = event.getEventConfigValue();

            if (optInStatus) {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
            } else {
                Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
            }

            _isPrivacyStatusUpdated = true;
        }
    }
}
