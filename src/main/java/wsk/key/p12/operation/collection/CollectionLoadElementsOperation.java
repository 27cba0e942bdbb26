/*
 * Background operation whose whole work is one blocking loadAtSync call on the collection with the
 * given target. Whatever that call throws ends the operation unchanged, and the thread is labelled
 * with the collection id.
 */
package wsk.key.p12.operation.collection;

import wsk.key.p12.collectionview.controller.LoadAtTarget;
import wsk.key.p12.model.Collection;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

/**
 * Loads the collection's elements around a target (open-to). A failure keeps the collection's
 * DistributionException, so callers can tell a missing target (404) from other errors.
 */
public class CollectionLoadElementsOperation extends Operation<OperationProgress>
{
	private final Collection _collection;
	private final LoadAtTarget _loadAtTarget;

	public CollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget)
	{
		super(true);
		_isCancelable = true;
		_collection = collection;
		_loadAtTarget = loadAtTarget;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// Blocks this operation's thread until the load finishes; exceptions pass straight out of
		// doWork.
		_collection.loadAtSync(_loadAtTarget);
	}

	@Override
	public String getThreadDescription()
	{
		return _collection.getId();
	}
}
