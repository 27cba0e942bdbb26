/*
 * Wraps a failed delivery request together with its URL and HTTP response code, appending both to
 * the exception message and turning the error code into a localized message for the user.
 */
package wsk.key.p12.operation.exceptions;

import java.net.URL;

import wsk.key.p12.MainApplication;
import wsk.key.p12.ViewerException;
import wsk.key.p12.ViewerExceptionCode;

public class DistributionException extends ViewerException {
	private static final long serialVersionUID = 1L;
	private final URL _url;
	private final int _responseCode;

	public DistributionException(ViewerExceptionCode errorCode, String message, Throwable cause, URL url, int responseCode) {
		// A null URL is printed as "Unknown", and the suffix follows the caller's text directly,
		// so "Failed" with code 404 and no URL gives "FailedURL: Unknown, ResponseCode: 404".
		super(errorCode, message + "URL: " + ((url != null) ? url : "Unknown") + ", ResponseCode: " + responseCode, cause);
		_url = url;
		_responseCode = responseCode;
	}

	public URL getUrl() {
		return _url;
	}
	
	public int getResponseCode() {
		return _responseCode;
	}
	
	@Override
	public String getUserFacingErrorMessage() {
		
		int errorMessageId;
		
		// Three error codes have their own resource string, and every other code falls back to a
		// general one.
		switch (getErrorCode()) {
		
		case NOT_FOUND:
		 errorMessageId = 2131230765;
			
			break;
		case BAD_RESPONSE:
		   errorMessageId = 2131230768;
		   
			break;
		case INVALID_TICKET:
			errorMessageId = 2131230867;
			
			break;
			
		default:
			errorMessageId = 2131230868;
			
			break;
		}
		
		return MainApplication.getResourceString(errorMessageId);
	}
}
