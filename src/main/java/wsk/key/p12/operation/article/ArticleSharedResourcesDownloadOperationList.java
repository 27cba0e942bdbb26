/*
 * Builds four ordered steps for an article's shared resources: download the JSON manifest, parse
 * it, download any shared resources not yet installed, and create the article-to-resource joins.
 * Each item decides from the article's current state whether it is needed. It then starts an
 * operation from the injected OperationFactory and returns it. The factory is field-injected, so
 * getItems' operations can only be created after the injection adapter has run.
 */
package wsk.key.p12.operation.article;

import javax.inject.Inject;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;

/**
 * Provides an easy to read set of operations for downloading an article's
 * json manifest, parsing it into the required objects, downloading any shared
 * resources and setting up the article/shared resource join tables.
 */
public class ArticleSharedResourcesDownloadOperationList extends OperationList {

	/**
	 * Set by the injection adapter after construction; it is null until then, and every
	 * submitOperation below dereferences it.
	 */
	@Inject
	OperationFactory _operationFactory;

	private final CollectionElement _collectionElement;
	private final Article _article;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	public ArticleSharedResourcesDownloadOperationList(Article article,
			CollectionElement collectionElement,
			FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		_collectionElement = collectionElement;
		_article = article;
		_progressListener = progressListener;
	}

	@Override
	protected OperationListItem[] getItems() {
		// Define all of our subOperations
		// 1. Download the JSON manifest
		OperationListItem manifestJsonDownload = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// Keyed on SHARED_RESOURCE_OBJECTS, the same part the final join step checks, so
				// both steps are needed together unless an upgrade is pending.
				return _article.isUpgradePending()
						|| !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _operationFactory.createManifestJsonDownloadOperation(
						_article, _collectionElement.getCollection());
				op.start();
				return op;
			}

		};

		// 2. Parse the manifest JSON
		OperationListItem manifestJsonParse = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// Example: the parsed manifest lists 3 shared resources but the article holds 2
				// shared-resource joins, so 3 != 2 and the manifest is parsed again; a missing
				// manifest JSON short-circuits to true.
				return _article.getManifestJson() == null
						|| _article.getManifestJson().sharedResources.size() != _article
								.getArticleSharedResources().size();
			}

			@Override
			public Operation<OperationProgress> submitOperation()
					throws Operation.DoubleStartException {
				Operation op = _operationFactory.createManifestJsonParseOperation(
						_article);
				op.start();
				return op;
			}

		};

		// 3. Download all of the shared resources
		OperationListItem sharedResourceDownloads = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				boolean needsOperation = false;
				// getManifestJson() is used without a null check, so this relies on the JSON
				// having been parsed. It returns true on the first uninstalled resource, and false
				// for an empty map.
				for (ArticleSharedResource resource : _article.getManifestJson().articleSharedResources.values()) {
					if (!resource.getSharedResource().isInstalled()) {
						needsOperation = true;
						break;
					}
				}
				return needsOperation;
			}

			@Override
			public Operation<OperationProgress> submitOperation()
					throws Operation.DoubleStartException {
				Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(
						_collectionElement.getCollection(), _article, _progressListener);
				op.start();
				return op;
			}

		};

		// 4. Lastly, setup the connections between article and shared resources
		OperationListItem setArticleSharedResources = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				return !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _operationFactory.createSetArticleSharedResourcesOperation(
						_article);
				op.start();
				return op;
			}

		};

		// Array order puts the manifest download and parse before the resource downloads and
		// joins, which read the parsed manifest.
		return new OperationListItem[] {
				manifestJsonDownload,
				manifestJsonParse,
				sharedResourceDownloads,
				setArticleSharedResources
		};
	}

	@Override
	public String getThreadDescription() {
		// The thread description is the article id.
		return _article.getId();
	}

}
