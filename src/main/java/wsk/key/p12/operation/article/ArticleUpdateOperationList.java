/*
 * Builds the steps that refresh an article before it is shown. getItems returns four items in a
 * fixed order: article metadata, collection entitlements, article product IDs and article
 * entitlements. Each item decides through ArticleViewUtils whether it needs to run, and submits an
 * Operation returned by the Article or Collection model. The view utilities are injected after
 * construction and only read when an item is queried, so injection must finish before the list is
 * used.
 */
package wsk.key.p12.operation.article;

import java.io.FileNotFoundException;

import javax.inject.Inject;

import wsk.key.p12.collectionview.controller.ArticleViewUtils;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;

/**
 * Operation list that refreshes an article's metadata and the entitlements of the article and its collection.
 */
public class ArticleUpdateOperationList extends OperationList
{
    /**
     * Only read here; the collection is assumed to be the one whose entitlements govern the
     * article.
     */
    private final Collection _collection;
    private final Article _article;

    public ArticleUpdateOperationList( final Article article, final Collection collection )
    {
        _collection = collection;
        _article = article;
    }

    /**
     * The constructor does not set this field; it is null until members injection runs, and every
     * needsToPerformOperation call dereferences it.
     */
    @Inject ArticleViewUtils _articleViewUtils;

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.OperationList#getItems()
     */
    @Override
    protected OperationListItem[] getItems()
    {
        // 1. Refresh Article metadata
        final OperationListItem articleRefresh = new OperationListItem()
        {
            public boolean needsToPerformOperation()
            {
                // Skipped when ArticleViewUtils reports that the article's metadata is current.
                return _articleViewUtils.needsRefresh( _article );
            }

            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                DpsLog.d( DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _article.getId() );

                return _article.refresh();
            }
        };

        // 2. Refresh Collection synchronously
        final OperationListItem refreshCollectionEntitlements = new OperationListItem()
        {

            public boolean needsToPerformOperation()
            {
                // The check takes both the collection and the article, so the article's state can
                // decide whether the collection is refreshed.
                return _articleViewUtils.needsSynchronousEntitlementRefresh( _collection, _article );
            }

            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                DpsLog.d( DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId() );

                // The refresh is returned to the list rather than awaited here.
                return _collection.refreshEntitlements();
            }
        };

        // 3. Refresh Article product IDs
        final OperationListItem refreshArticleProductIds = new OperationListItem()
        {
            public boolean needsToPerformOperation()
            {
                // Runs only when both the collection and the article need an entitlement refresh;
                // if either does not, the product IDs are left as they are. Item 4 uses the same
                // test.
                return _articleViewUtils.needsEntitlementRefresh( _collection ) && _articleViewUtils.needsEntitlementRefresh( _article );
            }

            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                DpsLog.d( DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _article.getId() );

                return _article.refreshProductIds();
            }
            public boolean isFailureTerminal()
            {
                // A failed product id refresh does not end the list
                return false;
            }
        };

        // 4. Refresh Article entitlements synchronously
        final OperationListItem refreshArticleEntitlements = new OperationListItem()
        {

            public boolean needsToPerformOperation()
            {
                // Same condition as the product ID step, so the two run together or not at all,
                // with product IDs first in the array.
                return _articleViewUtils.needsEntitlementRefresh( _collection ) && _articleViewUtils.needsEntitlementRefresh( _article );
            }

            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                DpsLog.d( DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _article.getId() );

                return _article.refreshEntitlements();
            }
        };

        // Array order is the order of the numbered steps above, so the article metadata refresh
        // comes before the two entitlement steps.
        return new OperationListItem[]
            {
                // Article refresh
                articleRefresh,

                // Collection entitlements
                refreshCollectionEntitlements,

                // Article product id refresh
                refreshArticleProductIds,

                // Article entitlement refresh
                refreshArticleEntitlements
            };
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.OperationList#getThreadDescription()
     */
    @Override
    public String getThreadDescription()
    {
        // The article ID is used as the thread description, so several lists for the same article
        // share one label.
        return _article.getId();
    }
}
