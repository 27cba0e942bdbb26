/*
 * Registers live operations in an id-keyed map and assigns ids to operations registered without
 * one. Ids come from a FutureTask run on the injected BackgroundExecutor. The constructor starts
 * the first task, and each generateOperationId call takes the ready result and queues the next, so
 * registering seldom waits for UUID creation. registerOperation and operationComplete both take
 * the write lock, which also serializes the replacement of _uuidRequest.
 */
package wsk.key.p12.operation;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.collection.SignalingHashMap;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Keeps track of the current operations and
 * generates ids for operations that have none.
 */
@Singleton
public class OperationManager {
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();

    /**
     * Keyed by operation id; an entry lives from registerOperation until operationComplete.
     */
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>() {

        @Override
        public String call() throws Exception {
            // Gives ids made of Native- followed by the 36-character text of a random UUID.
            return "Native-" + UUID.randomUUID();
        }
    };
    BackgroundExecutor _executor;

    @Inject
    public OperationManager(BackgroundExecutor executor)
    {
        _executor = executor;
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            // If getting the id fails, the error is logged and the operation is stored under
            // whatever id it already had.
            if (operation.getId() == null)
            {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                }
            }

            _currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _currentOperations.remove(operation.getId());
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Blocks until the prefetched id is ready. The finally block queues a replacement even when
     * get() throws, so a failed or interrupted request is not handed to the next caller.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException
    {
        String uuid = null;
        try
        {
            uuid = _uuidRequest.get();
        }
        finally
        {
            // Prepare the next id in the background
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }

        return uuid;
    }
}
