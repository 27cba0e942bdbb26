/*
 * Reports overlay start, stop and URL-click events for one overlay within an article and a
 * collection. The constructor builds the overlay, article and collection metrics once, and their
 * maps are attached to every event, so an instance is tied to a single overlay.
 */
package wsk.key.p12.analytics;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.metrics.ArticleMetrics;
import wsk.key.p12.analytics.metrics.CollectionMetrics;
import wsk.key.p12.analytics.metrics.OverlayMetrics;
import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.joins.CollectionElement;

public class OverlayTracker {
    @Inject
    AnalyticsTracker _tracker;

    protected Overlay _overlay;
    protected Article _article;
    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;

    public OverlayTracker(Overlay overlay, Article article, CollectionElement collectionElement) {
        // Injection fills _tracker through the members-only binding, since the class has no
        // injectable constructor. It runs first so that _tracker is set before any track call.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _overlay = overlay;
        _article = article;
        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(collectionElement);
    }

    public void trackView() {

    }

    public void trackStart(boolean isAutoplay) {
        // The third map marks the engagement as autoplay or user-initiated, using a shared
        // constant from OverlayMetrics.
        if (isAutoplay) {
            _tracker.trackAction("OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        } else {
            _tracker.trackAction("OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        }
    }

    public void trackStop() {
        _tracker.trackAction("OverlayStop",
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

    public void trackUrlClick(String location, AnalyticsTracker.UrlDestination urlDestination) {
        // The location and destination go unchanged to the tracker's URL-click call, along with
        // the same three metrics maps.
        _tracker.trackURLClick(location, urlDestination,
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }
}
