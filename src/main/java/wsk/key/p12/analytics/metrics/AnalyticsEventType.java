/*
 * Five fixed event kinds, each carrying the action name given at construction; for example
 * ARTICLE_VIEW gives "ArticleView" from toString(), not the constant's name.
 */
package wsk.key.p12.analytics.metrics;

/**
 * Article events; toString() is the action name sent to the analytics library.
 */
public enum AnalyticsEventType {
    ARTICLE_SCROLL("ArticleScroll"),
    ARTICLE_CLICK("ArticleClick"),
    ARTICLE_VIEW("ArticleView"),
    ARTICLE_PREVIEW("ArticlePreview"),
    ARTICLE_IMPRESSION("ArticleImpression");

    private final String _actionName;

    AnalyticsEventType(String actionName) {
        _actionName = actionName;
    }

    @Override
    public String toString() {
        return _actionName;
    }
}
