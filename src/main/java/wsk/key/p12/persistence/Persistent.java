package wsk.key.p12.persistence;

/**
 * An object loaded from the database that needs its injection and post-construct step once it is
 * in the model cache.
 */
public interface Persistent {

	/**
	 * @return true while postConstruct has not run for this instance
	 */
	boolean shouldPostConstruct();

	/**
	 * Completes the object after injection (signals, handlers, derived state).
	 */
	void postConstruct();
}
