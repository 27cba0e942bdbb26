/*
 * Measures the uptime between start and end and logs it only when three conditions hold. The
 * performance category must be enabled, the run must reach the threshold in milliseconds, and, if
 * required, end must run on the main thread.
 */
package wsk.key.p12.utils.performance;

import android.os.Looper;
import android.os.SystemClock;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

public class DpsTimeTracker
{
	private final String _description;
	private final boolean _uiThreadOnly;
	private final int _durThreshold;
	private long _startTime;

	public DpsTimeTracker(String description, boolean uiThreadOnly, int durThreshold)
	{
		_startTime = 0;
		_description = description;
		_uiThreadOnly = uiThreadOnly;
		_durThreshold = durThreshold;		
	}
	
	public void start()
	{
		if (DpsLogCategory.PERFORMANCE.isEnabled())
		{
			// If the category is off here, _startTime keeps its previous value.
			_startTime = SystemClock.uptimeMillis();
		}
	}
	
	public void end()
	{
		if (DpsLogCategory.PERFORMANCE.isEnabled())
		{
			boolean logIt = true;
			
			// if 'uiThreadOnly', skip logging when not on the UI thread
			if (_uiThreadOnly)
			{
				logIt = Looper.getMainLooper() == Looper.myLooper();
			}
			
			if (logIt)
			{
				// With a threshold of 17, a 17 ms run is logged and a 16 ms run is not.
				long dur = SystemClock.uptimeMillis() - _startTime;

				// only log if the duration reaches _durThreshold
				if (dur >= _durThreshold)
				{
					DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
				}
			}
		}
	}
}
