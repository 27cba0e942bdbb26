/*
 * Builds the ordered steps that fetch and prepare one article: download the XML manifest, parse
 * it, optionally pre-download article and overlay assets, then download and parse the article
 * itself. Each step is an anonymous OperationListItem. Its needsToPerformOperation reads the
 * article's current state, so work that is already done can be skipped. Its submitOperation asks
 * the shared OperationFactory for an operation, starts it and returns it. The tile-download-UI
 * preference is read once in the constructor. That one value decides both whether the pre-download
 * step is included and whether the final step checks that every tile is installed.
 */
package wsk.key.p12.operation.article;

import java.io.IOException;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.vo.ArticleManifestDescriptor;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.utils.PreferencesService;

/**
 * Provides an easy to read set of opeartions for downloading and parsing an
 * article & overlays, as well as provides a convenient controlable grouping of
 * operations so download/parse of an article can be paused , cancelled, and
 * resumed.
 */
public class ArticleDownloadAndParseOperationList extends OperationList {

	/**
	 * The collection element supplies the collection for the manifest download; the article id is
	 * cached here for log messages.
	 */
	private final CollectionElement _collectionElement;
	private final Article _article;
	private final String _articleId;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
	private final PreferencesService _preferencesService;
	private final OperationFactory _operationFactory;
	private final boolean _enableTileDownloadUi;

	public ArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement,
			FileListDownloadOperation.DownloadTaskProgressListener progressListener,
			PreferencesService preferencesService, OperationFactory operationFactory) {
		_collectionElement = collectionElement;
		_article = article;
		_articleId = article.getId();
		_progressListener = progressListener;
		_preferencesService = preferencesService;
		_operationFactory = operationFactory;
		// Read once per list with a default of false, so the set of items and the tile check in
		// getItems stay consistent for this list's lifetime even if the preference changes later.
		_enableTileDownloadUi = _preferencesService.getBoolean("EnableTileDownloadUi", false);
	}

	/**
	 * Builds a fresh array of items on each call; every item closes over the article and factory
	 * fields rather than holding state of its own.
	 */
	@Override
	protected OperationListItem[] getItems() {
		// define our collection of OperationListItems
		OperationListItem manifestDownload = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// A pending upgrade forces a fresh manifest download even when MANIFEST_XML is
				// already marked downloaded.
				return _article.isUpgradePending()
						|| !_article.isDownloaded(Article.DownloadPart.MANIFEST_XML);
			}

			@Override
			public Operation<OperationProgress> submitOperation()
					throws IOException, Operation.DoubleStartException {
				// The operation is started before it is returned, so whatever receives it gets one
				// that is already running.
				Operation operation = _operationFactory.createManifestXmlDownload(_article,
						_collectionElement.getCollection());
				operation.start();
				return operation;
			}

		};

		OperationListItem manifestParse = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// The && binds tighter than ||. For example, with no pending upgrade, a null
				// manifest and legacy folio format, this evaluates to false || (true && false) =
				// false, and the parse is skipped.
				return _article.isUpgradePending()
						||
						_article.getManifest() == null && !_article.isLegacyFolioFormat();
			}

			@Override
			public Operation<OperationProgress> submitOperation()
					throws Operation.DoubleStartException {
				Operation operation = _operationFactory.createManifestXmlParse(_article);
				operation.start();
				return operation;
			}

		};

		OperationListItem articleDownloadAndParse = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// Example: pre-download assets are downloaded, the article is parsed and the tile
				// UI is off. If one of three tiles is not installed, this returns true at once.
				// With the tile UI on, the same article needs nothing, because tiles are not
				// inspected.
				boolean needsOperation = true;
				if (_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS) &&
						_article.isParsed()) {
					// No more operations are necessary provided:
					// 1. The "pre-download" assets have been downloaded, AND
					// 2. The article has been parsed, AND
					// 3. Without the tile download UI, every tile is installed
					if (!_enableTileDownloadUi) {
						for (Tile tile : _article.getTiles()) {
							if (!tile.isInstalled()) {
								return true;
							}
						}
					}
					// Reached only when assets are downloaded, the article is parsed, and either
					// the tile UI is on or every tile, including none, is installed.
					needsOperation = false;
				}
				return needsOperation;
			}

			@Override
			public Operation<OperationProgress> submitOperation()
					throws IOException, Operation.DoubleStartException {
				Operation operation = _operationFactory.createArticleDownloadAndParse(
						_article, _progressListener);
				operation.start();
				return operation;
			}

		};

		OperationListItem[] items;
		// Without the tile UI there are three steps; with it, the pre-download step sits between
		// manifest parse and the full download so its assets are fetched first.
		if (!_enableTileDownloadUi) {
			items = new OperationListItem[] {
					manifestDownload,
					manifestParse,
					articleDownloadAndParse
			};
		} else {
			OperationListItem articleAndOverlaysDownload = new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					// Needed while the article and overlays XML is missing,
					// unless there is no manifest or it is an HTML index
					ArticleManifestDescriptor manifest = _article.getManifest();
					// Returns false when the manifest is null or is an HTML index, so articles
					// without a parsed manifest never reach createArticlePreDownload from here.
					return !_article.isDownloaded(Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML)
							&& manifest != null && !manifest.isHtmlIndexType();
				}

				@Override
				public Operation<OperationProgress> submitOperation()
						throws IOException, Operation.DoubleStartException {
					Operation operation = _operationFactory.createArticlePreDownload(
							_article, _progressListener);
					operation.start();
					return operation;
				}
			};
			items = new OperationListItem[] {
					manifestDownload,
					manifestParse,
					articleAndOverlaysDownload,
					articleDownloadAndParse
			};
		}
		return items;
	}

	@Override
	public boolean cancel() {
		// Logs with the id captured at construction, then leaves the actual cancellation to
		// OperationList; pause and resume follow the same pattern.
		DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Cancelling article download and parse OperationList for article: %s",
				_articleId);
		return super.cancel();
	}

	@Override
	public boolean pause() {
		DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Pausing article download and parse OperationList for article: %s",
				_articleId);
		return super.pause();
	}

	@Override
	public boolean resume() {
		DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Resuming article download and parse OperationList for article: %s",
				_articleId);
		return super.resume();
	}

	@Override
	public String getThreadDescription() {
		// Reads the id from the article on each call instead of using the cached _articleId.
		return _article.getId();
	}

}
