/*
 * Built either from one overlay or, through the private constructor, as one of the two engagement
 * constants.
 */
package wsk.key.p12.analytics.metrics;

import wsk.key.p12.articlemodel.Overlay;

/**
 * Describes an overlay of an article (its id and kind); the two engagement constants tell an
 * automatic start from one by the reader.
 */
public class OverlayMetrics extends AbstractMetrics {

    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = engagement("auto play");
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = engagement("user initiated");

    private OverlayMetrics() {
        super("dps.overlay.");
    }

    public OverlayMetrics(Overlay overlay) {
        this();
        if (overlay != null) {
            setData("id", overlay.id);
            // The type is the overlay's runtime class name, for example "VideoOverlay" for a
            // video.
            setData("type", overlay.getClass().getSimpleName());
        }
    }

    private static OverlayMetrics engagement(String value) {
        OverlayMetrics metrics = new OverlayMetrics();
        // Each constant's map is a single entry, e.g. "dps.overlay.engagement" to "auto play".
        metrics.setData("engagement", value);
        return metrics;
    }
}
