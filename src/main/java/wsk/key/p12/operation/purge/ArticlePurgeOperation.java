/*
 * Deletes an article's tiles and its temp and destination folders, recording the freed bytes while
 * keeping the article's persisted download state in step. doWork marks the purge as in progress
 * and persists it, then deletes. It then persists either NOTHING on success or DOWNLOAD_INITIATED
 * when an exception stops it. The injected FileUtils must be set before doWork runs.
 */
package wsk.key.p12.operation.purge;

import java.io.File;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.utils.FileUtils;

public class ArticlePurgeOperation extends AbstractPurgeOperation {

	@Inject FileUtils _fileUtils;
	private long _bytesPurged = 0;
	private final Article _article;

	public ArticlePurgeOperation(Article article) {
		super(true);
		_article = article;
	}

	@Override
	Purgeable getPurgeable() {
		return _article;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of article %s", _article.getId());
		checkForInterruption();

		// Stored before any deletion so the persisted record shows a purge under way while files
		// disappear.
		_article.setDownloaded(_key, this, Article.DownloadPart.PURGE_IN_PROGRESS);
		_article.setParsed(_key, this, false);
		_article.persist();

		try {
			// Delete the tiles first
			_article.purgeTiles(_key, this);

			// Wipe out the temp folder
			File tempRoot = _article.getTempRoot();
			if (tempRoot != null && tempRoot.exists())
				_bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);

			// And the destination folder as well
			checkForInterruption();
			File destRoot = _article.getRoot();
			if (destRoot != null && destRoot.exists())
				_bytesPurged += _fileUtils.recursiveDelete(destRoot, null);

			_article.setDownloaded(_key, this, Article.DownloadPart.NOTHING);
		} catch (Exception e) {
			// Purge failed; fall back to the download-initiated state
			_article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);

		} finally {
			_article.persist();
		}

		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of article %s", _article.getId());
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of article %s", _article.getId());
		return super.cancel();
	}

	@Override
	long getBytesPurged() {
		return _bytesPurged;
	}

	@Override
	public String getThreadDescription() {
		return _article.getId();
	}
}
