// Stand-in for the analytics SDK (not available here): keeps every call it gets in memory and sends nothing.
package com.adobe.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Analytics {

    /** One call that reached the stand-in: kind is "state", "action", "media.open", "media.play"... */
    public static final class Call {
        public final String kind;
        public final String name;
        public final Map<String, Object> data;

        Call(String kind, String name, Map<String, Object> data) {
            this.kind = kind;
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return kind + " " + name + " " + data;
        }
    }

    private static final List<Call> CALLS = new ArrayList<Call>();

    private Analytics() {
    }

    public static String getTrackingIdentifier() {
        return Config.getTrackingId();
    }

    public static void trackState(String state, Map<String, Object> contextData) {
        record("state", state, contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        record("action", action, contextData);
    }

    /** The calls received so far, oldest first (a copy). */
    public static List<Call> getCalls() {
        synchronized (CALLS) {
            return Collections.unmodifiableList(new ArrayList<Call>(CALLS));
        }
    }

    public static void clearCalls() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    static void record(String kind, String name, Map<String, Object> data) {
        // Nothing is kept while the reader has opted out, as the real service would drop it.
        if (Config.getPrivacyStatus() == MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT) {
            return;
        }
        Map<String, Object> copy = data != null ? new HashMap<String, Object>(data) : new HashMap<String, Object>();
        synchronized (CALLS) {
            CALLS.add(new Call(kind, name, copy));
        }
    }
}
