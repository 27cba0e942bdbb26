/*
 * Same flow as the banner values under the "dps.nested." prefix: setMetrics clears the map, then
 * adds the content fields and the index as position.
 */
package wsk.key.p12.analytics.metrics;

import wsk.key.p12.model.joins.CollectionElement;

/**
 * Describes an element picked inside a collection: its content fields and its position.
 */
public class NestedMetrics extends AbstractMetrics {

    public NestedMetrics() {
        super("dps.nested.");
    }

    public void setMetrics(CollectionElement collectionElement) {
        clearData();
        if (collectionElement != null) {
            setContentData(collectionElement.getContentElement());
            setData("position", collectionElement.getIndex());
        }
    }
}
