/*
 * Links an overlay view back to the overlay data it renders and the article that owns that
 * overlay.
 */
package wsk.key.p12.content.overlays;

import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.model.Article;

/**
 * A view that shows one overlay of an article.
 */
public interface IOverlayView {

    Overlay getData();

    Article getArticle();
}
