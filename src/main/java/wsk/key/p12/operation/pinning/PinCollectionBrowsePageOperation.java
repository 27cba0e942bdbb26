/*
 * doWork first blocks purging of the collection and persists a DOWNLOAD_INITIATED flag, then
 * builds a list of image requests: the background image when the layout uses one, and a thumbnail
 * for each element shown on the browse page, sized by the card's distilled template for the
 * current orientation when there is one. Each image is first looked up in Glide's disk cache and
 * copied into the collection root; only misses become DownloadRequests. The base class's doWork
 * then runs, and startDownloads turns each queued request into a download.
 */
package wsk.key.p12.operation.pinning;

import android.util.SparseArray;

import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.downloadmanager.DpsDownloadTask;
import wsk.key.p12.glide.DpsDiskLruCacheWrapper;
import wsk.key.p12.glide.DpsGlideUrl;
import wsk.key.p12.glide.DpsOriginalKey;
import wsk.key.p12.glide.DpsSafeKeyGenerator;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.CardMatrix;
import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.DistilledCardTemplate;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.LayoutCardTemplate;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Downloads the images needed to display the associated FilteredCollection's browse page, copying
 * them from the Glide disk cache where possible.
 * 
 * Sets the FilteredCollection.DownloadPart.BROWSE_PAGE flag after the browse page has successfully
 * downloaded.
 */

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation
{
	/**
	 * Static, so one lock is shared by every instance; directory creation under the collection
	 * root is serialized across all of them.
	 */
	private final static Object		DIRECTORY_LOCK_FINAL	= new Object();

	@Inject DpsSafeKeyGenerator		_safeKeyGenerator;
	@Inject PurgeManager			_purgeManager;

	/**
	 * Filled only by doWork before super.doWork and read by startDownloads; a browse page served
	 * entirely from the Glide cache leaves it empty.
	 */
	private final ArrayList<DownloadRequest>	_downloadRequests	= new ArrayList<DownloadRequest>();
	private final FilteredCollection			_collection;

	private final String						_collectionId;
	private final DeviceUtils					_deviceUtils;

	/**
	 * Holds the arguments later passed to prepareAndStartDownload: source URL, temp root,
	 * destination root and file name.
	 */
	private class DownloadRequest
	{
		public String	url;
		public File		tempRoot;
		public File		destRoot;
		public String	fileName;
	}


	public PinCollectionBrowsePageOperation(FilteredCollection collection,
			FileListDownloadOperation.DownloadTaskProgressListener progressListener,
			DpsDownloadManager downloadManager, BackgroundExecutor executor,
			ThreadUtils threadUtils, SettingsService settingsService, DeviceUtils deviceUtils)
			throws IOException
	{
		super(true, collection.getTempRoot(), collection.getRoot(), progressListener,
				downloadManager, threadUtils, executor, settingsService);
		_collection = collection;
		_collectionId = collection.getId();
		_deviceUtils = deviceUtils;
	}


	@Override
	protected Purgeable getPurgeable()
	{
		return _collection;
	}


	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s",
				_collectionId);
		for (DownloadRequest request : _downloadRequests)
		{
			DpsLog.v(DpsLogCategory.PINNING,
					"PinCollectionBrowsePageOperation: initiate download %s", request.url);
			prepareAndStartDownload(request.url, request.tempRoot, request.destRoot,
					request.fileName, null, null, true);
		}
	}


	@Override
	protected boolean shouldDownload(String source)
	{
		// Every source is accepted, since cache hits were already left out when the request list
		// was built.
		return true;
	}


	@Override
	protected void prepareDownloads() throws Exception
	{
		// do nothing.
	}


	@Override
	public void doWork() throws Throwable
	{

		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s",
				_collectionId);

		// The purge blocker is registered and DOWNLOAD_INITIATED persisted before any image is
		// fetched, so that flag is stored even if the download later fails.
		_purgeManager.registerPurgeBlocker(_collection, _collection, true);
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
		_collection.persist();

		Layout layout = _collection.getLayout();
		// Requires both a background-image layout and a non-null background href; the URL itself
		// is built from the collection's dynamic thumbnail default href.
		if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null)
		{
			String backgroundImageUrl = _settingsService.createDeliveryUrl(_collection.getId(),
					_collection.getDynamicThumbnailHref().getDefaultHref());
			DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(_collection, backgroundImageUrl, null);
			// The same key drives both the cache lookup and the file name, so an image copied from
			// the cache and one downloaded later get the same name under the collection root.
			DpsOriginalKey cacheKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(),
					EmptySignature.obtain());
			String fileName = _safeKeyGenerator.getSafeKey(cacheKey);
			if (!getImageFromGlide(cacheKey, fileName))
			{
				DownloadRequest downloadRequest = new DownloadRequest();
				downloadRequest.url = backgroundImageUrl;
				downloadRequest.tempRoot = _collection.getTempRoot();
				downloadRequest.destRoot = _collection.getRoot();
				downloadRequest.fileName = fileName;
				_downloadRequests.add(downloadRequest);
			}

		}
		// Keyed by template index; a null entry marks a template with no distilled form for the
		// current orientation and later selects the default thumbnail href.
		SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<DistilledCardTemplate>();
		CardMatrix cardMatrix = _collection.getMatrix();
		for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
		{
			CardTemplate template = layoutTemplate.getCardTemplate();
			if (template.hasDistilled(cardMatrix, _deviceUtils.getCurrentOrientation()))
			{
				distilledTemplates.put(template.getIndex(),
						template.getDistilled(cardMatrix, _deviceUtils.getCurrentOrientation()));
			}
			else
			{
				distilledTemplates.put(template.getIndex(), null);
			}
		}
		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		for (ISignalingPagedChunk chunk : chunks)
		{
			List<CollectionElement> collectionElements = chunk.getElementsClone();
			for (CollectionElement collectionElement : collectionElements)
			{
				// Let the purge or pinning operation be interrupted at any time from the caller.
				checkForInterruption();

				ContentElement contentElement = collectionElement.getContentElement();

				// Non-article elements are always included; articles are skipped only when
				// hideFromBrowsePage is true.
				if (!(contentElement instanceof Article)
						|| !((Article) contentElement).hideFromBrowsePage())
				{
					String url;
					// SparseArray.get returns null for an index that was never put, so such an
					// element also falls back to the default href.
					DistilledCardTemplate cardTemplate = distilledTemplates
							.get(collectionElement.getCardTemplate().getIndex());
					if (cardTemplate != null)
					{
						// With a distilled template, the thumbnail href is requested at the
						// template image's width and height.
						url = _settingsService.createDeliveryUrl(contentElement.getId(),
								contentElement.getDynamicThumbnailHref().getHrefForSize(
										cardTemplate.image.width, cardTemplate.image.height));
					}
					else
					{
						url = _settingsService.createDeliveryUrl(contentElement.getId(),
								contentElement.getDynamicThumbnailHref().getDefaultHref());
					}
					DpsGlideUrl dpsGlideUrl = new DpsGlideUrl(contentElement, url, null);
					DpsOriginalKey cacheKey = new DpsOriginalKey(dpsGlideUrl.getCacheKey(),
							EmptySignature.obtain());
					String fileName = _safeKeyGenerator.getSafeKey(cacheKey);
					if (!getImageFromGlide(cacheKey, fileName))
					{
						DownloadRequest downloadRequest = new DownloadRequest();
						downloadRequest.url = url;
						downloadRequest.tempRoot = _collection.getTempRoot();
						downloadRequest.destRoot = _collection.getRoot();
						downloadRequest.fileName = fileName;
						_downloadRequests.add(downloadRequest);
					}
				}
			}
		}
		// Called last, once _downloadRequests holds every cache miss.
		super.doWork();
	}


	/**
	 * cancel, pause and resume only log and defer to FileListDownloadOperation.
	 */
	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s",
				_collectionId);
		return super.cancel();
	}


	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s",
				_collectionId);
		return super.pause();
	}


	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s",
				_collectionId);
		return super.resume();
	}


	@Override
	protected void onOperationSuccess()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s",
				_collectionId);
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);
		// A persist failure is only logged and the method returns normally, so the in-memory
		// BROWSE_PAGE flag may not be stored.
		try
		{
			_collection.persist();
		}
		catch (SQLException e1)
		{
			DpsLog.e(DpsLogCategory.PINNING, e1, "Failed to persist Collection changes");
		}
	}


	@Override
	protected void onOperationFailure()
	{
		DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s",
				_collectionId);
	}


	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
	{
		return null;
	}


	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}


	/**
	 * Returns true only when the Glide disk cache wrapper exists, holds a file for cacheKey, and
	 * the copy into the collection root succeeds; any exception, including a failed copy, is
	 * swallowed and yields false, so the image is queued for download instead.
	 */
	private boolean getImageFromGlide(DpsOriginalKey cacheKey, String fileName)
	{
		boolean status = false;
		try
		{
			File cachedFile;
			if (DpsDiskLruCacheWrapper.get() != null)
				cachedFile = DpsDiskLruCacheWrapper.get().get(cacheKey);
			else
				cachedFile = null;
			if (cachedFile != null)
			{
				File destFile = new File(_collection.getRoot(), fileName);
				// Only directory creation holds the shared static lock; the copy itself runs
				// outside it.
				synchronized (DIRECTORY_LOCK_FINAL)
				{
					destFile.getParentFile().mkdirs();
				}
				Files.copy(cachedFile, destFile);

				status = true;
				DpsLog.v(DpsLogCategory.PINNING,
						"PinCollectionBrowsePageOperation: retrieved from Glide %s", cacheKey);
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		return status;
	}
}
