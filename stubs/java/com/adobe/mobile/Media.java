// Stand-in for the analytics SDK (not available here): media tracking calls are kept in memory, nothing is sent.
package com.adobe.mobile;

import java.util.HashMap;
import java.util.Map;

public final class Media {

    private Media() {
    }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerId) {
        return new MediaSettings(name, length, playerName, playerId);
    }

    /**
     * The callback argument is ignored in this stub, while the real SDK calls it back with media
     * state updates.
     */
    public static void open(MediaSettings settings, Object callback) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("length", settings.length);
        if (settings.playerName != null) data.put("playerName", settings.playerName);
        if (settings.milestones != null) data.put("milestones", settings.milestones);
        Analytics.record("media.open", settings.name, data);
    }

    public static void play(String name, double offset) {
        Analytics.record("media.play", name, offset(offset));
    }

    public static void stop(String name, double offset) {
        Analytics.record("media.stop", name, offset(offset));
    }

    public static void close(String name) {
        Analytics.record("media.close", name, null);
    }

    private static Map<String, Object> offset(double offset) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("offset", offset);
        return data;
    }
}
