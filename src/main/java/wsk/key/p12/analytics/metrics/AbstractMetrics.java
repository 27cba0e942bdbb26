/*
 * Each subclass fixes a prefix and fills one map of named values under the instance's lock.
 * getMapForObject copies that map out with prefixed keys, so callers get a snapshot they can keep
 * while the metrics object is reused.
 */
package wsk.key.p12.analytics.metrics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import wsk.key.p12.model.ContentElement;

/**
 * Base of the metrics builders: holds named values and hands them out as an analytics map whose
 * keys carry the group prefix ("dps.article.title" ...). Null values are never put into the map,
 * because AnalyticsTracker.combineMetrics copies it into a ConcurrentHashMap.
 */
abstract class AbstractMetrics {

    private final String _prefix;
    /**
     * Insertion-ordered, though getMapForObject copies it into a HashMap, so the order does not
     * reach the caller.
     */
    private final Map<String, Object> _data = new LinkedHashMap<String, Object>();

    protected AbstractMetrics(String prefix) {
        _prefix = prefix;
    }

    /**
     * Sets a value; a null value removes the entry.
     */
    public synchronized void setData(String key, Object value) {
        // Removing rather than storing null lets a later null wipe a stale value, such as an
        // author left from earlier content.
        if (value == null) {
            _data.remove(key);
        } else {
            _data.put(key, value);
        }
    }

    public synchronized Object getData(String key) {
        return _data.get(key);
    }

    protected synchronized void clearData() {
        _data.clear();
    }

    /**
     * The values as analytics variables, each key prefixed with the group name.
     */
    public synchronized Map<String, Object> getMapForObject() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : _data.entrySet()) {
            // For example prefix "dps.ad." and key "advertiser" become "dps.ad.advertiser".
            map.put(_prefix + entry.getKey(), entry.getValue());
        }
        return map;
    }

    /**
     * Puts the descriptive fields every content element has (name, id, type, titles, author...).
     */
    protected void setContentData(ContentElement<?> content) {
        // Null content leaves the map untouched; subclasses clear it first when they want it
        // empty.
        if (content == null) {
            return;
        }
        setData("name", content.getName());
        setData("id", content.getEntityId());
        setData("type", content.getType());
        setData("title", content.getTitle());
        setData("shortTitle", content.getShortTitle());
        setData("category", content.getCategory());
        setData("department", content.getDepartment());
        setData("author", content.getAuthor());
        setData("importance", content.getImportance());
    }
}
