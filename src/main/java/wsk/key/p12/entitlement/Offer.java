/*
 * Offer data merged from metadata flags and product entries; toString, equals and hashCode all use
 * the same six fields.
 */
package wsk.key.p12.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Offer {

    public String id = null;
    public String type = null;
    public String label = null;
    public String description = null;
    public String price = null;
    public boolean isAvailable = false;
    public boolean isFree = false;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("label", label)
                .add("description", description)
                .add("isAvailable", isAvailable)
                .add("isFree", isFree)
                .add("price", price)
                .toString();
    }

    /**
     * Compares id, label, description, both flags and price, but not type, so two offers that
     * differ only in type are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof Offer) {
            Offer other = (Offer) o;
            if (Objects.equal(id, other.id) && Objects.equal(label, other.label) &&
                    Objects.equal(description, other.description) && Objects.equal(isAvailable, other.isAvailable) &&
                    Objects.equal(isFree, other.isFree) && Objects.equal(price, other.price)) {
                equal = true;
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal offers always hash alike.
        return Objects.hashCode(id, label, description, isAvailable, isFree, price);
    }

}
