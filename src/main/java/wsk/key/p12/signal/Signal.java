/*
 * Defines the listening side of a signal: handlers subscribe permanently with add or for one
 * dispatch with addOnce, and unsubscribe with remove. Dispatching belongs to implementations.
 */
package wsk.key.p12.signal;

/**
 * A typed notification source. Handlers are called synchronously, on the dispatching thread, in
 * the order they were added.
 */
public interface Signal<T> {

	/**
	 * Receives the data of each dispatch.
	 */
	public interface Handler<T> {
		void onDispatch(T data);
	}

	/**
	 * Adds a handler. Adding a handler that is already present has no effect.
	 */
	void add(Handler<T> handler);

	/**
	 * Adds a handler that is removed after it has received one dispatch.
	 */
	void addOnce(Handler<T> handler);

	/**
	 * Removes a handler. Removing a handler that is not present has no effect.
	 */
	void remove(Handler<T> handler);
}
