/*
 * Rebuilds the ad values from scratch on every setMetrics call; a null element leaves the map
 * empty, so no field of an earlier ad is reported.
 */
package wsk.key.p12.analytics.metrics;

import wsk.key.p12.model.ContentElement;

/**
 * Describes an advertisement article: its content fields plus the advertiser.
 */
public class AdMetrics extends AbstractMetrics {

    public AdMetrics() {
        super("dps.ad.");
    }

    public void setMetrics(ContentElement contentElement) {
        clearData();
        if (contentElement != null) {
            setContentData(contentElement);
            setData("advertiser", contentElement.getAdvertiser());
        }
    }
}
