/*
 * Builds SignalImpl instances that keep handlers in an insertion-ordered map from each handler to
 * its one-shot flag. add, addOnce and remove change the map under its own lock; dispatch copies
 * the handlers and drops the one-shot ones while locked, then calls the copy outside the lock.
 */
package wsk.key.p12.signal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates signals. The owner of a signal keeps the {@link SignalImpl} to dispatch and hands out
 * the {@link Signal} view for others to add and remove handlers.
 */
@Singleton
public class SignalFactory {

	@Inject
	public SignalFactory() {
	}

	public <T> SignalImpl<T> createSignal() {
		return new SignalImpl<T>();
	}

	public static class SignalImpl<T> implements Signal<T> {

		/**
		 * Handler to "remove after the next dispatch" flag, in insertion order.
		 */
		private final Map<Handler<T>, Boolean> _handlers = new LinkedHashMap<Handler<T>, Boolean>();

		public SignalImpl() {
		}

		@Override
		public void add(Handler<T> handler) {
			synchronized (_handlers) {
				// Re-putting an existing key keeps its place in a LinkedHashMap but resets the
				// flag, so add after addOnce makes the handler permanent.
				_handlers.put(handler, Boolean.FALSE);
			}
		}

		@Override
		public void addOnce(Handler<T> handler) {
			synchronized (_handlers) {
				_handlers.put(handler, Boolean.TRUE);
			}
		}

		@Override
		public void remove(Handler<T> handler) {
			synchronized (_handlers) {
				_handlers.remove(handler);
			}
		}

		/**
		 * Calls every handler with the data, on the calling thread. The handlers are read from a
		 * copy, so a handler may add or remove handlers while it runs; those changes take effect
		 * from the next dispatch.
		 */
		public void dispatch(T data) {
			final List<Handler<T>> handlers;
			synchronized (_handlers) {
				handlers = new ArrayList<Handler<T>>(_handlers.size());
				for (Map.Entry<Handler<T>, Boolean> entry : _handlers.entrySet()) {
					handlers.add(entry.getKey());
				}
				for (Handler<T> handler : handlers) {
					// One-shot handlers are removed before any handler runs, so a nested dispatch
					// from inside a handler does not call them again.
					if (Boolean.TRUE.equals(_handlers.get(handler))) {
						_handlers.remove(handler);
					}
				}
			}
			// Handlers run outside the lock, so they can call add or remove without blocking; an
			// exception from one handler stops the rest.
			for (Handler<T> handler : handlers) {
				handler.onDispatch(data);
			}
		}
	}
}
