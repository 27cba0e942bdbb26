/*
 * Stores PINNED_WITH_ERROR as the collection's pin state and persists it; the collection id is
 * captured in the constructor for logging and the thread description.
 */
package wsk.key.p12.operation.pinning;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollection.PinState;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress>
{
    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedWithErrorOperation(FilteredCollection collection)
    {
        super(true);

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Guarded on PINNED_WITH_ERROR itself, so unlike the other setters this one overwrites
        // PINNED; a repeat run when the error state is already set does nothing.
        if (!_collection.isPinStateSet(PinState.PINNED_WITH_ERROR))
        {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    PinState.PINNED_WITH_ERROR, _collectionId);

            _collection.setPinState(_key, this, PinState.PINNED_WITH_ERROR);
            _collection.persist();
        }
    }


    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
