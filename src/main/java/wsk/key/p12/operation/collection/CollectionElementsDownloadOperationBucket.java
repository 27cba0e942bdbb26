/*
 * The bucket base class gets its work from getItems, as items that each say whether they must run
 * and, when asked, create and start their own operation through the injected factory. The success
 * and failure hooks are empty and getInitialDownloadProgress returns null, so all progress and
 * outcome come from the two item operations. The thread is labelled with the collection id.
 */
package wsk.key.p12.operation.collection;

import javax.inject.Inject;

import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.FileListDownloadProgress;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationBucket;
import wsk.key.p12.operation.OperationFactory;

/**
 * Downloads what a pinned collection needs offline, side by side: every article of the collection,
 * and the browse page images unless they are already downloaded. The articles come first, so their
 * pin progress is the progress this bucket shows.
 */
public class CollectionElementsDownloadOperationBucket extends OperationBucket
{
	/**
	 * Field-injected, so it is null until the object graph has injected this bucket; no item may
	 * be submitted before that.
	 */
	@Inject OperationFactory _operationFactory;

	private final CollectionElement _collectionElement;
	private final FilteredCollection _collection;

	public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection)
	{
		_collectionElement = collectionElement;
		_collection = collection;
	}

	@Override
	protected OperationBucketItem[] getItems()
	{
		OperationBucketItem articles = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// The articles item is never skipped, whatever is already on disk.
				return true;
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				// This item ignores the listener it is given; only the browse page operation
				// receives one.
				Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
				op.start();
				return op;
			}
		};

		OperationBucketItem browsePage = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Skipped once the collection records its BROWSE_PAGE part as downloaded, so
				// pinning again only starts the articles operation.
				return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, listener);
				op.start();
				return op;
			}
		};

		// Articles stay first; swapping the order would change which item's progress the bucket
		// shows.
		return new OperationBucketItem[] { articles, browsePage };
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress()
	{
		return null;
	}

	@Override
	protected void onOperationSuccess()
	{
	}

	@Override
	protected void onOperationFailure()
	{
	}

	@Override
	public String getThreadDescription()
	{
		return _collection.getId();
	}
}
