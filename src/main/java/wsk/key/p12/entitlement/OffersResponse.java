/*
 * Offers response; the list starts empty and the parser replaces it.
 */
package wsk.key.p12.entitlement;

import java.util.ArrayList;
import java.util.List;

public class OffersResponse extends EntitlementResponse {
    public List<Offer> offers = new ArrayList<>();
}
