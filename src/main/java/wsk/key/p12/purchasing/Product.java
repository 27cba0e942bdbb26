/*
 * Holds a store product's id and display price as public final fields set once by the constructor.
 * toString prints both through Guava's MoreObjects helper for logging.
 */
package wsk.key.p12.purchasing;

import com.google.common.base.MoreObjects;

/**
 * A product as the store lists it. The price is the store's display price, which the entitlement
 * service copies into the matching offer.
 */
public class Product {

    public final String id;
    public final String price;

    public Product(String id, String price) {
        this.id = id;
        this.price = price;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("price", price)
                .toString();
    }
}
