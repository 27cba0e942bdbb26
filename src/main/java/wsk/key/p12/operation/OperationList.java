/*
 * Runs a sequence of child operations, supplied by a subclass through getItems, one after another
 * inside doWork, and presents them as a single pausable, cancelable operation. Each child is
 * submitted, watched through its state and progress signals, and awaited before the stored index
 * advances. Child state changes go to registered listeners, and child progress becomes this list's
 * progress. Cancel, pause and resume are passed on to whichever child _currentOperation holds,
 * under the same monitor doWork uses when setting it.
 */
package wsk.key.p12.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.Signal;

public abstract class OperationList
extends Operation<OperationProgress>
{
    /**
     * Volatile and not reset here, so a later doWork on the same instance resumes after the items
     * already passed.
     */
    private volatile int _operationItemsIndex = 0;
    private Operation<OperationProgress> _currentOperation = null;
    private OperationListItem[] _operationItems;

    private final List<OperationChildItemListener> _listeners = new ArrayList<OperationChildItemListener>();

    /**
     * Reads the state once, so every listener gets the same value for one dispatch. The lock makes
     * a concurrent add or remove wait for the loop to finish.
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            OperationState state = operation.getState();

            synchronized (_listeners)
            {
                for (OperationChildItemListener listener : _listeners)
                {
                    listener.onOperationChildItemStateChange(operation, state);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> data)
        {
            // A null argument clears this list's progress; doWork sends one after each child ends.
            updateProgress(data == null ? null : data.getProgress());
        }
    };

    protected abstract OperationListItem[] getItems();

    public OperationList()
    {
        super(false);
        _isPausable = true;
        _isCancelable = true;
    }

    /**
     * If a child is already set, the new listener is told its current state at once. That state is
     * read under the monitor but delivered outside it.
     */
    public void addOperationChildItemListener(OperationChildItemListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.add(listener);
        }

        Operation<OperationProgress> operation = null;
        synchronized (this)
        {
            operation = _currentOperation;
        }
        if (operation != null)
        {
            listener.onOperationChildItemStateChange(operation, operation.getState());
        }
    }

    public void removeOperationChildItemListener(OperationChildItemListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.remove(listener);
        }
    }

    @Override
    public boolean cancel()
    {
        boolean result = false;
        // The child is canceled only if the base class accepted the cancel; pause() and resume()
        // follow the same pattern.
        if (super.cancel())
        {
            result = true;
            // don't handle it now, it'll come back through doWork().
            synchronized (this)
            {
                if (_currentOperation != null)
                {
                    _currentOperation.cancel();
                }
            }
        }
        return result;
    }

    @Override
    public boolean pause()
    {
        boolean result = false;
        if (super.pause())
        {
            result = true;
            synchronized (this)
            {
                if (_currentOperation != null)
                {
                    _currentOperation.pause();
                }
            }
        }
        return result;
    }

    @Override
    public boolean resume()
    {
        boolean result = false;
        if (super.resume())
        {
            result = true;
            synchronized (this)
            {
                if (_currentOperation != null)
                {
                    _currentOperation.resume();
                }
            }
        }
        return result;
    }

    @Override
    public void doWork() throws Throwable
    {
        // getItems() is called here rather than in the constructor, so implementations can read
        // the subclass's own fields.
        _operationItems = getItems();
        while (_operationItemsIndex < _operationItems.length)
        {
            OperationListItem item = _operationItems[_operationItemsIndex];
            // Items reporting no work are skipped, and the index still advances.
            if (item.needsToPerformOperation())
            {
                checkForInterruption();
                Operation<OperationProgress> nextOperation = item.submitOperation();
                synchronized (this)
                {
                    try
                    {
                        // Rechecked under the monitor cancel() uses. A cancel landing after
                        // submitOperation but before the assignment would miss the new child, so
                        // the child is canceled here and the exception rethrown.
                        checkForInterruption();
                    }
                    catch (CancellationException e)
                    {
                        nextOperation.cancel();
                        throw e;
                    }

                    _currentOperation = nextOperation;
                }
                // submitOperation may return null, in which case nothing is awaited and the loop
                // moves on.
                if (_currentOperation != null)
                {
                    _currentOperation.getStateChangeSignal().add(_stateChangeHandler);
                    // Dispatched by hand after subscribing, so listeners and progress start from
                    // the child's present state rather than waiting for its next change.
                    _stateChangeHandler.onDispatch(_currentOperation);

                    _currentOperation.getProgressSignal().add(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(_currentOperation);

                    _currentOperation.waitForCompletion();
                    _currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
                    _currentOperation.getProgressSignal().remove(_progressChangeHandler);
                    _progressChangeHandler.onDispatch(null);

                    // Only a FAILED child of a terminal item stops the list. Its throwable is
                    // rethrown as the list's cause; without one, the list sets FAILED and leaves
                    // the loop. Other outcomes, including CANCELLED, move on to the next item.
                    if (item.isFailureTerminal() && _currentOperation.getState() == OperationState.FAILED)
                    {
                        if (_currentOperation.getThrowable() != null)
                        {
                            throw _currentOperation.getThrowable();
                        }
                        else
                        {
                            DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
                            setState(OperationState.FAILED);
                            break;
                        }
                    }
                }
            }
            // A break or throw above skips this, leaving the index on the failed item.
            _operationItemsIndex++;
        }
    }

    /**
     * Inner rather than static, so implementations can use the enclosing list's fields.
     */
    public abstract class OperationListItem
    {
        public abstract boolean needsToPerformOperation();
        public abstract Operation<OperationProgress> submitOperation() throws Exception;

        public boolean isFailureTerminal()
        {
            return true;
        }
    }
}
