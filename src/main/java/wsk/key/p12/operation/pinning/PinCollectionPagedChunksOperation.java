/*
 * Fetches every remaining page of a collection, one at a time, until the collection's leading
 * chunk reports itself complete. Each pass calls checkForInterruption, asks the collection to load
 * the next page, blocks until that load finishes and fails with its error if it failed. The
 * constructor marks the operation cancelable and pausable.
 */
package wsk.key.p12.operation.pinning;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Collection;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.collection.CollectionLoadMoreElementsOperation;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress>
{
    private final Collection _collection;
    private final String _collectionId;

    public PinCollectionPagedChunksOperation(Collection collection)
    {
        super(false);

        _isCancelable = true;
        _isPausable = true;

        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Download all the chunks associated with the collection
        ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();

        // When the leading chunk is already complete the loop is skipped and only the final log
        // line is written.
        while(!leadingChunk.isComplete())
        {
            // Check for interruption, and pause if necessary
            checkForInterruption();

            DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s",
                    leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);

            CollectionLoadMoreElementsOperation op = _collection.loadMoreElements(leadingChunk,
                    ISignalingPagedChunk.LoadMoreOption.NEXT);

            op.waitForCompletion();
            if (op.getState() == OperationState.FAILED)
            {
                Throwable throwable = op.getThrowable();
                if (throwable == null)
                {
                    // A failed load without a stored throwable still ends the operation, with a
                    // message naming the collection id.
                    throw new Exception("Failed to fetch the next page of collection " + _collectionId);
                }
                else
                {
                    throw throwable;
                }
            }

            // get the new leading chunk
            leadingChunk = _collection.getLeadingChunk();
        }

        DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s",
                leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
    }

    @Override
    public String getThreadDescription()
    {
        return _collectionId;
    }
}
