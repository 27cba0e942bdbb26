/*
 * Makes sure a collection descriptor's elements, layout and optional content visibility are loaded
 * before use, fetching them on background threads and blocking until all are done.
 * updateDependencies first decides whether elements and layout must be loaded, then starts up to
 * three tasks. The tasks report their results and errors through shared atomic references and
 * count down a single latch. After the wait, a recorded error is thrown; otherwise the results are
 * copied onto the descriptor, and for a top-level collection the first collection or article
 * element is also refreshed.
 */
package wsk.key.p12.operation.helpers;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.ContentVisibilityResponse;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Entity;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.vo.ArticleDescriptor;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.ContentDescriptor;
import wsk.key.p12.model.vo.ElementsDescriptor;
import wsk.key.p12.model.vo.LayoutDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.VersionedEntityMimeTypes;
import wsk.key.p12.operation.exceptions.OperationException;
import wsk.key.p12.operation.refresh.EntityRefreshOperation;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * One shared instance; its services are set by field injection after construction, so an instance
 * made with plain new has null services.
 */
@Singleton
public class CollectionDependencyHelper
{
	@Inject
	EntitlementService _entitlementService;
	@Inject
	EntityDeliveryServiceParser _entityParser;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	SettingsService _settingsService;
	@Inject
	HttpUtils _httpUtils;

	@Inject
	public CollectionDependencyHelper()
	{}

	/**
	 * When elements and layout are both already present, desc.links must contain a "layout" entry,
	 * because its href is read without a null check.
	 */
	public void updateDependencies(final CollectionDescriptor desc, final boolean isTopLevelCollection, boolean shouldCheckForContentVisibility) throws Throwable
	{
		// getting elements and layout in parallel
		boolean shouldCheckForElementsAndLayout;

		if (desc.elements != null && desc.layout != null)
		{
			// desc has elements and layout, no need to refresh it
			desc.isShell = false;
			shouldCheckForElementsAndLayout = false;

			// fake layout's links with 'self' relationship for saving in DB
			desc.layout.links = new HashMap<String, LinkDescriptor>();

			LinkDescriptor fakeSelfLinkDescriptor = new LinkDescriptor();
			fakeSelfLinkDescriptor.name = "self";
			fakeSelfLinkDescriptor.href = desc.links.get("layout").href;

			desc.layout.links.put("self", fakeSelfLinkDescriptor);
			desc.layout.selfHref = fakeSelfLinkDescriptor.href;

			// The layout is marked as non-shell only when the collection carries card templates;
			// otherwise its shell flag stays as parsed.
			if (desc.cardTemplates != null)
			{
				desc.layout.cardTemplates = desc.cardTemplates;
				desc.layout.isShell = false;
			}

			Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
			layout.persist();
		}
		else
		{
			shouldCheckForElementsAndLayout = true;
		}

		// One count per task that will run. With both checks needed the count is 1 + 2 = 3; with
		// neither it is 0, and await returns at once.
		final CountDownLatch latch = new CountDownLatch((shouldCheckForContentVisibility ? 1 : 0) + (shouldCheckForElementsAndLayout ? 2 : 0));
		final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
		final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<ContentVisibilityResponse>();
		// This is a single slot, so when several tasks fail, a later set overwrites an earlier one
		// and only one error reaches the caller.
		final AtomicReference<Exception> exception = new AtomicReference<Exception>();

		if (shouldCheckForElementsAndLayout)
		{
			if (desc.links == null)
			{
				// Thrown before any task starts, so no latch count is left pending.
				throw new Exception("No links in Collection descriptor.");
			}

			final LinkDescriptor elementsLink = desc.links.get("elements");

			final LinkDescriptor layoutLink = desc.links.get("layout");

			// launch a task to GET Elements descriptor
			_executor.execute( new Runnable()
			{
				@Override
				public void run()
				{
					DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
					try
					{
						// With no elements link the task records nothing; the elements stay null,
						// and a top-level collection then fails in updateTLCDependencies.
						if (elementsLink != null)
						{
							String linkUrl = _settingsService.createDeliveryUrl(elementsLink.href);
							
							Request request = _httpUtils.createRequestBuilder().url(linkUrl).addHeader("Accept", VersionedEntityMimeTypes.VIEW_ELEMENTS).build();
							
							Response response = _httpUtils.getHttpClient().newCall(request).execute();
							DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name); 

							// Both a success status and the expected content type are required; a
							// 200 response with the wrong type is recorded as "Invalid Server
							// Response: 200".
							if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW_ELEMENTS))
							{
								elementsDesc.set(_entityParser.parseElements(response.body().byteStream()));
								DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
							}
							else
							{
								exception.set(new Exception("Elements update failed",
									new Exception("Invalid Server Response: " + response.code())));
							}
						}
					}
					catch (IOException e)
					{
						exception.set(new Exception("Elements update failed", e));
					}
					catch (EntityDeliveryServiceParserException e)
					{
						exception.set(new Exception("Elements update failed", e));
					}
					finally
					{
						// Counting down in finally keeps await from hanging even when an exception
						// that is not caught here escapes the task.
						latch.countDown();
					}
				}
			});

			_executor.execute( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (layoutLink != null)
						{
							// This local desc shadows the collection descriptor within this task.
							LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);

							Layout layout = _entityFactory.getOrCreateLayout(desc);

							try
							{
								layout.persist();
							}
							catch (SQLException e)
							{
								// A persist failure is recorded, but the task still goes on to
								// refresh the layout.
								exception.set(e);
							}

							if (layout.isShell())
							{
								try
								{
									// The refresh is waited on here on the background thread;
									// ending in any state other than COMPLETED counts as a
									// failure.
									EntityRefreshOperation op = layout.refresh();
									op.waitForCompletion();

									if (!op.getState().equals(OperationState.COMPLETED))
									{
										exception.set(new Exception("Failed to update Layout"));
									}
								}
								catch (InterruptedException e)
								{
									exception.set(new Exception("Layout update was interrupted", e));
								}
								catch (OperationException e)
								{
									exception.set(new Exception("Layout update didn't start correctly", e));
								}
							}
						}
					}
					finally
					{
						latch.countDown();
					}
				}
			});

		}

		// in parallel launch a task to check for restricted content visibility
		if (shouldCheckForContentVisibility)
		{
			_executor.execute( new Runnable()
			{
				@Override
				public void run()
				{
					DpsLog.i(DpsLogCategory.PERFORMANCE, "Check for content visibility: %s", desc.name);
					try
					{
						// The result is null when the collection has no restricted map.
						contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
					}
					catch (IOException e)
					{
						exception.set(new Exception("Check content visibility failed", e));
					}
					finally
					{
						latch.countDown();
					}
				}
			});
		}

		// Blocks the caller until every launched task has counted down; an interrupt is propagated
		// to the caller.
		latch.await();

		if (exception.get() != null)
		{
			// If any error was recorded, results fetched by the other tasks are discarded and
			// nothing is copied onto desc.
			throw exception.get();
		}
		// Null means the elements were not fetched, either because they were already present or
		// because there was no link, so the existing value is kept.
		if (elementsDesc.get() != null)
		{
			desc.elements = elementsDesc.get();
		}
		// A null response leaves any earlier visibility response on the descriptor unchanged.
		if (contentVisibilityResponse.get()!= null)
		{
			desc.contentVisibilityResponse = contentVisibilityResponse.get();
		}

		// Runs only after the elements are assigned, because it reads desc.elements.
		if (isTopLevelCollection)
		{
			updateTLCDependencies(desc);
		}
	}

	public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
		// Skips the service call and returns null when there is no restricted collection map.
		return desc.restrictedCollectionMap != null
				? _entitlementService.getContentVisibility(desc.restrictedCollectionMap) : null;
	}

	// For top level collection additionally try to preload first element
	private void updateTLCDependencies(CollectionDescriptor desc) throws Throwable
	{
		// Null elements, or elements with no collection or article, end in an exception, which
		// also covers the case where the elements link was missing.
		ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
		if (cd == null)
		{
			throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
		}

		Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);

		// Only a shell entity is refreshed; a null or already loaded entity lets the method return
		// normally.
		if (firstViewableEntity != null && firstViewableEntity.isShell())
		{
			try
			{
				EntityRefreshOperation op = firstViewableEntity.refresh();
				op.waitForCompletion();
				if (!op.getState().equals(OperationState.COMPLETED))
				{
					throw new Exception("Failed to update first top level entity");
				}
			}
			catch (InterruptedException e)
			{
				throw new Exception("Entity update was interrupted", e);
			}
			catch (OperationException e)
			{
				throw new Exception("Entity update didn't start correctly", e);
			}
		}
	}

	/**
	 * Returns the first collection or article in list order, or null when the descriptor is null
	 * or nothing matches.
	 */
	private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor)
	{
		if (elementsDescriptor != null)
		{
			for (ContentDescriptor descriptor : elementsDescriptor.elements)
			{
				if (descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor)
				{
					return descriptor;
				}
			}
		}

		return null;
	}
}
