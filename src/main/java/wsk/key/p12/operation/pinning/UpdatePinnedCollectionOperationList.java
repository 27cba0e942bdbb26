/*
 * Moves a pin from one version of a collection to another by running three steps through
 * OperationList. It clears the pin flags on the old collection, pins the new collection through
 * PinManager, then unpins the old collection through PinManager. None of the steps checks state
 * first, so a restarted list runs all three again.
 */
package wsk.key.p12.operation.pinning;

import javax.inject.Inject;

import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;

public class UpdatePinnedCollectionOperationList extends OperationList
{
    @Inject
    PinManager _pinManager;

    private final CollectionElement _collectionElement;
    private final FilteredCollection _newCollection;
    private final FilteredCollection _oldCollection;

    public UpdatePinnedCollectionOperationList(CollectionElement collectionElement, FilteredCollection newCollection, FilteredCollection oldCollection)
    {
        _collectionElement = collectionElement;
        _newCollection = newCollection;
        _oldCollection = oldCollection;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem setUnpinInProgressOnOldCollection = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _oldCollection.getOrCreateClearPinFlagsOperation();
                op.resume();
                return op;
            }
        };


        OperationListItem pinNewCollection = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                // Returns whatever operation PinManager hands back, without calling resume or
                // start here, unlike the first step.
                return _pinManager.pinCollection(_collectionElement, _newCollection);
            }

            @Override
            public boolean isFailureTerminal()
            {
                return false;
            }
        };

        OperationListItem unPinOldCollection = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                return true;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                return _pinManager.unpinCollection(_oldCollection);
            }
        };

        return new OperationListItem[] {setUnpinInProgressOnOldCollection, pinNewCollection, unPinOldCollection};
    }

    @Override
    public String getThreadDescription()
    {
        return _newCollection.getName();
    }

}
