/*
 * A purchase first refuses a product already owned, then takes the receipt a test armed for it,
 * which is used up on that one purchase. The receipt moves to the owned map, which getReceipts
 * copies, so buying the same product again gives ITEM_ALREADY_OWNED.
 */
package wsk.key.p12.purchasing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.DpsActivity;

/**
 * Stand-in for the app store's billing service (the store marketplace), which cannot be reached
 * here. It lists every product it is asked for with a price text that says so, owns nothing, and
 * ends every purchase with BILLING_UNAVAILABLE: it answers unpaid.
 *
 * Only a test may change that, through setPurchaseForTest, which arms the store to complete one
 * purchase with a given receipt. The receipt still has to be accepted by the entitlement server
 * before anything is unlocked.
 */
@Singleton
public class StoreStandInPurchasingService extends PurchasingService {

    /** The price text of every product: no store is reachable to give a real one. */
    private static final String NO_STORE_PRICE = "Store unavailable";
    /** Purchases a test armed, by product id, not yet made. */
    private final Map<String, Receipt> _armedPurchases = new LinkedHashMap<>();
    /** Products bought, by product id. */
    private final Map<String, Receipt> _ownedReceipts = new LinkedHashMap<>();

    @Inject
    public StoreStandInPurchasingService() {
    }

    @Override
    public synchronized List<Product> getProducts(List<String> productIds) {
        List<Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(new Product(productId, NO_STORE_PRICE));
        }
        return products;
    }

    @Override
    public synchronized List<Receipt> getReceipts() {
        return new ArrayList<>(_ownedReceipts.values());
    }

    @Override
    public synchronized PurchaseResponse purchase(DpsActivity activity, String productId) {
        if (_ownedReceipts.containsKey(productId)) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Store: %s already owned", productId);
            return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
        }

        Receipt receipt = _armedPurchases.remove(productId);
        if (receipt == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Store unavailable, purchase of %s not made", productId);
            return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
        }

        _ownedReceipts.put(productId, receipt);
        DpsLog.d(DpsLogCategory.PURCHASING, "Store completed purchase of %s", productId);
        return new PurchaseResponse(Response.OK, receipt);
    }

    @Override
    public void cancelPurchases() {
        // Purchases answer at once, so none is ever left waiting.
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No store screen is ever started, so no result belongs to this service.
    }

    /**
     * Test only: the next purchase of productId completes with a receipt carrying receiptData.
     */
    public synchronized void setPurchaseForTest(String productId, String receiptData) {
        _armedPurchases.put(productId, new Receipt(productId, receiptData));
    }
}
