/*
 * Integrator response. The map is keyed by the field names under integrators and holds only
 * integrators that carry a version "2" entry.
 */
package wsk.key.p12.entitlement;

import java.util.HashMap;
import java.util.Map;

public class IntegratorsResponse extends EntitlementResponse {

    public static class Integrator {

        public String id = null;
        public String serviceAuthUrl = null;
        public String bundleId = null;
        public String createAccountUrl = null;
        public String forgotPasswordUrl = null;

    }

    public Map<String, Integrator> integrators = new HashMap<>();
    public String recommendedIntegrator = null;
}
