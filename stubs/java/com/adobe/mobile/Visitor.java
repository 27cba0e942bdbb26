// Stand-in for the analytics SDK (not available here): the visitor id, the same one as the tracking id.
package com.adobe.mobile;

public final class Visitor {
    private Visitor() {
    }

    public static String getMarketingCloudId() {
        // This returns Config.getTrackingId(), where the SDK returns the Marketing Cloud ID from
        // its visitor ID service.
        return Config.getTrackingId();
    }
}
