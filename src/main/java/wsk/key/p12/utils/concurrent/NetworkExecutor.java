/*
 * Built as a fixed four-thread pool over an unbounded LinkedBlockingQueue, so a fifth call waits
 * until one of the four finishes. Like BackgroundExecutor, it wraps each task to log a Throwable,
 * and it names its threads with BackgroundExecutor's factory.
 */
package wsk.key.p12.utils.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * A separate pool for network calls, so they neither wait behind nor hold up other background
 * work. At most four calls run at once; the rest wait in order.
 */
@Singleton
public class NetworkExecutor extends ThreadPoolExecutor {

	private static final int THREAD_COUNT = 4;

	@Inject
	public NetworkExecutor() {
		super(THREAD_COUNT, THREAD_COUNT, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new BackgroundExecutor.NamedThreadFactory("NetworkExecutor"));
		// Lets even the four core threads end after 60 idle seconds, so an idle pool holds no
		// threads.
		allowCoreThreadTimeOut(true);
	}

	@Override
	public void execute(final Runnable command) {
		super.execute(new Runnable() {
			@Override
			public void run() {
				try {
					command.run();
				} catch (Throwable t) {
					DpsLog.e(DpsLogCategory.NETWORK, t, "Uncaught exception in network task %s", command);
				}
			}
		});
	}
}
