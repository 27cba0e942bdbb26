/*
 * Holds the deviceTicket and associated devices that entitlement responses share; the device list
 * starts empty rather than null.
 */
package wsk.key.p12.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementResponse {

    public static class AssociatedDevice {
        public String id = null;
        public String authToken = null;
    }

    public String deviceTicket = null;
    public List<AssociatedDevice> associatedDevices = new ArrayList<>();

}
