package wsk.key.p12.downloadmanager;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.logging.LoggingService;

/**
 * The DpsDownloadManager is a service for creating, executing, and managing downloads represented
 * by (DpsDownloadTask) instances;  it manages downloads via a thread pool and creates one 
 * DpsDownloadRunnable instance per actual download identified by a unique download destination 
 * file, maintains a map of current DpsDownloadRunnable instances (downloads) and associated
 * Future instances, and exposes functions for scheduling, pausing, resuming, and canceling 
 * download tasks (managed by the DpsDownloadRunnable instances).
 */
@Singleton
public class DpsDownloadManager
{
	// the time unit for the thread keep alive time
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
    
    /**
     * Field injection; the constructor fills these from the application graph before
     * createDownload or its error logging can use them.
     */
    @Inject
    DpsDownloadRunnableFactory _downloadRunnableFactory;
    
    @Inject
    LoggingService _loggingService;
    
    // the work queue for all download work (tasks) managed by the download manager
    private final BlockingQueue<Runnable> _downloadWorkQueue;
    // the thread pool for all download work (tasks) managed by the download manager
    private final ThreadPoolExecutor _downloadThreadPool;
    
    // map of current DpsDownloadRunnable instances (downloads) keyed by destination file
    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
    
    // map of submitted DpsDownloadRunnable instances to their submitted futures
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;
    
    /**
     * The fields are injected first because the rest of the class needs the factory and logging
     * service; the injector's adapter assigns them again after construction.
     */
    @Inject
    public DpsDownloadManager()
    {
    	// inject fields from the application object graph
    	MainApplication.getApplication().getApplicationGraph().inject(this);
    	
    	// instantiate the download work queue
    	_downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
        
        // instantiate the download thread pool
        int corePoolSize = 34;
        // Equal core and maximum sizes with an unbounded queue mean at most 34 downloads run at
        // once and the rest wait in order. The zero keep-alive has no effect because core threads
        // do not time out by default.
        int maximumPoolSize = 34; 
        _downloadThreadPool = new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize, 0, KEEP_ALIVE_TIME_UNIT, this._downloadWorkQueue);
        
        // instantiate the current and submitted download maps
        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }
    
    /**
     * creates a download double-linking a new DpsDownloadTask with an existing or new 
     * DpsDownloadRunnable instance (if working on the same destination file, reuse the 
     * existing (current) runnable, otherwise create a new runnable to work on the destination 
     * file); arguments are the DpsDownloadRunnable from and to URLs and input/output files (and 
     * md5), and the DpsDownloadTask response callback
     * <p>
     * @param from the from URL (download from location)
     * @param temp the temp file (downloading into location)
     * @param to the to output file (finished download location)
     * @param md5 the file hash for validation
     * @param headers the request headers
     * @param response the task response callback
     * @return the new DpsDownloadTask instance, or null if a required argument is null
     */
    public DpsDownloadTask createDownload(
    		URL from, File temp, File to, String md5, List<NameValuePair> headers, 
    		IDpsDownloadTaskResponse response)
    {
    	String errorMessage = null;
    	// Only the first null argument found is reported; md5 and headers may be null.
    	if (from == null)
    	{
    		errorMessage = "url parameter passed to DpsDownloadManager.createDownload is null";
    	}
    	else if (temp == null)
    	{
    		errorMessage = "temp parameter passed to DpsDownloadManager.createDownload is null";
    	}
    	else if (to == null)
    	{
    		errorMessage = "destination parameter passed to DpsDownloadManager.createDownload is null";
    	}
    	else if (response == null)
    	{
    		errorMessage = 
    			"response parameter passed to DpsDownloadManager.createDownload is null";
    	}
    	
    	DpsDownloadTask task;
    	// A null required argument returns null after logging, and no runnable is created or
    	// stored.
    	if (errorMessage != null) 
    	{
    		DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);
 
    		_loggingService.createLogBuilder()
	    		.setClientEvent(LoggingService.ClientEvent.DownloadError)
	    		.setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
	    		.setMessage(errorMessage)
	    		.send();
	    	
    		task = null;
    	}
    	else
    	{
        	DpsDownloadRunnable runnable;
        	// Lookup and insert happen under one lock, so two callers asking for the same
        	// destination share one runnable rather than getting two that write the same file.
        	synchronized (this)
        	{
        		// try to find an existing download runnable to work on this destination file
        		String strToFile = to.toString();
        		// The key is the path string as given, so two spellings of one file, such as
        		// relative and absolute, get separate runnables.
        		runnable = this._currentRunnableMap.get(strToFile);
        		if (runnable == null)
        		{
        			// create and store a new download runnable
                	runnable = _downloadRunnableFactory.createRunnable(
                			this, from, temp, to, md5, headers);
                	DpsLog.v(DpsLogCategory.DOWNLOAD, 
                			"DpsDownloadManager.createRunnable(%d)", runnable.hashCode());
                	
                	this._currentRunnableMap.put(strToFile, runnable);
        		}
        	}
        	
        	// create the download task
        	task = new DpsDownloadTask(runnable, response);
        	DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(" +
        			"task=%d, runnable=%d)", 
        			task.hashCode(), runnable.hashCode());
    	}
    	
    	return task;
    }
        
    /*package*/ void resumeTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
    	// Submitting again replaces the future stored for this runnable, so stop and cancel act
    	// only on the latest submission.
    	synchronized (this)
    	{
    		// resume the task runnable in the download thread pool
            Future<?> future = this._downloadThreadPool.submit(taskRunnable);
            this._submittedRunnableMap.put(taskRunnable, future);
    	}
    }
    
    /*package*/ void stopTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
    	synchronized (this)
    	{
    		// remove the task runnable along with its future from the submitted runnable map 
    		// and _downloadThreadPool
            Future<?> taskFuture = this._submittedRunnableMap.get(taskRunnable);
            // A runnable that was never submitted, or was already stopped, has no entry and is
            // left alone.
            if (taskFuture != null)
        	{       
            	// The entry is removed before cancelling, so a repeated stop finds no future and
            	// does nothing.
            	this._submittedRunnableMap.remove(taskRunnable);
                if (!taskFuture.isDone() && !taskFuture.isCancelled())
                {
                	DpsLog.v(DpsLogCategory.DOWNLOAD, 
                			"DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
                	
                	// Passing true interrupts the worker thread if the download is already
                	// running.
                	taskFuture.cancel(true);
                    this._downloadThreadPool.remove(taskRunnable);
                }
        	}
    	}
    }
    
    /*package*/ void cancelTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
    	synchronized (this)
    	{
    		// remove the task runnable from the current runnable map
            File toFile = taskRunnable.getDownloadToFile();
    		String strToFile = toFile.toString();
    		// The map entry is removed first, so the next createDownload for this file builds a
    		// fresh runnable instead of reusing the cancelled one. stopTaskRunnable takes the same
    		// monitor again, which Java allows.
    		this._currentRunnableMap.remove(strToFile);
    		
    		// remove the task runnable along with its future from the submitted runnable map 
    		// and _downloadThreadPool
    		this.stopTaskRunnable(taskRunnable);
    	}
    }
}
