/*
 * Refreshes entitlements for one content element's product ids unless the element already has an
 * entitlement, logging a performance marker before and after. Any exception is reported to
 * LoggingService as an entitlement update error for the element and then rethrown, so the
 * operation fails.
 */
package wsk.key.p12.operation;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.ContentElement;

public class RefreshEntitlementsOperation extends Operation<OperationProgress> {
    private final ContentElement<?> _element;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    LoggingService _loggingService;


    public RefreshEntitlementsOperation(ContentElement<?> element)
    {
        super(true);
        _element = element;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
        try
        {
            // Already-entitled elements skip the service call but still log the Done marker.
            if (!_element.hasEntitlement())
            {
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }
        }
        catch (Exception e) {
            _loggingService.createLogBuilder()
                .setEntityId(_element.getId())
                .setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError)
                .setMessage("Error updating entitlements")
                .send();
            // Rethrown after logging, so the Done marker below is written only on success.
            throw e;
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
}
