// Stand-in for the analytics SDK (not available here): privacy status, ids and lifecycle calls, kept in memory.
package com.adobe.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Config {

    private static final String PREFS = "AnalyticsStandIn";

    private static volatile MobilePrivacyStatus _privacyStatus = MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN;
    private static volatile boolean _debugLogging;
    private static Context _context;
    private static String _trackingId;

    private Config() {
    }

    public static synchronized void setContext(Context context) {
        _context = context != null ? context.getApplicationContext() : null;
        if (_context != null) {
            SharedPreferences prefs = _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (_trackingId == null) {
                _trackingId = prefs.getString("trackingId", null);
            }
            if (prefs.getString("privacyStatus", null) != null) {
                _privacyStatus = MobilePrivacyStatus.valueOf(prefs.getString("privacyStatus", null));
            }
            prefs.edit().putString("trackingId", getTrackingId()).apply();
        }
    }

    public static MobilePrivacyStatus getPrivacyStatus() {
        return _privacyStatus;
    }

    public static synchronized void setPrivacyStatus(MobilePrivacyStatus status) {
        _privacyStatus = status;
        if (_context != null && status != null) {
            _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("privacyStatus", status.name()).apply();
        }
    }

    /**
     * The flag is stored but nothing reads it, so no log output follows, unlike the real SDK,
     * which turns on its debug logging.
     */
    public static void setDebugLogging(Boolean debugLogging) {
        _debugLogging = debugLogging != null && debugLogging;
    }

    /** No user id is set through this stand-in. */
    public static String getUserIdentifier() {
        return null;
    }

    public static void collectLifecycleData(Activity activity) {
        Analytics.record("lifecycle.start", activity != null ? activity.getLocalClassName() : null, null);
    }

    public static void pauseCollectingLifecycleData() {
        Analytics.record("lifecycle.pause", null, null);
    }

    /** One id for this installation (stored once a context is set), the same on every call. */
    static synchronized String getTrackingId() {
        if (_trackingId == null) {
            _trackingId = UUID.randomUUID().toString();
        }
        return _trackingId;
    }
}
