/*
 * Builds two items, each pairing a check of whether work is needed with a way to create and start
 * an operation list through the injected factory, passing on the listener it receives. Both items
 * work on the article and collection element given at construction. Success and failure hooks do
 * nothing, and no initial progress is supplied.
 */
package wsk.key.p12.operation.article;

import javax.inject.Inject;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.FileListDownloadProgress;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationBucket;
import wsk.key.p12.operation.OperationFactory;

/**
 * Downloads and parses an article and, side by side, its shared resources. The article's own list
 * comes first, so its progress is the progress this bucket shows. Shared resources are fetched
 * only for articles that have a content manifest (not legacy, not sideloaded) and are not joined
 * to all their installed shared resources yet.
 */
public class ArticleDownloadAndParseOperationBucket extends OperationBucket
{
	/**
	 * Injected after construction; both items' submitOperation calls need it set.
	 */
	@Inject OperationFactory _operationFactory;

	private final CollectionElement _collectionElement;
	private final Article _article;

	public ArticleDownloadAndParseOperationBucket(CollectionElement collectionElement, Article article)
	{
		_collectionElement = collectionElement;
		_article = article;
	}

	@Override
	protected OperationBucketItem[] getItems()
	{
		OperationBucketItem downloadAndParse = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Any one condition suffices: not installed, not yet parsed, or an upgrade
				// pending.
				return !_article.isInstalled(true) || !_article.isParsed() || _article.isUpgradePending();
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createArticleDownloadAndParseOperationList(_article, _collectionElement, listener);
				// Started before it is returned, so the caller always receives a running
				// operation.
				op.start();
				return op;
			}
		};

		OperationBucketItem sharedResources = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				// Legacy folio articles, sideloaded articles and those without a content href
				// never fetch shared resources.
				if (_article.isLegacyFolioFormat() || _article.isSideloaded() || _article.getContentHref() == null)
				{
					return false;
				}
				// If the shared-resource list itself was never downloaded, work is needed whatever
				// is installed.
				if (!_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS))
				{
					return true;
				}
				// Otherwise any joined shared resource not yet installed calls for a run; an empty
				// join list means nothing to do.
				for (ArticleSharedResource articleSharedResource : _article.getArticleSharedResources())
				{
					if (!articleSharedResource.getSharedResource().isInstalled())
					{
						return true;
					}
				}
				return false;
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
			{
				Operation op = _operationFactory.createArticleSharedResourcesDownloadOperationList(_article, _collectionElement, listener);
				op.start();
				return op;
			}
		};

		return new OperationBucketItem[] { downloadAndParse, sharedResources };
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
		return _article.getId();
	}
}
