/*
 * Runs up to three steps for one shared resource used by an article: download its manifest JSON,
 * parse it, then download the resources it lists. getItems returns them in that order, each with a
 * check on the state its step leaves behind. Those states are the JSON flag, a non-null parsed
 * manifest, and the JSON_RESOURCES flag, so steps already done can be skipped when the list is run
 * again. Each item gets its operation from the shared resource, resumes it, and returns it.
 */
package wsk.key.p12.operation.article;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList {
    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourceDownloadOperationList(Collection collection,
                                               ArticleSharedResource articleSharedResource,
                                               FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        // Article and shared resource are read from the join once, at construction.
        _article = articleSharedResource.getArticle();
        _sharedResource = articleSharedResource.getSharedResource();
        _progressListener = progressListener;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem jsonDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // The operation comes from the shared resource rather than being built here, and
                // is resumed before it goes back to the list; the next two items follow the same
                // pattern.
                Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _article);
                op.resume();
                return op;
            }
        };
        OperationListItem jsonParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _sharedResource.getManifestJson() == null;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // Parsing needs no collection or article, only the manifest file already on disk.
                Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
                op.resume();
                return op;
            }
        };
        OperationListItem primaryDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // Only this step receives the progress listener; the JSON download operation is
                // built with a null listener.
                Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
                op.resume();
                return op;
            }
        };

        // Order matters. Parsing reads the downloaded manifest.json, and the resource download
        // dereferences the parsed manifest.
        return new OperationListItem[] {
                jsonDownload,
                jsonParse,
                primaryDownload
        };
    }
}
