/*
 * Buys one product through PurchasingService and records the resulting receipt with
 * EntitlementService, showing an alert dialog on the given activity for failures the user should
 * see. doWork handles three outcomes: a successful purchase, an already-owned item whose receipt
 * is looked up among stored receipts, and any other response, which fails with an IOException.
 * After a receipt is accepted, non-entitlements are cleared and entitlements for this product are
 * refreshed. Both services are injected fields, so members injection has to happen before doWork
 * runs.
 */
package wsk.key.p12.operation;

import android.app.AlertDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementException;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.purchasing.PurchasingService;
import wsk.key.p12.purchasing.Receipt;
import wsk.key.p12.utils.DpsActivity;

public class PurchaseOperation
extends Operation<Void>
{

    private final ContentElement<?> _element;
    private final String _productId;
    /**
     * Used both to start the store purchase and to show dialogs.
     */
    private final DpsActivity _activity;

    @Inject
    PurchasingService _purchasingService;

    @Inject
    EntitlementService _entitlementService;

    protected PurchaseOperation(ContentElement element, String productId, DpsActivity activity)
    {
        super(true);
        _element = element;
        _productId = productId;
        _activity = activity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        PurchasingService.PurchaseResponse response = null;
        // Stops the operation if members injection has not filled this field.
        if (_purchasingService == null)
        {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }
        response = _purchasingService.purchase(_activity, _productId);
        if (response == null)
        {
            throw new IOException("Null purchase response");
        }
        // OK and ITEM_ALREADY_OWNED share the receipt path; every other response reaches the else
        // branch and throws.
        if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED ||
            response.response == PurchasingService.Response.OK)
        {
            if (response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
            {
                DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");
                // The first stored receipt whose productId matches replaces response.receipt. A
                // receipt already on the response is kept if none matches.
                List<Receipt> receipts = _purchasingService.getReceipts();
                if (receipts != null)
                {
                    for (Receipt receipt : receipts)
                    {
                        if (_productId.equals(receipt.productId))
                        {
                            // use the stored receipt for this product
                            response.receipt = receipt;
                            DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                            break;
                        }
                    }
                }
                // Without a receipt the entitlement cannot be recorded, so the operation fails
                // with the response name as its message.
                if (response.receipt == null)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                    alert(MainApplication.getResourceString(2131230743));
                    throw new IOException(response.response.toString());
                }
            }
            try
            {
                _entitlementService.addReceipt(response.receipt);
            }
            catch (EntitlementException e)
            {
                // These two codes carry their own user-facing text; others get the generic
                // resource message. Either way the exception is rethrown so the operation fails.
                switch (e.getErrorCode())
                {
                case INVALID_PURCHASE:
                case PROJECT_CONFIGURATION:
                    alert(e.getUserFacingErrorMessage());
                    break;
                default:
                    alert(MainApplication.getResourceString(2131230739));
                }
                throw e;
            }
            catch (IOException e)
            {
                alert(MainApplication.getResourceString(2131230739));
                throw e;
            }
            // Reached only once the receipt was added; the refresh is limited to this product's
            // id.
            _entitlementService.clearNonEntitlements();
            _entitlementService.refreshEntitlements(Arrays.asList(new String[] {_productId}));
        }
        else
        {
            // Only BILLING_UNAVAILABLE gets an alert; other failures throw without one.
            if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE)
            {
                alert(MainApplication.getResourceString(2131230735));
            }
            throw new IOException(response.response.toString());
        }
    }

    @Override
    protected String getThreadDescription()
    {
        // For element id a1 and product p1 this gives a1 - product#p1.
        return _element.getId() + " - product#" + _productId;
    }

    private void alert(final String message) {
        // A null message shows no dialog. Otherwise the dialog is built on the UI thread, as
        // Android requires, with one positive button that only dismisses it.
        if (message != null) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(_activity)
                        .setMessage(message)
                        .setPositiveButton(2131230744, null)
                        .show();
                }
            });
        }
    }

}
