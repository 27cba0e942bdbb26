package wsk.key.p12.entitlement;

/**
 * Helper object to contain the results of the login request which enables the caller to 
 *  determine the result.  The {@link #errorCode} and {@link #httpResponseCode} work hand 
 *  in hand to glean the error received, so try to leverage these variables to interrogate
 *  the response in place of the {@link #token}.
 */
public class DirectEntitlementResponse
{
	/**
	 * HTTP response code that was retrieved from the webservice, or -1 if none was received.
	 */
	public int httpResponseCode = -1;
	
	/**
	 * The authentication token returned by the login attempt, or null if none was received.
	 */
	public String token = null;
	
	/**
	 * The error code retrieved from the service's response, or null if none was received.
	 */
	public String errorCode = null;
}
