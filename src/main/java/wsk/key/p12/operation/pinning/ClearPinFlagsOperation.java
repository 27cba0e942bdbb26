/*
 * Resets a FilteredCollection's pin state to NONE, passing the operation's key and the operation
 * itself, then persists the collection; any exception from persist propagates out of doWork, and
 * the thread description reuses the id captured at construction.
 */
package wsk.key.p12.operation.pinning;

import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress>
{
	private final FilteredCollection	_collection;

	private final String				_collectionId;


	public ClearPinFlagsOperation(FilteredCollection collection)
	{
		super(true);

		_collection = collection;
		_collectionId = collection.getId();
	}


	@Override protected void doWork() throws Throwable
	{
		_collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
		_collection.persist();
	}


	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}


}
