/*
 * Per-tile download step built on the article download base class. The constructor hands the
 * article and the shared services to that class. startDownloads passes the tile's asset list to
 * prepareAndStartDownload. The success and failure hooks run when the base class reports the
 * outcome: success records installation under the operation's key, and failure both logs locally
 * and reports remotely.
 */
package wsk.key.p12.operation.article;

import java.io.IOException;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Tile;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Downloads the assets of one tile of an article (its content, thumbnail and overlay files) and
 * marks the tile installed. The tile owns the operation; the article's folders hold the files.
 */
public class TileDownloadOperation extends AbstractArticleDownloadOperation
{
	/**
	 * The tile whose assets are fetched; the article itself is the base class's _article.
	 */
	private final Tile _tile;

	public TileDownloadOperation(Article article, Tile tile, DownloadTaskProgressListener listener, DpsDownloadManager downloadManager,
			ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService) throws IOException
	{
		super(article, listener, downloadManager, threadUtils, executor, settingsService);
		_tile = tile;
	}

	@Override
	protected void startDownloads() throws IOException
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning download of tile %d of article:%s", _tile.getIndex(), _article.getId());
		// The whole asset list of the tile's data goes to the base class as one batch.
		prepareAndStartDownload(_tile.getTileData().getAssets(), true);
	}

	@Override
	protected void onOperationSuccess() throws Throwable
	{
		// The flag is set under this operation's _key, then persist() stores it.
		_tile.setInstalled(_key, true);
		_tile.persist();
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful download of tile %d of article:%s", _tile.getIndex(), _article.getId());
	}

	@Override
	protected void onOperationFailure()
	{
		// One message serves both the local warning log and the remote ArticleDownloadError event,
		// which is keyed by the article id.
		String errorMessage = "Failed download of tile " + _tile.getIndex() + " of article " + _article.getId();
		DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
		_loggingService.createLogBuilder()
				.setEntityId(_article.getId())
				.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
				.setMessage(errorMessage)
				.send();
	}
}
