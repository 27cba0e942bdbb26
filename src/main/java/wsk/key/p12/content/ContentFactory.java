/*
 * Turns a collection element whose content is an article into the web view that shows its HTML.
 * The view gets the tile-foreground load type, the article's waiting anchor and the one shared
 * signal factory.
 */
package wsk.key.p12.content;

import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.SignalFactory;

/**
 * Builds the content views that the article content controllers place on screen.
 */
@Singleton
public class ContentFactory {

    /**
     * The same signal factory goes into every view built here, so all of them share it.
     */
    private final SignalFactory _signalFactory;

    @Inject
    public ContentFactory(SignalFactory signalFactory) {
        _signalFactory = signalFactory;
    }

    /**
     * Main thread only, because it creates a WebView. The element's content must be an Article. A
     * named anchor waiting on the article is taken here, so the new view opens at that anchor
     * instead of the saved scroll position.
     *
     * @param isMigrated selects the migrated or the current HTML contract for the view
     */
    public HtmlAssetView getContentForHtmlUri(CollectionContext context, CollectionElement collectionElement,
                                              Uri contentUri, boolean isMigrated) {
        // Throws ClassCastException when the element holds anything but an Article, before any
        // view is made.
        final Article article = (Article) collectionElement.getContentElement();
        // Every view made here uses TILE_FOREGROUND, whatever collection the element belongs to.
        return new HtmlAssetView(context, collectionElement, contentUri,
                LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(),
                _signalFactory, isMigrated);
    }
}
