package wsk.key.p12.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.HorizontalJustification;
import wsk.key.p12.articlemodel.ScalingBehavior;
import wsk.key.p12.articlemodel.VerticalJustification;
import wsk.key.p12.image.RefCountedBitmap;
import wsk.key.p12.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Utility class that centralizes much of the task creation
 * and management needed for renderers.  Concrete implementations
 * need only implement the render() method.
 * 
 */
public abstract class AbstractRenderer 
{
	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler)
	{
		_taskScheduler = taskScheduler;
	}
	
	/**
	 * Fetches the bitmap associated with this renderer asynchronously.
	 * Calls to renderAsync() while a render is pending return the same Future.
	 * 
	 * @throws IllegalStateException Thrown when the renderer hasn't received a LoadPriority 
	 */
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback)
	{
		// The scheduler needs a priority, so setLoadPriority() must be called before any render.
		if (_loadPriority == null)
		{
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		}
		
		ListenableFutureTask<RefCountedBitmap> task;
		if (_renderTask != null)
		{
			task = _renderTask;
			if (callback != null) {
				Futures.addCallback(task, callback);
			}
		}
		else
		{
			task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
		
				@Override
				public RefCountedBitmap call() throws Exception {
					return render();
				}
			});
		
			// Both outcomes clear the task, so once it finishes the next renderAsync() creates a
			// fresh one. Cancellation also arrives here as a failure.
			Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {

				@Override
				public void onFailure(Throwable throwable) {
					clearRenderTask();
				}

				@Override
				public void onSuccess(RefCountedBitmap bitmap) {
					clearRenderTask();					
				}
			});
			
			if (callback != null) {
              Futures.addCallback(task, callback);
            }
			
			// Scheduling and storing happen under the same lock, so no concurrent caller can see a
			// scheduled task that is not yet stored.
			_taskScheduler.schedule(task, _loadPriority);
			_renderTask = task;
		}
		
		return task;
	}
	
	/**
	 * Sets the LoadPriority for this renderer.  Changing the current load priority 
	 * reschedules a pending render task with the new priority.
	 */
	public synchronized void setLoadPriority(LoadPriority priority)
	{	
	    // Compared by reference, so re-setting the same priority does not reschedule. With no
	    // pending task, only the stored priority changes.
	    if (priority != _loadPriority)
	    {
	    	if (_renderTask != null)
	    	{
	    		// The same task is handed to the scheduler again under the new priority.
	    		_taskScheduler.schedule(_renderTask, priority);
	    	}
	    	_loadPriority = priority;
	    }
	}
	
	/**
	 * Cancels the pending render task for this renderer.  
	 */
	public synchronized void cancel()
	{
		if (_renderTask != null)
		{
            // Passing true interrupts render() if it is already running.
            _renderTask.cancel(true);
		}
		_renderTask = null;
	}

	/**
	 * Returns if the content rendered by this implementation allows for viewport 
	 * scaling.  Convenience method for callers that have access to only the
	 * AbstractRenderer.
	 */
	public boolean isViewportScalable()
	{
		// Subclasses that support viewport scaling override this.
		return false;
	}
	
	/**
	 * Returns the appropriately sized bitmap. May or may not be scaled.
	 */
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

	/**
	 * Clears the reference to the render task so that it can be run again.
	 */
	private synchronized void clearRenderTask()
	{
		// Synchronized on the same monitor as renderAsync(), so clearing cannot interleave with
		// creating and storing a task.
		_renderTask = null;
	}
		
	/**************************************************************************
	 * Zoom/Scaling methods
	 * 
	 * No-ops by default; renderers that support scaling override them.
	 *************************************************************************/
	/**
	 * Allows the controller to set the scaling factor on the renderer.
	 */
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor)
	{
		// No-op by default
	}
	
	public void setViewport(Rect viewport)
	{
		// No-op by default
	}
	
	public Rect getViewport()
	{
		// No viewport by default
		return null;
	}

	/**
	 * Passes the article's declared size to the underlying renderer, if applicable.
	 */
	public void setContentDeclaredSize(Dimension contentDeclaredSize)
	{
		// No-op by default
	}

	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
		// No-op by default
	}
	
	public void unload()
	{
		// No-op by default
	}
	
	public void setWindowSize(Dimension windowSize) {
		// No-op by default
	}
	
	public void setHorizontalJustification(HorizontalJustification horizontalJustification)
	{
		// No-op by default
	}
	
	public void setVerticalJustification(VerticalJustification verticalJustification)
	{
		// No-op by default
	}
	
	// Task scheduler to prioritize and execute rendering tasks
	private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;
	
	private LoadPriority _loadPriority = null;
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
	
	
}
