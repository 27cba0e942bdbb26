/*
 * Turns article interactions (scroll, click, view, impression and preview) into action events for
 * AnalyticsTracker. Each call builds a fresh ContentMetrics, plus either AdMetrics or
 * ArticleMetrics depending on isAd. It passes them, with the collection state data and the
 * referral metrics, to trackAction, which merges the maps into one. The referral metrics persist
 * across calls: here only trackScroll and trackClick call setMetrics on them. A view, impression
 * or preview reports whatever they last held. Anything that is not an Article, including null, is
 * only logged.
 */
package wsk.key.p12.analytics;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.analytics.metrics.AdMetrics;
import wsk.key.p12.analytics.metrics.AnalyticsEventType;
import wsk.key.p12.analytics.metrics.ArticleMetrics;
import wsk.key.p12.analytics.metrics.ContentMetrics;
import wsk.key.p12.analytics.metrics.MeteredMetrics;
import wsk.key.p12.analytics.metrics.ReferralMetrics;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.joins.CollectionElement;

/**
 * Sends article events to adobe analytics
 *
 */
@Singleton
public class ArticleEvents {

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    public ArticleEvents() {
    }

    /**
     * Track an scroll event for an article
     *
     * @param collectionElement collection element
     */
    public void trackScroll(CollectionElement collectionElement) {
        // The referral is set before the event because trackArticleEvent reads _referralMetrics
        // when it builds the action; swapping the two lines would send the previous gesture's
        // referral.
        _referralMetrics.setMetrics(collectionElement, ReferralMetrics.GestureType.SCROLL);
        trackArticleEvent(AnalyticsEventType.ARTICLE_SCROLL, collectionElement);
    }

    /**
     * track an click event for an article
     *
     * @param collectionElement        collection element
     * @param parentCollectionElement  parent of the collection element
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {

        // The referral describes the parent element that was clicked through, while the event
        // itself is reported for the child element.
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        trackArticleEvent(AnalyticsEventType.ARTICLE_CLICK, collectionElement);
    }

    /**
     * Track a view of an article
     *
     * @param collectionElement collection element
     */
    public void trackView(CollectionElement collectionElement) {
        trackArticleEvent(AnalyticsEventType.ARTICLE_VIEW, collectionElement);
    }

    /**
     * Track a preview of an article
     *
     * @param contentElement content element
     * @param dwellTime dwell time
     * @param consumedPreviews number of consumed previews
     */
    public void trackPreview(ContentElement contentElement, double dwellTime, int consumedPreviews ) {
        // instanceof also rejects null, so a null element falls through to the log branch instead
        // of throwing.
        if (contentElement instanceof Article) {
            ContentMetrics contentMetrics = new ContentMetrics(AnalyticsEventType.ARTICLE_PREVIEW);
            contentMetrics.setMetrics(contentElement);

            // Only previews carry metered metrics: the count of consumed previews and the dwell
            // time.
            MeteredMetrics meteredMetrics = new MeteredMetrics();
            meteredMetrics.setConsumed(consumedPreviews);
            meteredMetrics.setDwellTime(dwellTime);

            if (contentElement.isAd()) {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(contentElement);
                // The maps are merged in argument order with putAll, so on a duplicate key the
                // later map wins. Metered metrics override referral, referral overrides state
                // data, and so on back to the ad metrics.
                _tracker.trackAction(
                        AnalyticsEventType.ARTICLE_PREVIEW.toString(),
                        adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        meteredMetrics.getMapForObject());
            } else {
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(contentElement);
                _tracker.trackAction(
                        AnalyticsEventType.ARTICLE_PREVIEW.toString(),
                        articleMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject(),
                        meteredMetrics.getMapForObject());
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }

    /**
     * Track an impression of an article
     *
     * @param collectionElement collection element
     */
    public void trackImpression(CollectionElement collectionElement) {
        trackArticleEvent(AnalyticsEventType.ARTICLE_IMPRESSION, collectionElement);
    }

    /**
     * Track an article's event
     *
     * @param eventName event name
     * @param collectionElement collection element
     */
    public void trackArticleEvent(AnalyticsEventType eventName, CollectionElement collectionElement) {

        // A new ContentMetrics per call keeps one event's values from leaking into the next,
        // unlike the shared referral metrics.
        ContentMetrics contentMetrics = new ContentMetrics(eventName);

        contentMetrics.setMetrics(collectionElement);

        // A null collectionElement yields a null content element, which fails the instanceof test
        // below and is only logged.
        ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);

        if (contentElement instanceof Article) {

            // Ads and ordinary articles differ only in the first map, AdMetrics or ArticleMetrics;
            // the other three maps and their order are the same.
            if (contentElement.isAd()) {
                AdMetrics adMetrics = new AdMetrics();
                adMetrics.setMetrics(contentElement);

                _tracker.trackAction(
                        eventName.toString(),
                        adMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject());
            } else {
                ArticleMetrics articleMetrics = new ArticleMetrics();
                articleMetrics.setMetrics(contentElement);

                _tracker.trackAction(
                        eventName.toString(),
                        articleMetrics.getMapForObject(),
                        contentMetrics.getMapForObject(),
                        _collectionEvents.getStateData(),
                        _referralMetrics.getMapForObject());
            }

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }

}
