/*
 * Stores PIN_IN_PROGRESS as the collection's pin state and persists it, unless the collection is
 * already pinned. The collection id is captured in the constructor for logging and the thread
 * description.
 */
package wsk.key.p12.operation.pinning;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollection.PinState;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress>
{
    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinInProgressOperation(FilteredCollection collection)
    {
        super(true);

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Skipping when PINNED keeps a finished pin from being moved back to in progress; in every
        // other state, including in progress, the flag is written and persisted again.
        if (!_collection.isPinStateSet(PinState.PINNED))
        {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    PinState.PIN_IN_PROGRESS, _collectionId);

            _collection.setPinState(_key, this, PinState.PIN_IN_PROGRESS);
            _collection.persist();
        }
    }


    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }


}
