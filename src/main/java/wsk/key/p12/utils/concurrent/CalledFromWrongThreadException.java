/*
 * An unchecked exception carrying only a message, so methods that throw it on a failed thread
 * check need not declare it.
 */
package wsk.key.p12.utils.concurrent;

/**
 * Thrown when a method is called on a thread it must not run on (the main thread for blocking
 * work, or a background thread for view work).
 */
public class CalledFromWrongThreadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CalledFromWrongThreadException(String message) {
		super(message);
	}
}
