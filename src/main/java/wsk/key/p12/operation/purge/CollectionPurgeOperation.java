/*
 * Deletes a filtered collection's temp and destination folders and totals the freed bytes, keeping
 * its persisted download state in step. doWork persists PURGE_IN_PROGRESS first and then deletes.
 * Its finally block persists NOTHING on success or DOWNLOAD_INITIATED if an exception was caught,
 * so the stored state is written on either path. Unlike the article purge, no tiles are deleted
 * and the parsed flag is left alone.
 */
package wsk.key.p12.operation.purge;

import java.io.File;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.utils.FileUtils;

public class CollectionPurgeOperation extends AbstractPurgeOperation {

	@Inject FileUtils _fileUtils;
	private long _bytesPurged = 0;
	private final FilteredCollection _collection;

	public CollectionPurgeOperation(FilteredCollection collection) {
		super(true);
		_collection = collection;
	}

	@Override
	Purgeable getPurgeable() {
		return _collection;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
		checkForInterruption();

		// Persisted before deleting so the stored record shows a purge under way while folders
		// disappear.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
		_collection.persist();

		try {
			// Wipe out the temp folder
			File tempRoot = _collection.getTempRoot();
			if (tempRoot != null && tempRoot.exists())
				this._bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);

			// And the destination folder as well
			checkForInterruption();
			File destRoot = _collection.getRoot();
			if (destRoot != null && destRoot.exists())
				this._bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

			_collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
		} catch (Exception e) {
			// Purge failed; fall back to the download-initiated state
			_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);

		} finally {
			_collection.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());
		return super.cancel();
	}

	@Override
	long getBytesPurged() {
		return this._bytesPurged;
	}

	@Override
	public String getThreadDescription() {
		return _collection.getId();
	}
}
