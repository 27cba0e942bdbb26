/*
 * Plain data holder for one grant. The Entitlement constructor copies every field and keeps its
 * own empty list when sources is null.
 */
package wsk.key.p12.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * One entitlement as the entitlement server grants it, with the signed response it came in.
 */
public class EntitlementDescriptor {
	public String productId;
	/** Where the grant comes from, e.g. "receipt" or "integrator". */
	public List<String> sources = new ArrayList<String>();
	/** The whole signed response body. */
	public String accessTicket;
	/** How long the grant holds, in seconds. */
	public long duration;
	/** When the grant was received, in milliseconds. */
	public long timeStamp;
	public String signature;
	public String signingKeyId;
}
