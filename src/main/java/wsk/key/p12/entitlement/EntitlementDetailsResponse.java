package wsk.key.p12.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * The entitlement server's answer listing the user's entitlements.
 */
public class EntitlementDetailsResponse extends EntitlementResponse {
	/**
	 * Starts empty rather than null, so iterating it needs no null check.
	 */
	public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
}
