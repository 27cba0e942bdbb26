package wsk.key.p12.operation.article;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import wsk.key.p12.articlemodel.Asset;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.downloadmanager.DpsDownloadTask;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.model.vo.ArticleManifestDescriptor;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.FileListDownloadProgress;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Base for article downloads. It fetches resources relative to the manifest's delivery URL into
 * the article's temp root, with the article's root as target. The manifest's resource list filters
 * sources and supplies checksums.
 */
public abstract class AbstractArticleDownloadOperation extends FileListDownloadOperation {
	@Inject LoggingService		_loggingService;
	
	protected final Article					_article;
	private final Map<String, Resource>		_validResources;
	private final String _manifestDownloadUrl;
	
	/**
	 * Creates an operation that downloads the article into its temporary root and targets its root.
	 * 
	 * @param article target article
	 * @param listener progress listener
	 * @param downloadManager The download manager to leverage for file retrieval
	 * @param threadUtils Needed for scheduling
	 * @param executor Executor to post work
	 */
	public AbstractArticleDownloadOperation(	Article article,
										DownloadTaskProgressListener listener,
										DpsDownloadManager downloadManager,
										ThreadUtils threadUtils,
										BackgroundExecutor executor,
										SettingsService settingsService,
										boolean isStateChanging) throws IOException
	{
		// Passes isStateChanging through; the other constructor always passes true.
		super(isStateChanging, article.getTempRoot(), article.getRoot(), listener, downloadManager, threadUtils, executor, settingsService);
		_article	= article;
		ArticleManifestDescriptor manifest = _article.getManifest();
		// Without a manifest, _validResources stays null. shouldDownload then accepts every source
		// and getMD5 returns null.
		_validResources = manifest == null ? null : manifest.resources;
		// Relies on _settingsService already being set when the superclass constructor returns.
		_manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
	}
	
	public AbstractArticleDownloadOperation(	Article article,
			DownloadTaskProgressListener listener,
			DpsDownloadManager downloadManager,
			ThreadUtils threadUtils,
			BackgroundExecutor executor,
			SettingsService settingsService) throws IOException
	{
		// Same setup as the other constructor, with isStateChanging fixed to true.
		super(true, article.getTempRoot(), article.getRoot(), listener, downloadManager, threadUtils, executor, settingsService);
		_article	= article;
		ArticleManifestDescriptor manifest = _article.getManifest();
		_validResources = manifest == null ? null : manifest.resources;
		_manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
	}
	
	@Override
	protected Purgeable getPurgeable()
	{
		return _article;
	}
	
	@Override
	protected void prepareDownloads() throws Exception
	{
		
	}
	
	/**
	 * Returns null for legacy Folio articles. Otherwise the maximum is the sum of the manifest
	 * lengths behind the pending tasks: tasks with lengths 1200 and 800 give 2000. Unlike the
	 * constructor, this path needs a non-null manifest.
	 */
	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		OperationProgress result;
		
		// Legacy Folio articles report no progress.
		if(!_article.isLegacyFolioFormat())
		{
			int maxProgress = 0;
			HashMap<String, Resource> resources = _article.getManifest().resources;
							
			// Sum the manifest length of the resource behind each pending download task.
			for(DpsDownloadTask task : pendingDownloads.values())
			{
				// _taskToSourceMap comes from the superclass and maps each task back to the source
				// it was started for.
				String source = _taskToSourceMap.get(task);
				
				// Tasks without a known source don't count towards the maximum.
				if(source != null)
				{			
					Resource resource = resources.get(source);
							
					if(resource != null)
					{
						maxProgress += resource.length;
					}
					else
					{
						DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not " +
								"contribute to maximum download progress. %s", source);
					}
				}
			}	
			
			result = new FileListDownloadProgress(maxProgress);
		}
		else
		{
			result = null;
		}
		
		return(result);
	}
	
	/**
	 * Prepares a download for the specified resource and launches if this is configured to start immediately. 
	 * 
	 * @param resource The resource to prepare the download for
	 * @param start True to immediately start the download, false to start it manually
	 */
	protected final DpsDownloadTask prepareAndStartDownload(Resource resource, boolean start) throws IOException
	{
		// A null resource yields null. Otherwise the resource's own md5 is used directly, without
		// a manifest lookup.
		return(resource == null ? null : prepareAndStartDownload(resource.href, resource.md5, start));
	}
	
	/**
	 * Prepares a download for the specified set of assets and launches if this is configured to start immediately. 
	 * 
	 * @param assets The assets to prepare and start
	 * @param start true to start immediately
	 * @throws IOException thrown on error
	 */
	protected final void prepareAndStartDownload(List<Asset> assets, boolean start) throws IOException
	{
		if(assets != null)
		{
			for(Asset asset : assets)
			{
				// The returned tasks are discarded. Null entries are skipped by the single-asset
				// overload, and a null list does nothing.
				prepareAndStartDownload(asset, start);
			}
		}
	}
	
	/**
	 * Prepares a download for the specified article asset and launches if this is configured to start immediately. 
	 * 
	 * @param asset The asset to prepare and start
	 * @param start true to start immediately
	 * @throws IOException thrown on error
	 */
	protected final void prepareAndStartDownload(Asset asset, boolean start) throws IOException
	{
		if(asset != null)
		{
			// The checksum is looked up by source in the manifest. A source that is not listed
			// gets null, which means no integrity check.
			prepareAndStartDownload(asset.source, getMD5(asset.source), start);
		}
	}
	
	/**
	 * Prepares a download for the given source relative to the manifest's delivery URL. Returns null if the source is null.
	 * 
	 * @param source location of the resource
	 * @param md5 expected md5 of the resource, or null for no integrity check
	 * @param start true to start immediately
	 */
	protected final DpsDownloadTask prepareAndStartDownload(String source, String md5, boolean start) throws IOException
	{
		// Every source resolves against the manifest URL, which is computed once in the
		// constructor.
		return (source == null ? null : prepareAndStartDownload(_manifestDownloadUrl, source, md5, start));
	}
	
	/**
	 * Without a manifest every source is downloaded; otherwise only the sources listed in the manifest.
	 * 
	 * @param source location of resource to be downloaded
	 */
	@Override
	protected boolean shouldDownload(String source)
	{
		// Requires an exact key match: the source string must equal the manifest key.
		return(_validResources == null || _validResources.containsKey(source));
	}
	
	/**
	 * Null when there is no manifest, when the source is not listed, or when the listed resource
	 * has no md5.
	 */
	protected String getMD5(String source)
	{
		String md5 = null;
		
		if(_validResources != null)
		{
			Resource res = _validResources.get(source);
			
			if(res != null)
			{
				md5 = res.md5;
			}
		}
		
		return(md5);
	}

	@Override
	public String getThreadDescription() {
		// The article id describes the thread running this operation.
		return _article.getId();
	}

}
