/*
 * Every map carries the event action name, which is set in the constructor and again after each
 * clear. Content fields, the position and the parent collection name are added only when present.
 */
package wsk.key.p12.analytics.metrics;

import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.joins.CollectionElement;

/**
 * The event and the content it concerns: its type, name and id and, for an element of a
 * collection, its position and the collection holding it.
 */
public class ContentMetrics extends AbstractMetrics {

    private final AnalyticsEventType _eventType;

    public ContentMetrics(AnalyticsEventType eventType) {
        super("dps.content.");
        _eventType = eventType;
        setData("event", eventType.toString());
    }

    public void setMetrics(ContentElement contentElement) {
        clearData();
        // clearData removed the event too, so it is restored before anything else.
        setData("event", _eventType.toString());
        if (contentElement != null) {
            setData("type", contentElement.getType());
            setData("name", contentElement.getName());
            setData("id", contentElement.getEntityId());
        }
    }

    /**
     * The element may be null (nothing more than the event is set then).
     */
    public void setMetrics(CollectionElement collectionElement) {
        // The cast keeps the conditional typed as ContentElement, so the ContentElement overload
        // runs and clears the map instead of this method calling itself.
        setMetrics(collectionElement != null ? collectionElement.getContentElement() : (ContentElement) null);
        if (collectionElement != null) {
            setData("position", collectionElement.getIndex());
            Collection parent = collectionElement.getCollection();
            if (parent != null) {
                setData("collection", parent.getName());
            }
        }
    }
}
