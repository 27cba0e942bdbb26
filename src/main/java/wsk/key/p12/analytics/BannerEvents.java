/*
 * Sends banner click and impression events to the analytics tracker. Each event combines a freshly
 * built banner metrics map, the collection state held by CollectionEvents and the referral metrics
 * map. A click first points the referral metrics at the enclosing collection element with a CLICK
 * gesture, while an impression reuses whatever referral setting is already there.
 */
package wsk.key.p12.analytics;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.analytics.metrics.BannerMetrics;
import wsk.key.p12.analytics.metrics.ReferralMetrics;
import wsk.key.p12.model.joins.CollectionElement;

@Singleton
public class BannerEvents {
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    AnalyticsTracker _tracker;
    private BannerMetrics _bannerMetrics = new BannerMetrics();

    @Inject
    public BannerEvents() {
    }

    public void trackClick(CollectionElement bannerData, CollectionElement collectionData) {
        BannerMetrics bannerMetrics = new BannerMetrics();
        bannerMetrics.setMetrics(bannerData);

        // This must run before trackAction so that the referral map sent with the event reflects
        // this click.
        _referralMetrics.setMetrics(collectionData, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction("BannerClick",
                bannerMetrics.getMapForObject(),
                _collectionEvents.getStateData(),
                _referralMetrics.getMapForObject());
    }

    public void trackImpression(CollectionElement bannerData) {
        BannerMetrics _bannerMetrics = new BannerMetrics();
        _bannerMetrics.setMetrics(bannerData);

        _tracker.trackAction("BannerImpression",
                _bannerMetrics.getMapForObject(),
                _collectionEvents.getStateData(),
                _referralMetrics.getMapForObject());
    }
}
