package wsk.key.p12.downloadmanager;

import java.io.File;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * A DpsDownloadTask defines methods for executing and controlling a download task (via a 
 * DpsDownloadRunnable instance); each download task is paired 1:1 with a response callback 
 * (IDpsDownloadTaskResponse interface) for exposing task events to callers.
 */
public class DpsDownloadTask
{
	// download task state
	private DpsDownloadTaskStatus _status;
	private final DpsDownloadRunnable _taskRunnable;
	private final IDpsDownloadTaskResponse _response;
	private final Object _lock = new Object();
	
	/**
	 * construct a DpsDownloadTask instance with the specified DpsDownloadRunnable and 
	 * IDpsDownloadTaskResponse instances
	 * <p>
	 * @param taskRunnable the download task runnable
	 * @param response the download task response callback
	 */
	public DpsDownloadTask(
			DpsDownloadRunnable taskRunnable,
			IDpsDownloadTaskResponse response)
	{
		// initialize members
		this._status = DpsDownloadTaskStatus.UNKNOWN;
		// Attaching here lets the runnable report back to every task that shares it.
		this._taskRunnable = taskRunnable;
		this._taskRunnable.attachTask(this);
		this._response = response;
	}
	
	/**
	 * returns the download to location (file)
	 * <p>
	 * @return the download to location (file)
	 */
	public File getDownloadToFile()
	{
		return this._taskRunnable.getDownloadToFile();
	}
	
	/**
	 * returns the current task status
	 * <p>
	 * @return the current task status
	 */
	public DpsDownloadTaskStatus getStatus()
	{
		return this._status;
	}
	
	/**
	 * starts the DpsDownloadTask by delegating to the DpsDownloadRunnable;
	 * changes status to DOWNLOADING before dispatching to the DpsDownloadRunnable
	 */
	public void start()
	{
		synchronized (this._lock)
		{
		    // change status to downloading and start the task
			this._status = DpsDownloadTaskStatus.DOWNLOADING;
			// Status is set before the runnable starts, so the started callback, which only fires
			// in DOWNLOADING, is not dropped. Unlike pause and resume, start does not refuse a
			// CANCELLED task.
			this._taskRunnable.start(this);
		}
	}
	
	/**
	 * pauses the task; changes status to PAUSED while delegating to the DpsDownloadRunnable;
	 * fails (logs an error) if the task was cancelled
	 */
	public void pause()
	{
		synchronized (this._lock)
		{
			// A cancelled task stays cancelled and cannot be paused or resumed.
			if (DpsDownloadTaskStatus.CANCELLED == this._status)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, 
						"DpsDownloadTask.pause failed(_status=%s)", this._status.toString());
			}
			else
			{
				this._status = DpsDownloadTaskStatus.PAUSED;
				this._taskRunnable.pause(this);
			}
		}
	}
	
	/**
	 * resumes the (paused) task; changes status to DOWNLOADING while delegating to the 
	 * DpsDownloadRunnable; fails (logs an error) if the task was cancelled
	 */
	public void resume()
	{
		synchronized (this._lock)
		{
			if (DpsDownloadTaskStatus.CANCELLED == this._status)
			{
				DpsLog.e(DpsLogCategory.DOWNLOAD, 
						"DpsDownloadTask.resume failed(_status=%s)", this._status.toString());
			}
			else
			{
			    this._status = DpsDownloadTaskStatus.DOWNLOADING;
				this._taskRunnable.resume(this);
			}
		}
	}
	
	/**
	 * cancels the task; changes status to CANCELLED while delegating to the 
	 * DpsDownloadRunnable; does nothing if the task is already cancelled
	 */
	public void cancel()
	{
		synchronized (this._lock)
		{
		    // Repeat calls return without touching the runnable again.
		    if (this._status != DpsDownloadTaskStatus.CANCELLED)
		    {
		        this._status = DpsDownloadTaskStatus.CANCELLED;
		        this._taskRunnable.cancel(this);
		    }
		}
	}
	
	/**
	 * detaches this download task from its DpsDownloadRunnable
	 */
	public void release()
	{
		// Status is left as it is.
		this._taskRunnable.detachTask(this);	
	}
	
	/**
	 * on the task runnable started callback, notifies the response callback while the task 
	 * is in the DOWNLOADING status
	 */
	/*package*/ void onTaskRunnableStarted()
	{
		// Paused or cancelled tasks that share the runnable receive no started or progress events.
		if (this._status == DpsDownloadTaskStatus.DOWNLOADING)
		{
		    this._response.onTaskStarted(this);
		}
	}
	
	/**
	 * on the task runnable progress callback, notifies the response callback while the task 
	 * is in the DOWNLOADING status
	 */
	/*package*/ void onTaskRunnableProgress(long receivedBytes, long downloadTotal)
	{
		if (this._status == DpsDownloadTaskStatus.DOWNLOADING)
		{
	        this._response.onTaskProgress(this, receivedBytes, downloadTotal);
		}
	}
	
	/**
	 * on the task runnable done callback, sets the download task status and calls the
	 * registered response callback
	 */
	/*package*/ void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable throwable)
	{
		// This overwrites any status, including CANCELLED, and is always forwarded to the
		// response.
		this._status = status;
	    this._response.onTaskDone(this, this._status, throwable);
	}
}
