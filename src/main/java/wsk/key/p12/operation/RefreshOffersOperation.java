/*
 * Operation that asks the injected entitlement service to refresh offers for one content element,
 * logging before and after under the performance category.
 */
package wsk.key.p12.operation;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.ContentElement;

public class RefreshOffersOperation extends Operation<OperationProgress>
{
	public RefreshOffersOperation(ContentElement<?> element)
	{
		super(false);
		_element = element;
	}
	
	private final ContentElement<?> _element;
	
	@Inject EntitlementService _entitlementService;
	
	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));
		// An exception thrown here propagates out of doWork, so the done message is logged only
		// when the refresh succeeds.
		_entitlementService.refreshOffers(_element);
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
	}
}
