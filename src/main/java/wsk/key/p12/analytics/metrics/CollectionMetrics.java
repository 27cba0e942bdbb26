/*
 * Keeps, beside the map, the collection name and a page name taken from the title or else the
 * name. Both are reset whenever new content is set, and so are all map values.
 */
package wsk.key.p12.analytics.metrics;

import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.joins.CollectionElement;

/**
 * Describes the collection being shown, opened, scrolled or saved.
 */
public class CollectionMetrics extends AbstractMetrics {

    public enum CollectionType {
        STATIC("static");

        private final String _name;

        CollectionType(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
    }

    private String _collectionName;
    private String _pageName;

    public CollectionMetrics() {
        super("dps.collection.");
    }

    /**
     * The element may be null; nothing is set then.
     */
    public CollectionMetrics(CollectionElement collectionElement) {
        this();
        if (collectionElement != null) {
            setMetrics(collectionElement);
        }
    }

    /**
     * Describes the collection held by the element (its content element).
     */
    public void setMetrics(CollectionElement collectionElement) {
        // setContent clears everything, so topLevel must be added afterwards; a null element only
        // empties the data.
        setContent(collectionElement != null ? collectionElement.getContentElement() : null);
        if (collectionElement != null) {
            setData("topLevel", collectionElement.isTopLevelCollection());
        }
    }

    public void setMetrics(Collection collection, CollectionType type) {
        setContent(collection);
        // Overwrites the "type" written by setContentData with the given kind, e.g. "static"; a
        // null type throws a NullPointerException.
        setData("type", type.toString());
    }

    private synchronized void setContent(ContentElement<?> content) {
        clearData();
        _collectionName = content != null ? content.getName() : null;
        _pageName = null;
        if (content != null) {
            setContentData(content);
            // For example, a null title and the name "news" give the page name "news"; with both
            // null the page name stays null.
            _pageName = content.getTitle() != null ? content.getTitle() : content.getName();
        }
    }

    public synchronized String getPageName() {
        return _pageName;
    }

    public synchronized String getCollectionName() {
        return _collectionName;
    }

    /**
     * Call after setMetrics, since every setMetrics call clears this value.
     */
    public void setCollectionOpenCount(int count) {
        setData("openCount", count);
    }
}
