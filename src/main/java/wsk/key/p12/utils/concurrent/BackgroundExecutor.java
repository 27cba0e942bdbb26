/*
 * A pool with no core threads and no thread limit that hands tasks over through a
 * SynchronousQueue. Each execute passes the task to an idle thread or starts a new one, so no task
 * waits in a queue. execute wraps every task so that a Throwable is logged with the task's
 * toString and does not escape the worker. NetworkExecutor reuses the nested thread factory.
 */
package wsk.key.p12.utils.concurrent;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * The shared pool for background work. The number of threads is not capped: operations run on it
 * and wait inside their work for child operations that run on it too, so a capped pool could
 * starve. Idle threads end after a minute. A task that throws is logged and does not end its
 * thread's other work.
 */
@Singleton
public class BackgroundExecutor extends ThreadPoolExecutor {

	@Inject
	public BackgroundExecutor() {
		super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new NamedThreadFactory("BackgroundExecutor"));
	}

	@Override
	public void execute(final Runnable command) {
		// Tasks given through submit arrive here already wrapped in a FutureTask, which keeps
		// their exception for the Future. This catch therefore sees failures of tasks passed to
		// execute directly.
		super.execute(new Runnable() {
			@Override
			public void run() {
				try {
					command.run();
				} catch (Throwable t) {
					DpsLog.e(DpsLogCategory.OPERATIONS, t, "Uncaught exception in background task %s", command);
				}
			}
		});
	}

	/**
	 * Names the threads "&lt;prefix&gt;-&lt;n&gt;" and gives them background priority.
	 */
	static class NamedThreadFactory implements ThreadFactory {
		private final String _prefix;
		private final AtomicInteger _count = new AtomicInteger(0);

		NamedThreadFactory(String prefix) {
			_prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable runnable) {
			// Numbering starts at 1 and counts per factory instance, so each pool numbers its own
			// threads.
			Thread thread = new Thread(runnable, _prefix + "-" + _count.incrementAndGet());
			thread.setDaemon(true);
			// NORM_PRIORITY - 1 gives 4, one step below normal. Being daemons, the threads do not
			// keep the VM alive.
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			return thread;
		}
	}
}
