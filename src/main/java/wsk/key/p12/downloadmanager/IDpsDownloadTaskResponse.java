package wsk.key.p12.downloadmanager;

/**
 * The IDpsDownloadTaskResponse interface is used in a 1:1 relationship with a DpsDownloadTask
 * (each instance paired together) to expose task events to callers.
 */
public interface IDpsDownloadTaskResponse
{
	/**
	 * Started and progress reach this interface only while the task is DOWNLOADING; done is always
	 * forwarded with the final status.
	 */
	public abstract void onTaskStarted(DpsDownloadTask task);
	public abstract void onTaskProgress(
			DpsDownloadTask task, long receivedBytes, long downloadTotal);
    public abstract void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable throwable);
}
