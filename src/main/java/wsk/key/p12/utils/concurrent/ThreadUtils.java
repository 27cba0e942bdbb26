/*
 * Holds one Handler on the main looper and runs work on the UI thread, either at once when already
 * there or by posting it.
 */
package wsk.key.p12.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs work on the main (UI) thread.
 */
@Singleton
public class ThreadUtils {

	private final Handler _mainHandler = new Handler(Looper.getMainLooper());

	@Inject
	public ThreadUtils() {
	}

	public boolean isMainThread() {
		// A thread without a looper gets null from myLooper(), so it counts as not the main
		// thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Runs the runnable at once when called on the main thread, else posts it to the main thread.
	 */
	public void runOnUiThread(Runnable runnable) {
		if (isMainThread()) {
			// This runs synchronously: the work is done before the method returns, and its
			// exceptions reach the caller.
			runnable.run();
		} else {
			_mainHandler.post(runnable);
		}
	}

	/**
	 * Posts the runnable to the main thread, to run after the delay, even when called on the main
	 * thread.
	 *
	 * @param replacePending when true, a post of the same runnable that has not run yet is dropped,
	 *                       so the runnable runs once for all the posts made before it ran
	 */
	public void postOnUiThread(Runnable runnable, int delayMs, boolean replacePending) {
		if (replacePending) {
			// removeCallbacks matches the same Runnable instance, so only posts of that very
			// object are dropped.
			_mainHandler.removeCallbacks(runnable);
		}
		_mainHandler.postDelayed(runnable, delayMs);
	}
}
