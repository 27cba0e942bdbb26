/*
 * Either built empty or straight from an article; setMetrics clears the map first, so a null
 * element leaves no fields of the previous article.
 */
package wsk.key.p12.analytics.metrics;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;

/**
 * Describes an article: name, id, titles, author, category, department and importance.
 */
public class ArticleMetrics extends AbstractMetrics {

    public ArticleMetrics() {
        super("dps.article.");
    }

    public ArticleMetrics(Article article) {
        this();
        setMetrics(article);
    }

    public void setMetrics(ContentElement contentElement) {
        clearData();
        setContentData(contentElement);
    }
}
