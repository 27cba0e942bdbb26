/*
 * Tracks an owner's operations and allows only one state-changing operation at a time, unless a
 * newcomer shares its id. registerOperation records every operation by id; a state-changing one is
 * also made current and handed the owner's ModificationKey. operationComplete drops the operation
 * and, when the current one ends, replaces the key so the old one stops validating. validateKey
 * accepts only the exact current key object or whatever the parent validator accepts.
 */
package wsk.key.p12.operation;

import java.util.Map;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.collection.SignalingHashMap;
import wsk.key.p12.utils.KeyValidator;
import wsk.key.p12.utils.ModificationKey;

public class OperationOwnerDelegate implements OperationOwner {
    protected ModificationKey _modificationKey = new ModificationKey();
    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * May be null, in which case only this owner's own key validates.
     */
    protected KeyValidator _parentValidator = null;
    private final Object _stateChangingOperationLock = new Object();
    private Operation _stateChangingOperation = null;

    public OperationOwnerDelegate(KeyValidator parentValidator) {
        _parentValidator = parentValidator;
    }

    /**
     * Compares by identity, so only the exact instance held here passes unless the parent accepts
     * the key.
     */
    @Override
    public synchronized boolean validateKey(ModificationKey key)
    {
        return key == _modificationKey ||
               (_parentValidator != null && _parentValidator.validateKey(key));
    }

    /**
     * Returns the live map, not a copy; this class updates it while holding the map's monitor.
     */
    public Map<String, Operation<?>> getCurrentOperations()
    {
        return _currentOperations;
    }

    @Override
    public final Operation<?> getCurrentStateChangingOperation()
    {
        synchronized (_stateChangingOperationLock)
        {
            return _stateChangingOperation;
        }
    }

    public final void setCurrentStateChangingOperation(Operation<?> operation)
    {
        synchronized (_stateChangingOperationLock)
        {
            Operation oldOperation = _stateChangingOperation;
            _stateChangingOperation = operation;
            // The hook runs while the lock is still held, so no other set can interleave between
            // the swap and the callback.
            onStateChangingOperationChange(oldOperation, operation);
        }
    }

    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation)
    {

    }

    @Override
    public final void registerOperation(Operation<?> operation)
    {
        if (operation.isStateChanging())
        {
            synchronized (_stateChangingOperationLock)
            {
                Operation<?> currentOp = getCurrentStateChangingOperation();
                // A second state-changing operation is refused only if it is a different object
                // with a different id. One with the same id replaces the stored object.
                if (currentOp != null && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId()))
                {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
                        operation.getClass().getSimpleName(),       Integer.toHexString(operation.hashCode()),
                        operation._owner.getClass().getSimpleName(),Integer.toHexString(operation._owner.hashCode()),
                        currentOp.getClass().getSimpleName(),       Integer.toHexString(currentOp.hashCode())
                    );
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOp);
                }
                if (currentOp != operation)
                {
                    setCurrentStateChangingOperation(operation);
                }
                // The key is handed over even when the current operation registers again, and it
                // gets the same instance.
                operation.provideKey(_modificationKey);
            }
        }
        synchronized (_currentOperations)
        {
            _currentOperations.put(operation.getId(), operation);
        }
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        synchronized (_currentOperations)
        {
            _currentOperations.remove(operation.getId());
        }
        synchronized (_stateChangingOperationLock)
        {
            // Identity check: only the exact current object clears the slot. A new key is made
            // first, so the key given to the finished operation fails validateKey from then on.
            if (getCurrentStateChangingOperation() == operation)
            {
                _modificationKey = new ModificationKey();
                setCurrentStateChangingOperation(null);
            }
        }
    }
}
