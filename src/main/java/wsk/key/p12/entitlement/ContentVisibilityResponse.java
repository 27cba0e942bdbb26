package wsk.key.p12.entitlement;

import java.util.HashMap;

public class ContentVisibilityResponse extends EntitlementResponse
{
	/**
	 * The last-modified value of the content visibility response.
	 */
	public long timestamp = 0;
	
	/**
	 * The number of seconds that the content visibility data is valid.
	 */
	public long duration = -1;
	/**
	 * The hash and the visibility map start null, not empty, and duration starts at -1 rather than
	 * 0.
	 */
	public String hash = null;
	public HashMap<String, Boolean> contentVisibilityMap = null;
}
