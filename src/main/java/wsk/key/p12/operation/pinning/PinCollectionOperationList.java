/*
 * Pins a collection by running four steps in order through OperationList: mark the pin as in
 * progress, fetch all paged chunks of the collection, download the collection's elements, and mark
 * it pinned. Each step decides from the collection's current pin state whether it still has to
 * run, so a restarted list skips steps whose effect is already recorded. The collection's own
 * getOrCreate methods supply three of the steps. The element download comes from the injected
 * OperationFactory.
 */
package wsk.key.p12.operation.pinning;

import javax.inject.Inject;

import wsk.key.p12.model.Collection;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollection.PinState;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;

public class PinCollectionOperationList extends OperationList
{
    @Inject
    OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;

    public PinCollectionOperationList(CollectionElement collectionElement, FilteredCollection collection)
    {
        _collectionElement = collectionElement;
        _collection = collection;
    }

    public Collection getCollection()
    {
        return _collection;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        // Operation list items all need to check if they already ran
        // so the list can be restarted if necessary
        OperationListItem setPinInProgress = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Runs from a fresh state, or to retry after an earlier failed pin; when the
                // collection is already in progress or pinned this step is skipped.
                return _collection.isPinStateSet(PinState.NONE) ||
                        _collection.isPinStateSet(PinState.PINNED_WITH_ERROR);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _collection.getOrCreateSetPinInProgressOperation();
                op.resume();
                return op;
            }
        };

        OperationListItem downloadCollectionPagedChunks = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // The three later steps all require PIN_IN_PROGRESS; once setPinned stores PINNED,
                // a restarted list runs none of them.
                return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _collection.getOrCreatePinPagedChunksOperation();
                op.resume();
                return op;
            }
        };

        OperationListItem downloadCollectionElements = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
                // Unlike the other steps, this one takes a new bucket from the factory on every
                // submit and calls start rather than resume.
                op.start();
                return op;
            }
        };

        OperationListItem setPinned = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return _collection.isPinStateSet(PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _collection.getOrCreateSetPinnedOperation();
                op.resume();
                return op;
            }
        };

        return new OperationListItem[] {setPinInProgress, downloadCollectionPagedChunks,
                downloadCollectionElements, setPinned };
    }

    @Override
    public String getThreadDescription()
    {
        return _collection.getName();
    }

}
