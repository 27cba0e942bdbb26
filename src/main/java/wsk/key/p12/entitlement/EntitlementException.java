/*
 * Carries an error code, an optional temporary flag and the server's message. That message is
 * returned verbatim as the text shown to the user.
 */
package wsk.key.p12.entitlement;

import wsk.key.p12.ViewerException;
import wsk.key.p12.ViewerExceptionCode;

/**
 * A failure reported by, or while talking to, the entitlement server. The server's own message is
 * kept for the user.
 */
public class EntitlementException extends ViewerException {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept separately so the user-facing text is exactly the message given, independent of the
	 * base class.
	 */
	private final String _message;

	public EntitlementException(ViewerExceptionCode errorCode, String message) {
		super(errorCode, message);
		_message = message;
	}

	/**
	 * The temporary flag is passed through to the base class unchanged.
	 */
	public EntitlementException(ViewerExceptionCode errorCode, String message, boolean temporary) {
		super(errorCode, message, temporary);
		_message = message;
	}

	@Override
	public String getUserFacingErrorMessage() {
		return _message;
	}
}
