/*
 * Pairs a product id with the store's receipt text, which stays private and is read only through
 * toString.
 */
package wsk.key.p12.purchasing;

/**
 * Proof of a store purchase. toString() gives the receipt payload exactly as the store issued it,
 * because that text is what the entitlement service sends on to the server.
 */
public class Receipt {

    public final String productId;
    private final String _receiptData;

    public Receipt(String productId, String receiptData) {
        this.productId = productId;
        _receiptData = receiptData;
    }

    @Override
    public String toString() {
        // Returns the stored text unchanged, so it is null if the constructor received null.
        return _receiptData;
    }
}
