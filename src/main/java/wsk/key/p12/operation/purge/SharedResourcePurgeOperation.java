/*
 * Deletes a shared resource's temp and destination folders and totals the freed bytes, keeping its
 * persisted download state in step. doWork persists PURGE_IN_PROGRESS before touching any folder,
 * then deletes temp and destination in that order. The finally block persists NOTHING after a
 * clean run, or DOWNLOAD_INITIATED when an exception was caught. The injected FileUtils must be
 * present before doWork runs.
 */
package wsk.key.p12.operation.purge;

import java.io.File;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.utils.FileUtils;

public class SharedResourcePurgeOperation extends AbstractPurgeOperation {

	@Inject FileUtils _fileUtils;
	private long _bytesPurged = 0;
	private final SharedResource _sharedResource;

	public SharedResourcePurgeOperation(SharedResource sharedResource) {
		super(true);
		_sharedResource = sharedResource;
	}

	@Override
	Purgeable getPurgeable() {
		return _sharedResource;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
		checkForInterruption();

		// Persisted before deleting so the stored record shows a purge under way while folders
		// disappear.
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
		_sharedResource.persist();

		try {
			// Wipe out the temp folder
			File tempRoot = _sharedResource.getTempRoot();
			if (tempRoot != null && tempRoot.exists())
				this._bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);

			// And the destination folder as well
			checkForInterruption();
			File destRoot = _sharedResource.getRoot();
			if (destRoot != null && destRoot.exists())
				this._bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

			_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
		} catch (Exception e) {
			// Purge failed; fall back to the download-initiated state
			_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);

		} finally {
			_sharedResource.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());
		return super.cancel();
	}

	@Override
	long getBytesPurged() {
		return this._bytesPurged;
	}

	@Override
	public String getThreadDescription() {
		return _sharedResource.getId();
	}
}
