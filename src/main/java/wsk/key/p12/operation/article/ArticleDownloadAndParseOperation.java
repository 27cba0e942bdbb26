/*
 * Runs two passes of the inherited download loop. doWork may first call the parent's doWork with
 * _layoutPhase set, so the overridden startDownloads fetches only the layout file and
 * onOperationSuccess skips its bookkeeping. It then parses that file into tiles and calls the
 * parent's doWork again for the assets. The two volatile flags are the state shared between doWork
 * and the hooks the parent calls back, and _enableTileDownloadUi is read once per run before any
 * hook runs. So doWork must set the flags before each parent pass, and parseLayoutFile must finish
 * before the asset pass, which reads the tiles it stored.
 */
package wsk.key.p12.operation.article;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.articlemodel.TileData;
import wsk.key.p12.articlemodel.parser.ArticleXmlReader;
import wsk.key.p12.articlemodel.parser.FolioXmlReader;
import wsk.key.p12.collectionview.controller.ArticleViewUtils;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.vo.ArticleManifestDescriptor;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.StreamFactory;

/**
 * The last step of an article download. For an HTML-index article it downloads every resource of
 * the manifest. Otherwise it downloads the article's layout file (Article.xml, or Folio.xml for a
 * legacy article) unless it is on disk, parses it into the article's tiles and size, and then,
 * unless the tile download UI is on (tiles are then fetched on demand), downloads every tile's
 * assets and marks the tiles installed. On success the article is flagged downloaded and parsed.
 * Sideloaded articles are only parsed from their local files.
 */
public class ArticleDownloadAndParseOperation extends AbstractArticleDownloadOperation
{
	private static final String ARTICLE_XML = "Article.xml";
	private static final String FOLIO_XML = "Folio.xml";

	/**
	 * Filled by injection rather than by the constructor, so it has to be injected before doWork
	 * runs, since doWork reads it on every run.
	 */
	@Inject PreferencesService _preferencesService;

	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ArticleXmlReader _articleXmlReader;
	private final FolioXmlReader _folioXmlReader;
	private final ArticleViewUtils _articleViewUtils;

	/**
	 * True while the layout file itself is downloaded, false while the assets are.
	 */
	private volatile boolean _layoutPhase = false;
	/**
	 * Read from preferences at the start of each doWork; when true, startDownloads skips tile
	 * assets and onOperationSuccess leaves the tiles' installed flags untouched.
	 */
	private volatile boolean _enableTileDownloadUi = false;

	public ArticleDownloadAndParseOperation(Article article,
			DownloadTaskProgressListener listener,
			DpsDownloadManager downloadManager,
			ThreadUtils threadUtils,
			SettingsService settingsService,
			FileUtils fileUtils,
			StreamFactory streamFactory,
			ArticleXmlReader articleXmlReader,
			FolioXmlReader folioXmlReader,
			ArticleViewUtils articleViewUtils) throws IOException
	{
		super(article, listener, downloadManager, threadUtils, null, settingsService);
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_articleXmlReader = articleXmlReader;
		_folioXmlReader = folioXmlReader;
		_articleViewUtils = articleViewUtils;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article download and parse for article:%s", _article.getId());
		_enableTileDownloadUi = _preferencesService.getBoolean("EnableTileDownloadUi", false);

		final ArticleManifestDescriptor manifest = _article.getManifest();
		// A null manifest counts as not HTML-index, so such articles take the layout-file path.
		final boolean htmlIndex = manifest != null && manifest.isHtmlIndexType();

		if (!htmlIndex)
		{
			final File layoutFile = _fileUtils.createFile(_article.getRoot(), getLayoutFileName());
			// A layout file already on disk from an earlier run is reused, and sideloaded articles
			// never download it; they are parsed from whatever their local folder holds.
			if (!layoutFile.exists() && !_article.isSideloaded())
			{
				// The flag has to be set around this parent pass, because startDownloads and
				// onOperationSuccess consult it to fetch only the layout file and to skip the
				// article bookkeeping.
				_layoutPhase = true;
				super.doWork();
				_layoutPhase = false;
				// If the layout pass ended in any state other than ACTIVE or PAUSED, the run stops
				// here without parsing or fetching assets.
				if (getState() != OperationState.ACTIVE && getState() != OperationState.PAUSED)
				{
					return;
				}
				// Checks for an interruption raised during the layout pass before the parse
				// begins.
				checkForInterruption();
			}

			// Parses when the layout part is not flagged downloaded or when no tiles are stored,
			// so a run that stopped after the download but before tiles were saved parses again;
			// otherwise the stored tiles are kept.
			if (!_article.isDownloaded(Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML) || _article.getTiles().isEmpty())
			{
				parseLayoutFile(layoutFile);
			}
		}

		// Second parent pass: with _layoutPhase false, startDownloads now queues the manifest
		// resources or the tile assets, and onOperationSuccess records the article as downloaded
		// and parsed.
		checkForInterruption();
		super.doWork();
	}

	/**
	 * Reads the layout file into tiles, stores them and the article's size and layout.
	 */
	private void parseLayoutFile(File layoutFile) throws Exception
	{
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Parsing %s of article:%s", layoutFile.getName(), _article.getId());
		final ArticleXmlReader.ParsedArticle parsed;
		// Uses the same name choice as the download, so a folio layout is always read with the
		// folio reader and anything else with the article reader.
		if (FOLIO_XML.equals(getLayoutFileName()))
		{
			parsed = _folioXmlReader.readFolioXml(_streamFactory.createFileInputStream(layoutFile), _article.getRoot());
		}
		else
		{
			parsed = _articleXmlReader.readArticleXml(_streamFactory.createFileInputStream(layoutFile), _article.getRoot());
		}

		// Old tiles are purged before the new ones are stored, so a reparse never leaves tiles
		// from an earlier layout; indices restart at 0 in parsed order.
		_article.purgeTiles(_key, this);
		List<Tile> tiles = new ArrayList<Tile>();
		int index = 0;
		for (TileData tileData : parsed.tiles)
		{
			Tile tile = new Tile(_article, index++, tileData);
			tile.persist();
			tiles.add(tile);
		}
		_article.setTiles(_key, tiles);
		_article.setLayout(_key, parsed.dimension, parsed.layoutType);
		// Recording this part is what lets a later doWork skip parsing while tiles are present.
		_article.setDownloaded(_key, this, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
		_article.persist();
	}

	/**
	 * Sideloaded articles are classified by inspecting their local directory, the others by the
	 * legacy folio flag; download and parse both call this, so they always agree on the file.
	 */
	private String getLayoutFileName()
	{
		boolean folio;
		if (_article.isSideloaded())
		{
			folio = _articleViewUtils.getSideloadedDirectoryType(_article.getRoot()) == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE;
		}
		else
		{
			folio = _article.isLegacyFolioFormat();
		}
		return folio ? FOLIO_XML : ARTICLE_XML;
	}

	@Override
	protected void startDownloads() throws IOException
	{
		// During the layout pass only the layout file is queued, with the checksum getMD5 gives
		// for that name, and nothing else is fetched.
		if (_layoutPhase)
		{
			String source = getLayoutFileName();
			prepareAndStartDownload(source, getMD5(source), true);
			return;
		}
		// Sideloaded articles have nothing to download, so the asset pass starts no downloads.
		if (_article.isSideloaded())
		{
			return;
		}

		final ArticleManifestDescriptor manifest = _article.getManifest();
		if (manifest != null && manifest.isHtmlIndexType())
		{
			// HTML-index articles have no parsed tiles here; every manifest resource is queued
			// instead.
			for (Resource resource : manifest.resources.values())
			{
				prepareAndStartDownload(resource, true);
			}
		}
		else if (!_enableTileDownloadUi)
		{
			for (Tile tile : _article.getTiles())
			{
				// Installed tiles are skipped, so a resumed run fetches only what is still
				// missing.
				if (!tile.isInstalled())
				{
					prepareAndStartDownload(tile.getTileData().getAssets(), true);
				}
			}
		}
	}

	@Override
	protected void onOperationSuccess() throws Throwable
	{
		// Success of the layout pass only means the layout file arrived; the article must not be
		// marked complete yet.
		if (_layoutPhase)
		{
			return;
		}
		// Tiles are flagged installed only here, after all asset downloads of the pass succeeded.
		if (!_enableTileDownloadUi)
		{
			for (Tile tile : _article.getTiles())
			{
				if (!tile.isInstalled())
				{
					tile.setInstalled(_key, true);
					tile.persist();
				}
			}
		}
		_article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS);
		_article.setParsed(_key, this, true);
		// A persistence failure is logged and rethrown, so the caller sees it rather than only the
		// log entry.
		try
		{
			_article.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
			throw e;
		}
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article download and parse for article:%s", _article.getId());
	}

	@Override
	protected void onOperationFailure()
	{
		String errorMessage = "Failed article download and parse for article " + _article.getId();
		DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
		// Besides the local warning, an ArticleDownloadError event carrying the article id is
		// sent.
		_loggingService.createLogBuilder()
				.setEntityId(_article.getId())
				.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
				.setMessage(errorMessage)
				.send();
	}

	/**
	 * cancel, pause and resume only add logging; the parent decides the result.
	 */
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse for article:%s", _article.getId());
		return super.cancel();
	}

	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse for article:%s", _article.getId());
		return super.pause();
	}

	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse for article:%s", _article.getId());
		return super.resume();
	}
}
