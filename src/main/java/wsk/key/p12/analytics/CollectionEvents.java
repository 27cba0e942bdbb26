/*
 * Reports collection scroll, view, open, click, impression and download events to the analytics
 * tracker. One CollectionMetrics instance holds the current collection: scroll, view and open
 * overwrite it, while click reads it and getStateData exposes it to other trackers such as
 * BannerEvents. Impression and download events build their own metrics objects, so this shared
 * state is left untouched. Scroll and click set the referral metrics, and the other events only
 * read them.
 */
package wsk.key.p12.analytics;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.analytics.metrics.CollectionMetrics;
import wsk.key.p12.analytics.metrics.NestedMetrics;
import wsk.key.p12.analytics.metrics.ReferralMetrics;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.joins.CollectionElement;

@Singleton
public class CollectionEvents {
    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    AnalyticsTracker _tracker;
    /**
     * This holds the current collection state and is replaced by trackScroll, trackView and
     * trackOpen. Its collection name decides whether trackOpen reports.
     */
    private CollectionMetrics _collectionMetrics = new CollectionMetrics();

    @Inject
    public CollectionEvents() {
    }

    public void trackScroll(CollectionElement currentNewsStand) {
        _collectionMetrics.setMetrics(currentNewsStand);
        // The scrolled element is also recorded as the referral, with a SCROLL gesture, for any
        // later event that reads the referral map.
        _referralMetrics.setMetrics(currentNewsStand, ReferralMetrics.GestureType.SCROLL);
        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
    }

    /**
     * Track a click on a collection element.
     *
     * @param currentNewsStand the clicked element
     * @param bannerAd         the parent element, used as the referral
     */
    public void trackClick(CollectionElement currentNewsStand, CollectionElement bannerAd) {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(currentNewsStand);

        // The parent element becomes the referral, and the clicked element's own data goes in the
        // nested map. The collection map sent is whatever the last scroll, view or open stored.
        _referralMetrics.setMetrics(bannerAd, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction("CollectionClick",
                nestedMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject(),
                _referralMetrics.getMapForObject());
    }

    public void trackView(CollectionElement collection) {
        _collectionMetrics.setMetrics(collection);

        _tracker.trackState("CollectionView",
                _collectionMetrics.getPageName(),
                _collectionMetrics.getMapForObject(),
                _referralMetrics.getMapForObject());
    }

    public void trackOpen(CollectionElement triggerCollection) {
        ContentElement<?> content = triggerCollection.getContentElement();

        // This reports only when the opened collection's name differs from the current one.
        // Opening "A" twice in a row therefore sends one CollectionOpen and increments its view
        // count once. The content name must not be null.
        if (!content.getName().equals(_collectionMetrics.getCollectionName())) {
            _collectionMetrics.setMetrics(triggerCollection);

            // The cast assumes the trigger element wraps a Collection, and any other content type
            // throws ClassCastException.
            Collection c = (Collection) content;
            _collectionMetrics.setCollectionOpenCount(c.incrementViewCount());

            _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(),
                    _collectionMetrics.getMapForObject(),
                    _referralMetrics.getMapForObject());
        }
    }

    public void trackImpression(CollectionElement realNewsStand) {
        NestedMetrics nestedMetrics = new NestedMetrics();
        nestedMetrics.setMetrics(realNewsStand);

        // A separate CollectionMetrics keeps impressions from overwriting the current collection
        // state.
        CollectionMetrics colMetrics = new CollectionMetrics();
        colMetrics.setMetrics(realNewsStand);

        _tracker.trackAction("CollectionImpression",
                nestedMetrics.getMapForObject(),
                colMetrics.getMapForObject(),
                _referralMetrics.getMapForObject());
    }

    public void trackDownloadStart(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadStart",
                metrics.getMapForObject());
    }

    public void trackDownloadCompleteByPinning(Collection collection) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadComplete",
                metrics.getMapForObject());
    }

    public void trackDownloadTerminatedByUserCancellation(Collection collection) {
        trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection) {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection) {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    /**
     * The three termination methods share this method and differ only in the error reason string
     * added to the static collection metrics.
     */
    private void trackDownloadTerminated(Collection collection, String error) {
        CollectionMetrics metrics = new CollectionMetrics();
        metrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        metrics.setData("error", error);
        metrics.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadTerminated",
                metrics.getMapForObject());
    }

    public Map<String, Object> getStateData() {
        return _collectionMetrics.getMapForObject();
    }
}
