package wsk.key.p12.operation.refresh;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.vo.CardTemplateDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.LayoutDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.exceptions.OperationException;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Refresh for a Layout. Before the descriptor is applied, each card template listed under the
 * "cardTemplates" link is created or loaded, and shells are refreshed in parallel.
 */
public class LayoutRefreshOperation
	extends EntityRefreshOperation {

	@Inject
	EntityFactory _entityFactory;
	@Inject
	BackgroundExecutor _executor;

	//Fields

	private final Layout _layout;

	/**
	 * Written by refresh tasks on executor threads and read only after latch.await(). If several
	 * tasks fail, the last write wins.
	 */
	private Exception _exception;

	//Constructors

	public LayoutRefreshOperation(final Layout layout) {
		super(layout);
		_layout = layout;
	}

	//Overrides

	@Override
	protected void processDependencies(final EntityDescriptor newDesc)
		throws Throwable {

		//If we have data we're also loading or already have loaded
		//	yank all the link stuff out and preload the entities

		final LayoutDescriptor desc = (LayoutDescriptor)newDesc;
		final LinkDescriptor link =
			desc.links.get("cardTemplates");

		// Without a cardTemplates link, no templates are loaded and the layout is applied as is.
		if (link != null) {
			final List<CardTemplateDescriptor> cardTemplateDescriptors =
				(List<CardTemplateDescriptor>)link.otherData.get("cardTemplates");

			// One count per descriptor, so await returns once every template is either complete or
			// has finished its refresh attempt. An empty list gives a count of zero, and await
			// returns at once.
			final CountDownLatch latch =
				new CountDownLatch(cardTemplateDescriptors.size());

			for (final CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors) {

				//Create the entity (and load what it has or we know about)

				final CardTemplate template =
					_entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
				template.persist();

				//If the entity we have is only a shell, refresh it

				if (template.isShell()) {
					// The task counts down itself, whether it succeeds or fails.
					_executor.execute(refreshCardTemplate(template, latch));
				}
				else {
					latch.countDown();
				}
			}

			//Make sure we ended up OK here

			latch.await();
			// Only one failure is rethrown, and this aborts the layout refresh.
			if (_exception != null) {
				throw _exception;
			}
		}
	}

	/**
	 * countDown sits in finally so the latch still reaches zero when the refresh fails or throws.
	 * Without it, processDependencies would wait forever.
	 */
	private Runnable refreshCardTemplate(
		final CardTemplate template,
		final CountDownLatch latch) {
		return new Runnable() {
			@Override
			public void run() {

				try {
					final EntityRefreshOperation op = template.refresh();
					op.waitForCompletion();
					// Any final state other than COMPLETED counts as a failure.
					if (!op.getState().equals(OperationState.COMPLETED)) {
						_exception = new Exception("Failed to refresh CardTemplate");
					}
				}
				catch (final InterruptedException e) {
					_exception = new Exception("CardTemplate update was interrupted", e);
				}
				catch (final OperationException e) {
					_exception = new Exception("CardTemplate update didn't start correctly", e);
				}
				finally {
					latch.countDown();
				}
			}
		};
	}

	//Interface methods

	@Override
	public String getThreadDescription() {
		return _layout.toString();
	}
}
