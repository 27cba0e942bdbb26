/*
 * Downloads one URL into a temporary file on a worker thread, resumes from the partial file's
 * length with an HTTP Range request, optionally checks an MD5 digest, and then moves the file to
 * its final path. Several DpsDownloadTask objects can share one runnable. Each attached task
 * records its latest command, and per-command counts decide the combined action: any DOWNLOAD
 * beats any PAUSE, which beats CANCEL. The resulting doDownload, doPause and doCancel calls drive
 * a State machine and ask DpsDownloadManager to schedule, stop or cancel the runnable.
 * onTaskRunnableDone records the outcome, replays any deferred command and notifies every attached
 * task.
 */
package wsk.key.p12.downloadmanager;

import android.os.Process;
import android.util.Base64;

import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.apache.http.NameValuePair;

import wsk.key.p12.MainApplication;
import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.utils.HttpUtils;

/**
 * Lock order is _taskLock before _stateLock: onTaskCommandChanged and cancel hold _taskLock while
 * the do* methods take _stateLock. No path here takes them in the reverse order.
 */
public class DpsDownloadRunnable implements Runnable {

    /**
     * Filled by the generated inject adapter when the constructor calls inject. It supplies the
     * request builder and the HTTP client used by makeRequest.
     */
    @Inject
    HttpUtils _httpUtils;
    
    /**
     * Also injected in the constructor. It receives the client events sent on invalid task calls,
     * HTTP errors, MD5 mismatches and close failures.
     */
    @Inject
    LoggingService _loggingService;

    /**
     * Lifecycle of the runnable. A *_PENDING value means the manager has been asked to act but the
     * worker has not yet reached that point. The text form is used only in log messages.
     */
    private enum State {
        IDLE("Idle"),
        DOWNLOAD_PENDING("Download_Pending"),
        DOWNLOADING("Downloading"),
        PAUSE_PENDING("Pause_Pending"),
        PAUSED("Paused"),
        CANCEL_PENDING("Cancel_Pending"),
        CANCELLED("Cancelled"),
        SUCCEEDED("Succeeded"),
        FAILED("Failed");

        private final String _text;

        private State(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    /**
     * The last command each attached task issued. UNKNOWN marks a task that was attached but has
     * not yet called start, pause or resume.
     */
    private enum TaskCommand {
        UNKNOWN("Unknown"),
        DOWNLOAD("Download"),
        PAUSE("Pause"),
        CANCEL("Cancel");

        private final String _text;

        private TaskCommand(String text) {
            this._text = text;
        }

        @Override
        public String toString() {
            return this._text;
        }
    }

    /**
     * Read and written under _stateLock, except in handleException, which reads it while
     * classifying an interrupt.
     */
    private State _currentState = State.IDLE;
    /**
     * A command that arrived while a pause was still in flight; IDLE means none. It is replayed
     * only when onTaskRunnableDone ends in PAUSED.
     */
    private State _pendingState = State.IDLE;

    /**
     * Guards _currentState and _pendingState.
     */
    private final Object _stateLock = new Object();
    /**
     * Guards _tasksMap and _taskCommandsMap together, so that a task's command and the per-command
     * counts change as one step.
     */
    private final Object _taskLock = new Object();

    private final DpsDownloadManager _downloadManager;
    /**
     * Partial download file. Its length at the start of run becomes the Range offset, and it is
     * kept only when a run ends PAUSED.
     */
    private final File _temp;
    private final File _to;
    private final URL _from;
    /**
     * Base64 text of the expected raw MD5 digest. When null, the integrity check after download is
     * skipped.
     */
    private final String _md5;
    private final List<NameValuePair> _headers;
    /**
     * Concurrent because the worker thread walks its keys for progress and completion callbacks
     * without holding _taskLock.
     */
    private final Map<DpsDownloadTask, TaskCommand> _tasksMap;
    /**
     * Holds the number of tasks whose current command is each key. Every key is present from
     * construction, so get never returns null. Each change moves exactly one count, keeping the
     * total equal to the number of attached tasks.
     */
    private final Map<TaskCommand, AtomicInteger> _taskCommandsMap;

    DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5, List<NameValuePair> headers) {
        // Injection must run first, because later methods use _httpUtils and _loggingService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _downloadManager = downloadManager;
        _from = from;
        _to = to;
        _temp = temp;
        _md5 = md5;
        _headers = headers;
        _tasksMap = new ConcurrentHashMap<DpsDownloadTask, TaskCommand>();
        _taskCommandsMap = new ConcurrentHashMap<TaskCommand, AtomicInteger>();

        // Pre-seeds a zero counter for every command, so increments and decrements never need a
        // null check.
        for (TaskCommand command : TaskCommand.values()) {
            _taskCommandsMap.put(command, new AtomicInteger(0));
        }
    }

    public URL getDownloadFromURL() {
        return _from;
    }

    public File getDownloadToFile() {
        return _to;
    }

    /**
     * Attaching alone starts nothing. The task counts as UNKNOWN, which onTaskCommandChanged
     * ignores, until it calls start, pause or resume.
     */
    void attachTask(DpsDownloadTask task) {
        synchronized (_taskLock) {
            _tasksMap.put(task, TaskCommand.UNKNOWN);
            _taskCommandsMap.get(TaskCommand.UNKNOWN).addAndGet(1);
        }
    }

    /**
     * Detaching is the same as cancelling. The download stops only if this was the last attached
     * task.
     */
    void detachTask(DpsDownloadTask task) {
        cancel(task);
    }

    /**
     * Moves the task's command to DOWNLOAD and re-evaluates the combined command. The
     * re-evaluation runs after _taskLock is released, and onTaskCommandChanged takes that lock
     * again itself. A task already in DOWNLOAD changes nothing and triggers nothing.
     */
    void start(DpsDownloadTask requestTask) {
        boolean hasTaskCommandChanged = false;

        synchronized (_taskLock) {
            TaskCommand toTaskCommand = TaskCommand.DOWNLOAD;
            TaskCommand fromTaskCommand = _tasksMap.get(requestTask);
            // A task that was never attached, or was already cancelled, is logged and reported,
            // and its request is ignored.
            if (fromTaskCommand == null) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.start invalid requestTask");
                
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = _from.getPath();
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setPayload(payload)
                    .setMessage("DpsDownloadRunnable.start invalid requestTask")
                    .send();
                return;
            } else if (toTaskCommand != fromTaskCommand) {
                hasTaskCommandChanged = true;
                // Example: a freshly attached task moves UNKNOWN 1→0 and DOWNLOAD 0→1, after which
                // onTaskCommandChanged chooses doDownload.
                _taskCommandsMap.get(fromTaskCommand).decrementAndGet();
                _tasksMap.put(requestTask, toTaskCommand);
                _taskCommandsMap.get(toTaskCommand).addAndGet(1);
            }
        }

        if (hasTaskCommandChanged) {
            onTaskCommandChanged();
        }
    }

    /**
     * Sets the task's command to PAUSE. The actual download pauses only if no other attached task
     * still holds DOWNLOAD.
     */
    void pause(DpsDownloadTask requestTask) {
        boolean hasTaskCommandChanged = false;

        synchronized (_taskLock) {
            TaskCommand toTaskCommand = TaskCommand.PAUSE;
            TaskCommand fromTaskCommand = _tasksMap.get(requestTask);
            if (fromTaskCommand == null) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.pause invalid requestTask");
                
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = _from.getPath();
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setPayload(payload)
                    .setMessage("DpsDownloadRunnable.pause invalid requestTask")
                    .send();
                return;
            } else if (toTaskCommand != fromTaskCommand) {
                hasTaskCommandChanged = true;
                _taskCommandsMap.get(fromTaskCommand).decrementAndGet();
                _tasksMap.put(requestTask, toTaskCommand);
                _taskCommandsMap.get(toTaskCommand).addAndGet(1);
            }
        }

        if (hasTaskCommandChanged) {
            onTaskCommandChanged();
        }
    }

    /**
     * Behaves like start; only the client event logged for an unknown task differs.
     */
    void resume(DpsDownloadTask requestTask) {
        boolean hasTaskCommandChanged = false;

        synchronized (_taskLock) {
            TaskCommand toTaskCommand = TaskCommand.DOWNLOAD;
            TaskCommand fromTaskCommand = _tasksMap.get(requestTask);
            if (fromTaskCommand == null) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.resume invalid requestTask");
                
                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = _from.getPath();
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setPayload(payload)
                    .setMessage("DpsDownloadRunnable.resume invalid requestTask")
                    .send();
                return;
            } else if (toTaskCommand != fromTaskCommand) {
                hasTaskCommandChanged = true;
                _taskCommandsMap.get(fromTaskCommand).decrementAndGet();
                _tasksMap.put(requestTask, toTaskCommand);
                _taskCommandsMap.get(toTaskCommand).addAndGet(1);
            }
        }

        if (hasTaskCommandChanged) {
            onTaskCommandChanged();
        }
    }

    /**
     * Removes the task instead of recording a CANCEL command. Example: with two tasks attached,
     * cancelling one leaves one entry, so the download continues for the other.
     */
    void cancel(DpsDownloadTask requestTask) {
        synchronized (_taskLock) {
            TaskCommand taskCommand = _tasksMap.get(requestTask);
            if (taskCommand != null) {
                _taskCommandsMap.get(taskCommand).decrementAndGet();
                _tasksMap.remove(requestTask);

                // Calls doCancel directly rather than through onTaskCommandChanged, because with
                // no tasks left every count is zero and that method would only log a no-op.
                if (_tasksMap.isEmpty()) {
                    doCancel();
                }
            }
        }
    }

    /**
     * Combines all attached tasks' commands by priority. Example: one task in DOWNLOAD and two in
     * PAUSE give doDownload. If only UNKNOWN counts are non-zero, it logs the counts and does
     * nothing.
     */
    void onTaskCommandChanged() {
        synchronized (_taskLock) {
            if (_taskCommandsMap.get(TaskCommand.DOWNLOAD).get() > 0) {
                doDownload();
            } else if (_taskCommandsMap.get(TaskCommand.PAUSE).get() > 0) {
                doPause();
            } else if (_taskCommandsMap.get(TaskCommand.CANCEL).get() > 0) {
                doCancel();
            } else {
                DpsLog.w(DpsLogCategory.DOWNLOAD,
                    "DpsDownloadTaskRunnable.onTaskCommandChanged no-op:\nTaskCommand.UNKNOWN=%d\nTaskCommand.DOWNLOAD=%d\nTaskCommand.PAUSE=%d\nTaskComamnd.CANCEL=%d",
                    _taskCommandsMap.get(TaskCommand.UNKNOWN).get(),
                    _taskCommandsMap.get(TaskCommand.DOWNLOAD).get(),
                    _taskCommandsMap.get(TaskCommand.PAUSE).get(),
                    _taskCommandsMap.get(TaskCommand.CANCEL).get());
            }
        }
    }

    /**
     * From IDLE or PAUSED it marks DOWNLOAD_PENDING and asks the manager to schedule this
     * runnable. When already pending or downloading, it only drops a deferred command. During
     * PAUSE_PENDING the worker is still unwinding, so the request is remembered and replayed by
     * onTaskRunnableDone. Finished and cancelling states are only logged.
     */
    private void doDownload() {
        synchronized (_stateLock) {
            switch (_currentState) {
                case IDLE: {
                    _currentState = State.DOWNLOAD_PENDING;
                    _downloadManager.resumeTaskRunnable(this);
                    break;
                }
                // Deliberately falls through to DOWNLOADING.
                case DOWNLOAD_PENDING: {
                }
                case DOWNLOADING: {
                    _pendingState = State.IDLE;
                    break;
                }
                case PAUSED: {
                    _currentState = State.DOWNLOAD_PENDING;
                    _downloadManager.resumeTaskRunnable(this);
                    break;
                }
                case PAUSE_PENDING: {
                    _pendingState = State.DOWNLOAD_PENDING;
                    break;
                }
                default: {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.doDownload failed(_currentState=%s)",
                        _currentState.toString());
                    break;
                }
            }
        }
    }

    /**
     * From DOWNLOADING it marks PAUSE_PENDING and asks the manager to stop the runnable.
     * handleException later turns the worker's interruption in that state into PAUSED.
     */
    private void doPause() {
        synchronized (_stateLock) {
            switch (_currentState) {
                case DOWNLOADING: {
                    _currentState = State.PAUSE_PENDING;
                    _downloadManager.stopTaskRunnable(this);
                    break;
                }
                // The worker has not begun, so the pause completes immediately and the tasks are
                // notified as PAUSED.
                case DOWNLOAD_PENDING: {
                    _downloadManager.stopTaskRunnable(this);
                    onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
                    break;
                }
                // Already pausing or paused, so only a deferred command is discarded.
                case PAUSED:
                case PAUSE_PENDING: {
                    _pendingState = State.IDLE;
                    break;
                }
                default: {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.doPause failed(_currentState=%s)",
                        _currentState.toString());
                    break;
                }
            }
        }
    }

    /**
     * Mirrors doPause for cancellation. CANCELLED and FAILED outcomes delete the temporary file in
     * onTaskRunnableDone.
     */
    private void doCancel() {
        synchronized (_stateLock) {
            switch (_currentState) {
                case CANCEL_PENDING:
                case CANCELLED: {
                    _pendingState = State.IDLE;
                    break;
                }
                // The worker is running. handleException maps its interruption in CANCEL_PENDING
                // to CANCELLED.
                case DOWNLOADING: {
                    _currentState = State.CANCEL_PENDING;
                    _downloadManager.cancelTaskRunnable(this);
                    break;
                }
                case DOWNLOAD_PENDING: {
                    _downloadManager.cancelTaskRunnable(this);
                    onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
                    break;
                }
                // A pause is still unwinding, so the cancel is deferred until onTaskRunnableDone
                // sees PAUSED.
                case PAUSE_PENDING: {
                    _pendingState = State.CANCEL_PENDING;
                    break;
                }
                // No worker is running, so the runnable finishes at once, and the partial file is
                // deleted because the state becomes CANCELLED.
                case PAUSED: {
                    _downloadManager.cancelTaskRunnable(this);
                    onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
                    break;
                }
                // Covers IDLE, SUCCEEDED and FAILED. The manager is told to drop the runnable, but
                // the state is unchanged and no task is notified.
                default: {
                    _downloadManager.cancelTaskRunnable(this);
                    break;
                }
            }
        }
    }

    /**
     * run passes 0 as the total because the response length is never read.
     */
    private void onTaskRunnableProgress(long bytesDownloaded, long bytesTotal) {
        for (DpsDownloadTask task : _tasksMap.keySet()) {
            task.onTaskRunnableProgress(bytesDownloaded, bytesTotal);
        }
    }

    /**
     * Maps the task status onto State. The switch covers CANCELLED, FAILED, PAUSED and SUCCEEDED;
     * other values are only logged. This runs while _stateLock is held, so the doDownload and
     * doCancel replays below re-enter that lock on the same thread.
     */
    private void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable throwable) {
        boolean shouldfinalized = true;
        synchronized (_stateLock) {
            switch (status) {
                case CANCELLED: {
                    _currentState = State.CANCELLED;
                    break;
                }
                case FAILED: {
                    _currentState = State.FAILED;
                    break;
                }
                case PAUSED: {
                    _currentState = State.PAUSED;
                    break;
                }
                case SUCCEEDED: {
                    _currentState = State.SUCCEEDED;
                    break;
                }
                default: {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.onTaskDone invalid status(%s)",
                        status.toString());
                    break;
                }
            }

            // Only a pause keeps partial bytes for a later Range resume. After SUCCEEDED the file
            // has already been moved, so the delete finds nothing.
            if (_currentState != State.PAUSED) {
                _temp.delete();
            }

            // Tasks are notified unless a deferred command is replayed. Example: pause and then
            // resume while PAUSE_PENDING stores DOWNLOAD_PENDING. When the worker ends PAUSED,
            // doDownload re-schedules the runnable and the tasks never see the pause.
            if (_pendingState == State.IDLE || _currentState != State.PAUSED) {
                shouldfinalized = true;
            } else if (_pendingState == State.DOWNLOAD_PENDING) {
                shouldfinalized = false;
                _pendingState = State.IDLE;
                doDownload();
            } else if (_pendingState == State.CANCEL_PENDING) {
                shouldfinalized = false;
                _pendingState = State.IDLE;
                doCancel();
            } else {
                DpsLog
                    .w(
                        DpsLogCategory.DOWNLOAD,
                        "DpsDownloadRunnable.onTaskDone invalid _pendingState(%s) _currentState(%s)",
                        _pendingState.toString(), _currentState.toString());
            }
        }

        // Callbacks run outside _stateLock, so a task reacting to them can call back into start or
        // pause.
        if (shouldfinalized) {
            for (DpsDownloadTask task : _tasksMap.keySet()) {
                task.onTaskRunnableDone(status, throwable);
            }
        }
    }

    /**
     * Worker entry point. The interrupt check and the switch to DOWNLOADING share _stateLock, so a
     * pause or cancel issued at that moment sees either DOWNLOAD_PENDING or DOWNLOADING, never a
     * mix.
     */
    @Override
    public void run() {
        synchronized (_stateLock) {
            // When interrupted before starting, the outcome follows the current state. PAUSED or
            // CANCELLED, set when doPause or doCancel finished a pending run early, repeat that
            // status; any other state yields FAILED.
            if (Thread.interrupted()) {
                handleException(new InterruptedException());
                return;
            }

            _currentState = State.DOWNLOADING;
        }

        for (DpsDownloadTask task : _tasksMap.keySet()) {
            task.onTaskRunnableStarted();
        }

        long downloaded = 0L;
        // The counter is tested before it is decremented, so progress fires on the 11th read and
        // then every 11 reads, at most about 11 KB apart.
        int onTaskProgressInterval = 10;
        OutputStream os = null;
        InputStream is = null;
        boolean shouldCancelRequest = false;
        Call request = null;

        // Lowers this worker thread's priority, so long downloads yield the CPU to foreground
        // work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            // ~tmp file setup
            if (_temp.exists()) {
                // Example: a 5000-byte partial file produces the header "Range: bytes=5000-", and
                // the new bytes are appended after it.
                downloaded = _temp.length();
            }
            else {
                // no partial download yet, so the tmp directories may be missing
                synchronized (DIRECTORY_LOCK_CACHE) {
                    // The static lock stops runnables sharing cache directories from creating the
                    // same parents at once.
                    _temp.getParentFile().mkdirs();
                }
            }
            // tmp file setup~

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // HTTP request
            Response response = null;
            // The first attempt is repeated once with a fragment-escaped URL when it returns 404
            // or throws. Example: a space becomes %20. Other HTTP failures are not retried, and an
            // exception from the second attempt reaches the outer catch. Later log messages use
            // the escaped URL.
            String url = getDownloadFromURL().toString();
            try {
                response = makeRequest(url, downloaded);
                if (!response.isSuccessful()){
                    if (response.code() == 404) {
                        throw new Exception("Exception (404): Attempting again");
                    }
                }
            }
            catch (Exception ex)
            {
                // Make sure this isn't a URI encoding problem
                url = UrlEscapers.urlFragmentEscaper().escape(url);
                response = makeRequest(url, downloaded);
            }
            // HTTP request~

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Error checking
            int responseCode = response.code();
            // Every failure logs a client event chosen by status code, then throws a
            // DistributionException, which handleException reports as FAILED.
            if (!response.isSuccessful()) {
                if (responseCode == 401) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "401: Entitlement authorization credentials invalid " + url);
                    
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(responseCode);
                    payload.requestUrl = url;
                    payload.message = "401: Entitlement authorization credentials invalid ";
                    
                    _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.EntitlementError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(payload)
                        .send();
                    
                } else if (responseCode == 403) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "403: Entitlement ticket missing valid product ids " + url);
                    
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(responseCode);
                    payload.requestUrl = url;
                    payload.message = "403: Entitlement ticket missing valid product ids ";
                    
                    _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.EntitlementError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(payload)
                        .send();
                    
                } else {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "HTTP request failed " + url);
                    
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(responseCode);
                    payload.requestUrl = url;
                    payload.message = "HTTP request failed ";
                    
                    _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.DownloadError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.failureResponse)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(payload)
                        .send();
                }

                // only header names are logged, values may carry credentials
                DpsLog.e(DpsLogCategory.DOWNLOAD, "Request:\n%s\nResponse:\n%s: %s",
                         response.request().headers().names().toString(),
                         "x-dps-request-id",
                         response.header("x-dps-request-id"));

                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed",
                                                new IOException(), response.request().url(), response
                                                .code());
            }

            // Checks only apply to resumed downloads.
            if (downloaded != 0L) {
                if (responseCode == 200) {
                    // A 200 means the server ignored Range and is sending the whole body. Deleting
                    // the file and resetting the count makes the append-mode stream below start
                    // from an empty file.
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "HTTP rangeRequest returns 200 instead of 206: %s", url);
                    _temp.delete();
                    downloaded = 0L;
                } else if(responseCode != 206){
                    // Other successful codes are logged, but the body is still appended to the
                    // partial file.
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "HTTP rangeRequest returns %d instead of 206: %s", responseCode, url);
                    
                    LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                    payload.httpStatusCode = Integer.toString(responseCode);
                    payload.requestUrl = url;
                    payload.message = "Expected response code was 206";
                    
                    _loggingService.createLogBuilder()
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(payload)
                        .send();                    
                }
            }
            // Error Checking~

            os = new BufferedOutputStream(new FileOutputStream(_temp, true));
            is = response.body().byteStream();

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Write the file
            final int BUFFER_SIZE = 1024;
            // Reads in 1 KB chunks. The loop ends when read returns -1, and also on a 0-byte read.
            byte data[] = new byte[BUFFER_SIZE];
            int count;
            while ((count = is.read(data)) > 0) {
                os.write(data, 0, count);
                downloaded += count;

                if (onTaskProgressInterval-- == 0) {
                    onTaskRunnableProgress(downloaded, 0L);
                    onTaskProgressInterval = 10;
                }
            }
            // Closing here flushes buffered bytes before the file is hashed. The second close in
            // finally has no effect, because Closeable allows repeated closes.
            closeObject(os);

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // Write the file~

            // did we download good data?
            if ((_md5 != null) && !(Arrays.equals(Base64.decode(_md5, Base64.DEFAULT), md5File(_temp)))) {
                // The digest from md5File is compared byte for byte with the decoded Base64. If
                // md5File returned null after a read error, Arrays.equals is false, so the file is
                // treated as corrupt.
                DpsLog.e(DpsLogCategory.DOWNLOAD, "MD5 doesn't match: %s", url);
                
                _temp.delete();

                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.requestUrl = url;
                
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5Mismatch)
                    .setPayload(payload)
                    .send();

                // -1 stands in for the status code, because the HTTP exchange itself succeeded.
                throw new DistributionException(ViewerExceptionCode.INVALID_MD5,
                    "Http request failed",
                    new IOException(),
                    response.request().url(),
                    -1);
            }

            // move it to its final location
            File toFile = getDownloadToFile();
            // A separate static lock serializes creating the final directories.
            synchronized (DIRECTORY_LOCK_FINAL) {
                toFile.getParentFile().mkdirs();
            }

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Uses Guava's move, which renames the file or copies and then deletes it. Either way
            // the temporary file no longer exists afterwards.
            Files.move(_temp, toFile);

            onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);
        } catch (Exception ex) {
            if (shouldCancelRequest) {
                request.cancel();
            }
            // Interrupts become PAUSED, CANCELLED or FAILED according to state; all other
            // exceptions become FAILED.
            handleException(ex);
        } finally {
            closeObject(os);
            closeObject(is);
            // Clears any interrupt status left on this worker thread, so it does not carry over
            // into whatever the thread runs next.
            Thread.interrupted();
        }
    }

    /**
     * Builds a GET with an open-ended Range when loadedSize is non-zero. Extra headers use
     * header(), which replaces any earlier value with the same name, so a caller-supplied Range
     * overrides the computed one.
     */
    private Response makeRequest(String url, long loadedSize) throws IOException {
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
        requestBuilder.url(url);

        if (loadedSize != 0L) {
            requestBuilder.addHeader("Range", "bytes=" + loadedSize + "-");
        }
        if (_headers != null) {
            for (NameValuePair header : _headers) {
                requestBuilder.header(header.getName(), header.getValue());
            }
        }

        Request request = requestBuilder.build();
        Call call = _httpUtils.getHttpClient().newCall(request);
        return call.execute();
    }

    /**
     * Interrupt exceptions are classified by _currentState, because doPause and doCancel set the
     * pending state before the worker is stopped. Other exceptions are logged and reported as
     * FAILED with the cause attached.
     */
    private void handleException(Exception exception) {
        if (exception instanceof InterruptedIOException || exception instanceof InterruptedException) {
            if ((State.PAUSE_PENDING == _currentState) || State.PAUSED == _currentState) {
                onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
            } else if ((State.CANCEL_PENDING == _currentState) || State.CANCELLED == _currentState) {
                onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
            } else {
                DpsLog.w(DpsLogCategory.DOWNLOAD,
                    exception,
                    "DpsDownloadRunnable.run is interrupted(%s): %s",
                    _currentState,
                    getDownloadFromURL());
                onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, exception);
            }
        } else {
            String requestUrl = getDownloadFromURL().toString();
            
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.requestUrl = requestUrl;
            payload.message = "DpsDownloadRunnable receives an exception ";
            
            DpsLog.e(DpsLogCategory.DOWNLOAD, exception, "DpsDownloadRunnable receives an exception " + requestUrl);
            _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.DownloadError)
                .setPayload(payload)
                .send();
            onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, exception);
        }
    }

    /**
     * Accepts null or non-Closeable values and ignores them. Close failures are logged and
     * reported but never thrown, so cleanup in finally cannot mask the original exception.
     */
    private void closeObject(Object obj) {
        if (obj instanceof Closeable) {
            Closeable ioObject = (Closeable) obj;
            try {
                ioObject.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to close object");
                
                _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setMessage("Failed to close object")
                    .send();
            }
        }
    }

    /**
     * Streams the file in 4 KB blocks into an MD5 digest. It returns null when hashing fails,
     * which the caller treats as a mismatch.
     */
    private byte[] md5File(File file) {
        byte[] bytes = null;
        byte[] buffer = new byte[4096];
        MessageDigest md = null;
        InputStream is = null;
        int count;

        try {
            md = MessageDigest.getInstance("MD5");
            is = new BufferedInputStream(new FileInputStream(file));

            while ((count = is.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }

            bytes = md.digest();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "Failed to MD5 downloaded file: %s", file.getAbsolutePath());
        } finally {
            if (is != null) {
                closeObject(is);
            }
        }

        return bytes;
    }

    /**
     * Static, so the locks are shared by every runnable in the process.
     */
    private static final Object DIRECTORY_LOCK_CACHE = new Object();
    private static final Object DIRECTORY_LOCK_FINAL = new Object();
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
}
