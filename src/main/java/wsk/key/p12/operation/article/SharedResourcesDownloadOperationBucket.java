/*
 * Builds one bucket item for each shared resource that the article's parsed manifest references.
 * Each item starts a SharedResourceDownloadOperationList for its resource unless that resource is
 * already installed. _operationFactory is field-injected, so items can only be submitted after
 * injection. Success and failure hooks do nothing, and no initial download progress is supplied.
 */
package wsk.key.p12.operation.article;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.FileListDownloadProgress;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationBucket;
import wsk.key.p12.operation.OperationFactory;

public class SharedResourcesDownloadOperationBucket extends OperationBucket {
    /**
     * Filled by the injection adapter after construction; null until then.
     */
    @Inject OperationFactory _operationFactory;
    private final Collection _collection;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    public SharedResourcesDownloadOperationBucket(Collection collection,
                                                  Article article,
                                                  FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        _collection = collection;
        _article = article;
        _progressListener = progressListener;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        List<OperationBucketItem> itemList = new ArrayList<>();
        // The article's manifest must already be parsed. An article with no shared resources
        // yields an empty array.
        for (final ArticleSharedResource articleSharedResource :
                _article.getManifestJson().articleSharedResources.values()) {
            itemList.add(new OperationBucketItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // Skips a resource only when it reports installed, not on the individual
                    // download flags that the list itself checks.
                    return !articleSharedResource.getSharedResource().isInstalled();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                    // The list gets the listener passed to this bucket's constructor. It is
                    // started, rather than resumed as the list's own steps are, before being
                    // returned.
                    Operation op = _operationFactory.createSharedResourceDownloadOperationList(
                            _collection,
                            articleSharedResource,
                            _progressListener);
                    op.start();
                    return op;
                }
            });
        }
        // Copies the items into an array of the same size, keeping the map's iteration order.
        OperationBucketItem items[] = new OperationBucketItem[itemList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = itemList.get(i);
        }
        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Null means the bucket supplies no starting progress.
        return null;
    }

    @Override
    protected void onOperationSuccess() { }

    @Override
    protected void onOperationFailure() { }

    @Override
    public String getThreadDescription() {
        // Threads running this bucket are described by the article id.
        return _article.getId();
    }
}
