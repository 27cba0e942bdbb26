/*
 * Two values set independently and never cleared in this class, so each stays until it is set
 * again; dwell time is stored as a double.
 */
package wsk.key.p12.analytics.metrics;

/**
 * Metered preview values: previews used so far and the time spent in the article.
 */
public class MeteredMetrics extends AbstractMetrics {

    public MeteredMetrics() {
        super("dps.metered.");
    }

    public void setConsumed(int consumed) {
        setData("consumed", consumed);
    }

    public void setDwellTime(double dwellTime) {
        setData("dwellTime", dwellTime);
    }
}
