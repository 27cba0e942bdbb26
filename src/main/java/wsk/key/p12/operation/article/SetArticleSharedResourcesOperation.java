/*
 * Copies the article-level shared resources from the article's manifest JSON onto the article,
 * then marks SHARED_RESOURCE_OBJECTS as downloaded and persists it, so a later run skips the work.
 */
package wsk.key.p12.operation.article;

import java.util.ArrayList;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

public class SetArticleSharedResourcesOperation extends Operation<OperationProgress> {

    private final Article _article;

    public SetArticleSharedResourcesOperation(Article article) {
        super(true);

        _isCancelable = true;
        _article = article;
    }

    @Override
    public void doWork() throws Throwable {

        if (!_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for article %s", _article.getId());

            // The map's values are copied into a new list, so the article holds its own list
            // rather than a view of the manifest map.
            _article.setArticleSharedResources(_key, new ArrayList<>(_article.getManifestJson().articleSharedResources.values()));

            _article.setDownloaded(_key, this, Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            _article.persist();

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for article %s", _article.getId());
        }
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
