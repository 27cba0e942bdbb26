/*
 * Runs at most two steps for one article: an update when the article is a shell or
 * ArticleViewUtils says it needs updating, then a download-and-parse when it is not installed or
 * not parsed. Both checks read live article state, so each step is skipped when its condition
 * already holds. The view utilities and operation factory are field-injected and must be set
 * before getItems' items are evaluated or submitted.
 */
package wsk.key.p12.operation.article;

import java.io.FileNotFoundException;

import javax.inject.Inject;

import wsk.key.p12.collectionview.controller.ArticleViewUtils;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;

/**
 * Updates an article when it is a shell or needs an update, then downloads
 * and parses it when it is not yet installed or parsed.
 */
public class ArticleUpdateAndDownloadOperationList extends OperationList {

	/**
	 * Filled by the injection adapter after construction; the update check below dereferences it
	 * without a null check.
	 */
	@Inject
	ArticleViewUtils _articleViewUtils;
	@Inject
	OperationFactory _operationFactory;

	private final Collection _collection;
	private final CollectionElement _collectionElement;
	private final Article _article;

	public ArticleUpdateAndDownloadOperationList(Collection collection,
			CollectionElement collectionElement, Article article) {
		_collection = collection;
		_collectionElement = collectionElement;
		_article = article;
	}

	@Override
	protected OperationListItem[] getItems() {

		OperationListItem articleUpdate = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// A shell article always takes the update path, and needsUpdateOperation is only
				// consulted for non-shell articles.
				return _article.isShell()
						|| _articleViewUtils.needsUpdateOperation(_article, _collection);
			}

			@Override
			public Operation<OperationProgress> submitOperation()
					throws Operation.DoubleStartException, FileNotFoundException {
				Operation op = _operationFactory.createArticleUpdateOperationList(
						_article, _collection);
				op.start();
				return op;
			}
		};

		OperationListItem articleDownload = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// Either condition alone is enough; for example, an installed but unparsed article
				// still gets the download-and-parse bucket.
				return !_article.isInstalled(true)
						|| !_article.isParsed();
			}

			@Override
			public Operation<OperationProgress> submitOperation()
					throws Operation.DoubleStartException, FileNotFoundException {
				Operation op = _operationFactory
						.createArticleDownloadAndParseOperationBucket(_article,
								_collectionElement);
				op.start();
				return op;
			}
		};

		// The update comes first, so the download check runs against the article as the update
		// leaves it.
		return new OperationListItem[] {
				articleUpdate,
				articleDownload
		};
	}

}
