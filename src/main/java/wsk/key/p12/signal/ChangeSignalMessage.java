/*
 * Carries a change's sender and its old and new values in final fields; only the sender has a
 * getter here.
 */
package wsk.key.p12.signal;

/**
 * The message of a change signal: who sent it, and the value before and after the change.
 */
public class ChangeSignalMessage<T> {

	private final Object _sender;
	private final T _oldValue;
	private final T _newValue;

	public ChangeSignalMessage(Object sender, T oldValue, T newValue) {
		_sender = sender;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	public Object getSender() {
		return _sender;
	}
}
