package wsk.key.p12.operation.pinning;

import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollection.PinState;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

/**
 * Clears a collection's pin state. It then removes the collection as a purge blocker, both for
 * itself and for each content element in its loaded chunks.
 */
public class UnpinCollectionOperation extends Operation<OperationProgress>
{
    @Inject
    PurgeManager _purgeManager;

    private final FilteredCollection _collection;
    private final String _collectionId;

    public UnpinCollectionOperation(FilteredCollection collection)
    {
        super(true);

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        // 1. Clear pin state
        // ------------------
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);

        // The state is cleared and persisted before any purge manager call.
        _collection.setPinState(_key, this, PinState.NONE);
        _collection.persist();

        // 2. Update purge manager with the changes
        // ----------------------------------------

        // Add a purge blocker so all of the unregistering begins, occurs, and completes before purging begins.
        _purgeManager.addPurgeOperationBlocker(this);
        try
        {
            // Remove this collection as a blocker on all its content elements
            List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
            // Only elements in the chunks held now are visited. Elements on pages that were never
            // loaded are not unregistered here.
            for (ISignalingPagedChunk chunk : chunks)
            {
                List<CollectionElement> collectionElements = chunk.getElements();
                for (CollectionElement collectionElement : collectionElements)
                {
                    ContentElement contentElement = collectionElement.getContentElement();
                    // A content element that is not Purgeable, or is null, fails instanceof and is
                    // skipped.
                    if (contentElement instanceof Purgeable)
                    {
                        _purgeManager.unregisterPurgeBlocker((Purgeable)contentElement, _collection, true, false);
                    }
                }
            }

            // Remove protection against purging on this collection
            _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);
        }
        finally
        {
            // Remove identifier for protecting purging, allowing purging to begin & finish.
            _purgeManager.removePurgeOperationBlocker(this);
        }
    }


    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
