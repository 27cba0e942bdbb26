package wsk.key.p12.utils.performance;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.utils.concurrent.ThreadUtils;

public class DpsRunnable implements Runnable
{
	@Inject
	ThreadUtils _threadUtils;

	private final Runnable _runnable;
	private final DpsTimeTracker _timeTracker;
	
	private final int EXECUTION_THRESHOLD = 17;
	
	/**
	 * Wraps a runnable, and times the execution of the runnable. If execution on the UI thread takes 17ms or longer
	 * the run is logged to LogCat.
	 */
	public DpsRunnable(Runnable runnable)
	{
		// Injection runs on every construction, so the application graph must exist before any
		// DpsRunnable is created.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_runnable = runnable;
		// A null runnable throws NullPointerException here, at construction rather than at run().
		_timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
	}

	@Override
	public void run()
	{	
		//Start the timer to see how long the execution of this runnable takes.
		_timeTracker.start();
		_runnable.run();
		_timeTracker.end();
		
	}
}
