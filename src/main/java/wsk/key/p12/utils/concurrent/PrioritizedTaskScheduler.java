/*
 * Fixed worker threads take entries from one shared priority queue. Each entry pairs a task with
 * its priority and a sequence number that breaks ties. schedule() and the workers share the
 * _waiting map under its own lock. A re-schedule replaces the task's map entry and pulls the old
 * entry out of the queue. A worker runs an entry only while it is still the map's entry for its
 * task, and removes it from the map first.
 */
package wsk.key.p12.utils.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Runs tasks on a fixed number of threads, the task with the lowest priority value first (tasks of
 * equal priority in the order they were scheduled). Scheduling a task that is still waiting again
 * moves it to its new priority; a task that is already running or done is queued again, and a
 * FutureTask run a second time does nothing.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>, T extends Runnable> {

	private final PriorityBlockingQueue<Entry> _queue = new PriorityBlockingQueue<Entry>();
	/**
	 * The waiting entry of each task; guarded by itself.
	 */
	private final Map<T, Entry> _waiting = new HashMap<T, Entry>();
	/**
	 * Each entry gets a number larger than every earlier one, so equal priorities come out in
	 * scheduling order.
	 */
	private final AtomicLong _sequence = new AtomicLong(0);

	/**
	 * @param threadCount the number of tasks that may run at the same time
	 */
	public PrioritizedTaskScheduler(int threadCount) {
		// The workers are daemon threads that loop until interrupted while waiting in take(), so
		// they never keep the JVM alive.
		for (int i = 0; i < threadCount; i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					work();
				}
			}, "PrioritizedTaskScheduler-" + (i + 1));
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Queues the task at the priority, or moves it there if it is still waiting.
	 */
	public void schedule(T task, P priority) {
		synchronized (_waiting) {
			// Map and queue change under one lock, so a worker never sees them disagree. A worker
			// that already took the old entry finds it gone from the map and skips it.
			Entry old = _waiting.remove(task);
			if (old != null) {
				_queue.remove(old);
			}
			Entry entry = new Entry(task, priority, _sequence.getAndIncrement());
			_waiting.put(task, entry);
			_queue.add(entry);
		}
	}

	private void work() {
		while (true) {
			Entry entry;
			try {
				entry = _queue.take();
			} catch (InterruptedException e) {
				return;
			}
			synchronized (_waiting) {
				// An entry replaced by a re-schedule is no longer the task's waiting entry.
				if (_waiting.get(entry.task) != entry) {
					continue;
				}
				// The entry leaves the map before the task runs, so a schedule() made while it
				// runs queues the task again instead of moving a waiting entry.
				_waiting.remove(entry.task);
			}
			try {
				entry.task.run();
			} catch (Throwable t) {
				// Catching Throwable, Errors included, keeps the worker alive. The failure is
				// logged and the loop takes the next entry.
				DpsLog.e(DpsLogCategory.RENDERER, t, "Uncaught exception in scheduled task %s", entry.task);
			}
		}
	}

	private final class Entry implements Comparable<Entry> {
		final T task;
		final P priority;
		final long sequence;

		Entry(T task, P priority, long sequence) {
			this.task = task;
			this.priority = priority;
			this.sequence = sequence;
		}

		@Override
		public int compareTo(Entry other) {
			int result = priority.compareTo(other.priority);
			if (result == 0) {
				// Ties fall back to scheduling order. For example, two entries of priority 3 with
				// sequences 5 and 8 compare as -1, so the one numbered 5 runs first.
				result = sequence < other.sequence ? -1 : (sequence > other.sequence ? 1 : 0);
			}
			return result;
		}
	}
}
