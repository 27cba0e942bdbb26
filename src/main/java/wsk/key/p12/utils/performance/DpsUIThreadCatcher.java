/*
 * When the performance category is enabled and this is called on the main thread, logs warnings
 * naming a caller taken from the current stack trace, followed by the frames after it.
 */
package wsk.key.p12.utils.performance;

import android.os.Looper;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

public class DpsUIThreadCatcher
{
	private static int STACK_DEPTH = 4;
	private static int STACK_BEGIN_INDEX = 3;
	
	public static void catchMeIfYouCan()
	{
		if (DpsLogCategory.PERFORMANCE.isEnabled())
		{
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				// log a message showing what was called on the UI thread
				final int _stackIndex = DpsUIThreadCatcher.STACK_BEGIN_INDEX;
				// With a begin index of 3 and a depth of 4, frame 3 is named as the caller and the
				// loop logs frames 4, 5 and 6, one warning each.
				final int _stackEndIndex = DpsUIThreadCatcher.STACK_BEGIN_INDEX + DpsUIThreadCatcher.STACK_DEPTH;
				final StackTraceElement[] stes = Thread.currentThread().getStackTrace();
				final StackTraceElement ste = stes[_stackIndex];
				final String methodName = ste.getMethodName();
				final String className = ste.getClassName();
				DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);
				for (int i = _stackIndex + 1; i < _stackEndIndex; i++)
				{
					DpsLog.w(DpsLogCategory.PERFORMANCE, stes[i].toString());
				}
			}
		}
	}
}
