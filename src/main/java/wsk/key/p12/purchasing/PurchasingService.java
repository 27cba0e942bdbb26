/*
 * Declares what a store billing backend must provide: listing products, reading owned receipts,
 * running a blocking purchase, cancelling purchases and receiving activity results. A purchase
 * yields a PurchaseResponse that pairs the store's Response with a Receipt, so callers check the
 * response before they use the receipt.
 */
package wsk.key.p12.purchasing;

import android.content.Intent;

import java.util.List;

import wsk.key.p12.utils.DpsActivity;

/**
 * The app's side of a store's in-app billing. Which store serves it follows
 * SettingsService.getMarketplace(); with no marketplace there is no PurchasingService at all, and
 * every caller checks for null.
 */
public abstract class PurchasingService {

    /**
     * The store's answer to a purchase. Only OK and ITEM_ALREADY_OWNED let a purchase be recorded.
     * The name is used as the failure message.
     */
    public enum Response {
        OK,
        ITEM_ALREADY_OWNED,
        BILLING_UNAVAILABLE
    }

    /**
     * The receipt may be missing for ITEM_ALREADY_OWNED; the caller then looks it up among the
     * receipts the store holds.
     */
    public static class PurchaseResponse {
        /**
         * Both fields are public and not final, so a holder can replace the response or fill in
         * the receipt after construction.
         */
        public Response response;
        public Receipt receipt;

        /**
         * Either argument may be null; the constructor stores both as given, without checks.
         */
        public PurchaseResponse(Response response, Receipt receipt) {
            this.response = response;
            this.receipt = receipt;
        }
    }

    /**
     * The store's listing for the given ids. Ids the store does not know are left out. Null means
     * the store could not be asked.
     */
    public abstract List<Product> getProducts(List<String> productIds);

    /**
     * Receipts for everything the user owns in the store. Null means none.
     */
    public abstract List<Receipt> getReceipts();

    /**
     * Runs on a worker thread and returns once the store has answered.
     */
    public abstract PurchaseResponse purchase(DpsActivity activity, String productId);

    /**
     * Called when the activity that started purchases goes away.
     */
    public abstract void cancelPurchases();

    /**
     * Every activity result is handed here; the service picks out its own.
     */
    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
}
