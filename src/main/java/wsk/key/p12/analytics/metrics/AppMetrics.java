/*
 * Holds the project id under "dps.app.projectId" from construction onward; a null id leaves the
 * key unset.
 */
package wsk.key.p12.analytics.metrics;

/**
 * Application-wide values sent with the start-up and background events.
 */
public class AppMetrics extends AbstractMetrics {

    /** Prefix of the application variables ("dps.app.network", "dps.app.visitorId" ...). */
    public static final String APP_PREFIX = "dps.app.";

    public AppMetrics(String projectId) {
        super(APP_PREFIX);
        setData("projectId", projectId);
    }
}
