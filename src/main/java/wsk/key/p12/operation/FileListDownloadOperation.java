/*
 * Downloads a set of files into a destination folder through temporary files, and waits for them
 * on the worker thread. Subclasses queue tasks from startDownloads through
 * prepareAndStartDownload. doWork then sizes a latch to the started tasks and blocks until each of
 * them succeeds or the thread is interrupted, and it chooses success or failure from the operation
 * state. The prepared, pending and completed collections are shared with the download callbacks
 * and with cancel, pause and resume, and are mostly changed under the operation's monitor. A
 * failed download or a cancel pauses every task and interrupts the worker to end the wait.
 */
package wsk.key.p12.operation;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import org.apache.http.NameValuePair;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.downloadmanager.DpsDownloadTask;
import wsk.key.p12.downloadmanager.DpsDownloadTaskStatus;
import wsk.key.p12.downloadmanager.IDpsDownloadTaskResponse;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

// This class represents an Operation that involves Downloading of a list of files
public abstract class FileListDownloadOperation extends Operation<OperationProgress> {

    /**
     * Receives per-file byte counts from live tasks and from files that already exist, with the
     * operation as the first argument.
     */
    public interface DownloadTaskProgressListener {
        void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long bytesDownloaded);
    }

    @Inject PurgeManager _purgeManager;
    @Inject FileUtils _fileUtils;

    /**
     * Tasks created with start false wait here until a later call with start true moves them to
     * _pendingDownloads.
     */
    protected final HashMap<File, DpsDownloadTask> _preparedDownloads = new HashMap<>(); // Map between the FileName and the DpsDownloadTask
    protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<>(); // Map between the FileName and the DpsDownloadTask
    protected final HashMap<DpsDownloadTask, String> _taskToSourceMap = new HashMap<>(); // Map between a DpsDownloadTask and the corresponding FileSource

    private final HashSet<File> _completedDownloads = new HashSet<>(); // Set of files whose downloads completed successfully
    private final File _rootTempDir;
    private final File _rootDestinationDir;
    private final DpsDownloadManager _downloadManager;
    protected final ThreadUtils _threadUtils;
    protected final BackgroundExecutor _executor;
    protected final SettingsService _settingsService;
    private final DownloadTaskProgressListener _progressListener;

    /**
     * Created in doWork only after startDownloads has returned, so callbacks that arrive earlier
     * see null and count nothing down.
     */
    private volatile CountDownLatch _downloadLatch = null;
    /**
     * Set under the lock so cancel or a failed download can interrupt the thread blocked in await,
     * and cleared once it has been interrupted.
     */
    private volatile Thread _workerThread = null;
    /**
     * Written from download callbacks without the lock. It makes doWork refresh the purgeable's
     * size only if some bytes arrived.
     */
    protected boolean _receivedDownloadProgress = false;

    public FileListDownloadOperation(boolean isStateChanging, File rootTempDir, File rootDestinationDir, DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager,
            ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService) {
        super(isStateChanging);
        // Both flags are set so that the overridden cancel, pause and resume below take effect for
        // this operation.
        _isPausable = true;
        _isCancelable = true;
        _rootTempDir = rootTempDir;
        _rootDestinationDir = rootDestinationDir;
        _downloadManager = downloadManager;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;
        _progressListener = progressListener;
    }


    @Override
    public void doWork() throws Throwable {
        try {
            // Downloads are started under the same lock that cancel/pause/resume use
            synchronized (this) {
                // Checked under the same monitor as cancel, so a cancel that arrives before this
                // point stops the work before any task starts.
                checkForInterruption();
                _workerThread = Thread.currentThread();

                startDownloads();
                // Only tasks in _pendingDownloads at this moment are counted. For example, three
                // started tasks and one prepared task give a count of three, so the prepared
                // task's success does not release the wait.
                _downloadLatch = new CountDownLatch(_pendingDownloads.size());
                updateProgress(getOperationProgress(_pendingDownloads));
            }
            try {
                // Returns when every counted task has succeeded, or on interrupt. An interrupt is
                // swallowed here, and getState below decides the outcome.
                _downloadLatch.await();
            } catch (InterruptedException e) {
                // Interrupted by a cancel or a failed download; the state decides below
            }
        } catch (Throwable e) {
            // An exception from startDownloads or from the progress code is reported as a failure
            // and then rethrown, so the state switch below is skipped.
            onOperationFailure();
            throw e;
        } finally {
            if (_receivedDownloadProgress) {
                _purgeManager.updatePurgeableSize(getPurgeable());
                if (isStateChanging()) {
                    _purgeManager.updateLastAccessedTime(getPurgeable(), _key);
                }
            }
            final Throwable throwable = getThrowable();
            // The threshold compares the value returned by getAvailableSpaceOnSdCard with
            // 30000000. It fires only when the recorded throwable is an IOException.
            if ((throwable instanceof IOException) && (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L)) {
                _purgeManager.onDiskFullFailure();
            }
        }

        // ACTIVE counts as success because the latch reaching zero does not change the state. Any
        // other state, such as a cancel, calls neither callback.
        switch (getState()) {
            case ACTIVE:
            case COMPLETED:
                onOperationSuccess();
                break;
            case FAILED:
                onOperationFailure();
                break;
        }
    }

    // IMPORTANT: _progress may be null while executing this method
    protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> downloads);

    protected abstract Purgeable getPurgeable();

    protected abstract void prepareDownloads() throws Exception;

    /**
     * Runs under the operation monitor before the latch is sized, so each task it starts through
     * prepareAndStartDownload is counted in the latch.
     */
    protected abstract void startDownloads() throws Exception;

    protected abstract void onOperationSuccess() throws Throwable;

    protected abstract void onOperationFailure();

    /**
     * Filter used only by the short prepareAndStartDownload overload. When it returns false for a
     * source, no task is created for it.
     */
    protected abstract boolean shouldDownload(String source);

    /**
     * Called after the task's entry has left the maps and outside the lock. The default does
     * nothing.
     */
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
    };

    @Override
    public boolean cancel() {
        synchronized (this) {
            if (super.cancel()) {
                for (DpsDownloadTask task : _preparedDownloads.values()) {
                    task.pause();
                }
                for (DpsDownloadTask task : _pendingDownloads.values()) {
                    task.pause();
                }
                if (_workerThread != null) {
                    _workerThread.interrupt();
                    _workerThread = null;
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean pause() {
        synchronized (this) {
            if (super.pause()) {
                for (DpsDownloadTask task : _pendingDownloads.values()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Pausing download task. file:%s", task.getDownloadToFile());
                    task.pause();
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean resume() {
        synchronized (this) {
            if (super.resume()) {
                for (DpsDownloadTask task : _pendingDownloads.values()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Resuming download task. file:%s", task.getDownloadToFile());
                    task.resume();
                }
                return true;
            }
            return false;
        }
    }

    // Callbacks from the download manager for each task
    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse() {
        @Override
        public void onTaskStarted(DpsDownloadTask task) {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Started download of file. file:%s", task.getDownloadToFile());
        }

        // Runs on the download manager's callback path. Progress is written into the shared
        // progress object without taking the operation lock.
        @Override
        public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal) {
            _receivedDownloadProgress = true;

            if (_progress != null) {
                ((FileListDownloadProgress) _progress).setBytesDownloaded(task.getDownloadToFile(), bytesDownloaded);
                updateProgress(_progress);
            }
            if (_progressListener != null) {
                _progressListener.onTaskProgressChanged(FileListDownloadOperation.this, task.getDownloadToFile(), bytesDownloaded);
            }
        }

        @Override
        public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable throwable) {
            boolean didCountDownDownloadLatch = false;
            CountDownLatch downloadLatch = null;
            switch (status) {
                case SUCCEEDED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Completed download of file. file:%s", task.getDownloadToFile());
                    synchronized (FileListDownloadOperation.this) {
                        _taskToSourceMap.remove(task);

                        final File file = task.getDownloadToFile();
                        if (_preparedDownloads.remove(file) != null) {
                            _completedDownloads.add(file);
                        } else if (_pendingDownloads.remove(file) != null) {
                            _completedDownloads.add(file);
                            didCountDownDownloadLatch = true;
                            downloadLatch = _downloadLatch;
                        }
                    }
                    onDownloadTaskSuccess(task);
                    break;
                case PAUSED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Paused download of file. file:%s", task.getDownloadToFile());
                    break;
                case CANCELLED:
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Cancelled download of file. file:%s", task.getDownloadToFile());
                    break;
                case FAILED:
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "Failed download of file. file:%s", task.getDownloadToFile());
                    // Set Error information
                    setState(OperationState.FAILED, throwable);

                    synchronized (FileListDownloadOperation.this) {
                        // Remove from queue
                        final File destinationFile = task.getDownloadToFile();
                        // The failed file is removed from whichever map holds it. It is not added
                        // to _completedDownloads, so a later call can queue it again.
                        if (_preparedDownloads.remove(destinationFile) == null) {
                            _pendingDownloads.remove(destinationFile);
                        }
                        for (DpsDownloadTask t : _preparedDownloads.values()) {
                            t.pause();
                        }
                        for (DpsDownloadTask t : _pendingDownloads.values()) {
                            t.pause();
                        }

                        if (_workerThread != null) {
                            _workerThread.interrupt();
                            _workerThread = null;
                        }
                    }
                    break;
            }

            // Tasks are released only in terminal statuses. A paused task stays held so resume can
            // restart it.
            switch (status) {
                case SUCCEEDED:
                case CANCELLED:
                case FAILED:
                    task.release();
            }

            // Counted down outside the lock; the latch is read under the lock when the entry is
            // removed, so callbacks arriving before doWork creates the latch count nothing.
            if (didCountDownDownloadLatch && downloadLatch != null) {
                downloadLatch.countDown();
            }
        }
    };

    /**
     * Returns null when shouldDownload rejects the source. Otherwise it builds the full URL from
     * the manifest URL and the source, and uses this operation's root folders with no extra
     * headers.
     */
    protected final DpsDownloadTask prepareAndStartDownload(String manifestDownloadUrl, String source, String md5, boolean start) throws IOException {
        DpsDownloadTask task = null;
        if (shouldDownload(source)) {
            final String fullDownloadUrl = _settingsService.createDeliveryUrl(manifestDownloadUrl, source);
            task = prepareAndStartDownload(fullDownloadUrl, _rootTempDir, _rootDestinationDir, source, md5, null, start);
        }
        return task;
    }

    /**
     * Returns a task only when one is newly created, or when a prepared task is started. It
     * returns null for a missing source, an escaping path, an existing file, an already queued or
     * completed file, or a prepared file with start false.
     */
    protected final DpsDownloadTask prepareAndStartDownload(String fullDownloadUrl, File rootTempDir, File rootDestinationDir, String source, String md5,
            List<NameValuePair> headers, boolean start) throws MalformedURLException {
        DpsDownloadTask task = null;

        if (source == null) {
            // Skip entries without a source
            task = null;
        } else if (!isInsideDirectory(rootDestinationDir, new File(rootDestinationDir, source))
                || !isInsideDirectory(rootTempDir, new File(rootTempDir, source))) {
            // Skip entries whose source resolves outside the download folders
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Not downloading file. Source resolves outside the download folder. file:%s", source);
            task = null;
        } else {
            final File destinationFile = new File(rootDestinationDir, source);

            // An existing destination file counts as done, and its length is reported as progress.
            // This branch runs outside the lock, so its _completedDownloads update is not guarded.
            if (destinationFile.exists()) {
                DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File exists. file:%s", source);
                final long fileLength = destinationFile.length();

                if (_progress != null) {
                    ((FileListDownloadProgress) _progress).setBytesDownloaded(destinationFile, fileLength);
                    updateProgress(_progress);
                }
                if (_progressListener != null) {
                    _progressListener.onTaskProgressChanged(this, destinationFile, fileLength);
                }
                _completedDownloads.add(destinationFile);
                return null;
            }

            synchronized (this) {
                // A prepared task moves from the prepared map to the pending map before it starts,
                // so its success callback is the one that counts down the latch.
                if (_preparedDownloads.containsKey(destinationFile)) { // Task is already prepared, it just needs to be started
                    if (start) {
                        task = _preparedDownloads.get(destinationFile);

                        _pendingDownloads.put(destinationFile, task);
                        _preparedDownloads.remove(destinationFile);
                        task.start();
                    }
                } else if (_pendingDownloads.containsKey(destinationFile) || _completedDownloads.contains(destinationFile)) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File was already added to download queue or downloaded. file:%s", source);
                } else {
                    // A malformed URL throws here, before any map is changed.
                    final URL url = new URL(fullDownloadUrl);

                    final File tempFile = new File(rootTempDir, source);
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Requesting download of file. file:%s", source);
                    // The file first goes to the same relative path under the temp folder. Every
                    // task shares the _response callbacks.
                    task = _downloadManager.createDownload(url, tempFile, destinationFile, md5, headers, _response);

                    _taskToSourceMap.put(task, source);
                    if (start) {
                        _pendingDownloads.put(destinationFile, task);
                        task.start();
                    } else {
                        _preparedDownloads.put(destinationFile, task);
                    }
                }
            }
        }
        return task;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The added separator stops "/a/bc" from
     * matching the directory "/a/b", and it makes the directory itself return false. A null dir
     * means the current working directory, and any IOException counts as outside.
     */
    public static boolean isInsideDirectory(File dir, File file) {
        try {
            final String dirPath = (dir == null ? new File("") : dir).getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
