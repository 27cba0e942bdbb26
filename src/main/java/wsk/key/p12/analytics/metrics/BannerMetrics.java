/*
 * setMetrics clears the map, then records the element's content fields and its index as
 * "dps.banner.position"; a null element leaves the map empty.
 */
package wsk.key.p12.analytics.metrics;

import wsk.key.p12.model.joins.CollectionElement;

/**
 * Describes a banner card: its content fields and its position in the collection.
 */
public class BannerMetrics extends AbstractMetrics {

    public BannerMetrics() {
        super("dps.banner.");
    }

    public void setMetrics(CollectionElement collectionElement) {
        clearData();
        if (collectionElement != null) {
            setContentData(collectionElement.getContentElement());
            setData("position", collectionElement.getIndex());
        }
    }
}
