/*
 * Starts one download for each tile's browse thumbnail and one for each shared resource in the
 * article's manifest. Once they all succeed, it marks the article's PRE_DOWNLOADED_ASSETS part and
 * persists the article. That part is one of the flags ArticleDownloadAndParseOperationList checks
 * before skipping its final step. Cancel, pause and resume only add debug logging before deferring
 * to the superclass.
 */
package wsk.key.p12.operation.article;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Pre-downloads the browse thumbnails of an article's tiles and the shared
 * resources listed in its manifest.
 */
public class ArticlePreDownloadOperation extends AbstractArticleDownloadOperation {

	public ArticlePreDownloadOperation(Article article, FileListDownloadOperation.DownloadTaskProgressListener listener,
			DpsDownloadManager downloadManager, ThreadUtils ops, SettingsService settingsService) throws IOException {
		super(article, listener, downloadManager, ops, null, settingsService);
	}

	@Override
	protected void startDownloads() throws IOException {
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Beginning article pre-download for article:%s",
				_article.getId());
		List<Tile> tiles = _article.getTiles();
		for (Tile tile : tiles) {
			// Every tile is dereferenced through getTileData(), so each tile must have tile data
			// for this loop to finish.
			prepareAndStartDownload(tile.getTileData().browseThumbnail, true);
		}
		// getManifest() is used without a null check, so the article must already have a parsed
		// manifest. A null sharedResources array is allowed and simply skips the resource
		// downloads.
		Resource[] resources = _article.getManifest().sharedResources;
		if (resources != null) {
			for (Resource resource : resources) {
				prepareAndStartDownload(resource, true);
			}
		}
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Cancelling article pre-download for article:%s",
				_article.getId());
		return super.cancel();
	}

	@Override
	public boolean pause() {
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Pausing article pre-download for article:%s",
				_article.getId());
		return super.pause();
	}

	@Override
	public boolean resume() {
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Resuming article pre-download for article:%s",
				_article.getId());
		return super.resume();
	}

	@Override
	protected void onOperationSuccess() {
		// Set in memory first; if persisting then fails, the error is logged and reported with an
		// ArticleDownloadError event, and the success log still follows.
		_article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS);
		try {
			_article.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
			_loggingService.createLogBuilder()
					.setEntityId(_article.getId())
					.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
					.setMessage("Failed to persist Article changes")
					.send();
		}
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
				"Successful article pre-download for article:%s",
				_article.getId());
	}

	@Override
	protected void onOperationFailure() {
		// Failure is only logged as a warning and sent as an ArticleDownloadError event; no
		// article download part is changed here.
		String errorMessage = "Failed article pre-download for article"
				+ _article.getId();
		DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
		_loggingService.createLogBuilder()
				.setEntityId(_article.getId())
				.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
				.setMessage(errorMessage)
				.send();
	}

}
