/*
 * Holds an overlay together with the article and collection element it was shown in, all set once
 * through a subclass's constructor and only read afterwards; the type parameter lets each subclass
 * return its own overlay type without casts.
 */
package wsk.key.p12.collectionview.model;

import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.joins.CollectionElement;

/**
 * View state of one overlay, kept by the CollectionContext so that the overlay's view can be
 * created again without losing it.
 *
 * @param <T> the overlay type
 */
public abstract class AbstractContentViewModel<T extends Overlay> {
    private final T _overlay;
    private final Article _article;
    private final CollectionElement _collectionElement;

    protected AbstractContentViewModel(T overlay, Article article, CollectionElement collectionElement) {
        _overlay = overlay;
        _article = article;
        _collectionElement = collectionElement;
    }

    public T getOverlay() {
        return _overlay;
    }

    public Article getArticle() {
        return _article;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }
}
