/*
 * Stores PINNED as the collection's pin state and persists it; the collection id is captured in
 * the constructor for logging and the thread description.
 */
package wsk.key.p12.operation.pinning;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollection.PinState;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress>
{
    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedOperation(FilteredCollection collection)
    {
        super(true);

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Already PINNED means nothing to do, so a repeated run neither logs nor persists; any
        // other state, including PINNED_WITH_ERROR, is overwritten.
        if (!_collection.isPinStateSet(PinState.PINNED))
        {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
                    PinState.PINNED, _collectionId);

            _collection.setPinState(_key, this, PinState.PINNED);
            _collection.persist();
        }
    }


    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
