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
 * The purchasing service for the store marketplace while no store can be reached. It answers as a
 * store with nothing to sell and nothing owned: no products, no receipts, and every purchase ends
 * with BILLING_UNAVAILABLE.
 *
 * Only a test may change that, through the methods named ...ForTest. They add a product to the
 * store's listing, or arm the store to complete one purchase with a given receipt. The receipt
 * still has to be accepted by the entitlement server before anything is unlocked.
 */
@Singleton
public class StoreStandInPurchasingService extends PurchasingService {

    /** Store listing, filled only by setProductForTest. */
    private final Map<String, Product> _products = new LinkedHashMap<>();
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
            Product product = _products.get(productId);
            if (product != null) {
                products.add(product);
            }
        }
        DpsLog.d(DpsLogCategory.PURCHASING, "Store lists %d of %d products", products.size(), productIds.size());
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
     * Test only: puts a product with its display price into the store's listing.
     */
    public synchronized void setProductForTest(String productId, String price) {
        _products.put(productId, new Product(productId, price));
    }

    /**
     * Test only: the next purchase of productId completes with a receipt carrying receiptData.
     */
    public synchronized void setPurchaseForTest(String productId, String receiptData) {
        _armedPurchases.put(productId, new Receipt(productId, receiptData));
    }
}
