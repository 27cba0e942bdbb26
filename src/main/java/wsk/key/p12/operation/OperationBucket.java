/*
 * Fans out child operations from within one bucket operation's doWork() and waits for every child
 * before reporting success or failure through the subclass hooks. The list of running children is
 * kept under the bucket's monitor, so pause, resume and cancel reach each child, including one
 * added concurrently. Progress flows up in one of two ways: per-file byte counts from download
 * children are written into a shared FileListDownloadProgress, or the first submitted child's
 * progress is forwarded. Child state changes go to registered listeners, and the handlers are
 * detached from every child when doWork() ends.
 */
package wsk.key.p12.operation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.Signal;

/**
 * Runs the items from getItems() side by side inside its own doWork() and waits for all of them.
 * Pause, resume and cancel are passed on to every running child, and the children's states are
 * relayed to listeners. Byte progress reported by the children is summed into the progress from
 * getInitialDownloadProgress(); without one, the first child's progress is passed through.
 */
public abstract class OperationBucket
extends Operation<OperationProgress>
{
    /**
     * Guarded by this.
     */
    private final List<Operation<OperationProgress>> _children = new ArrayList<Operation<OperationProgress>>();
    /**
     * Guarded by its own monitor rather than the bucket's, so notifying listeners does not hold
     * the bucket lock.
     */
    private final List<OperationChildItemListener> _listeners = new ArrayList<OperationChildItemListener>();
    /**
     * The first child submitted. Its progress is forwarded only while no FileListDownloadProgress
     * is in use.
     */
    private volatile Operation<OperationProgress> _progressChild = null;

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            OperationState state = operation.getState();

            synchronized (_listeners)
            {
                // A copy is iterated, so a listener that adds or removes listeners during the call
                // does not disturb the loop; the lock is reentrant on this thread.
                for (OperationChildItemListener listener : new ArrayList<OperationChildItemListener>(_listeners))
                {
                    listener.onOperationChildItemStateChange(operation, state);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            // Ignored once a FileListDownloadProgress is set, because byte totals then come
            // through the task listener instead.
            if (operation == _progressChild && !(_progress instanceof FileListDownloadProgress))
            {
                updateProgress(operation.getProgress());
            }
        }
    };

    private final FileListDownloadOperation.DownloadTaskProgressListener _downloadTaskProgressListener = new FileListDownloadOperation.DownloadTaskProgressListener()
    {
        @Override
        public void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long bytesDownloaded)
        {
            OperationProgress progress = _progress;
            if (progress instanceof FileListDownloadProgress)
            {
                // Children report from their own threads, so writes to the shared progress object
                // are serialized on that object.
                synchronized (progress)
                {
                    ((FileListDownloadProgress) progress).setBytesDownloaded(file, bytesDownloaded);
                }
                updateProgress(progress);
            }
        }
    };

    /**
     * Called once, at the start of doWork() after the initial progress is set.
     */
    protected abstract OperationBucketItem[] getItems();

    /**
     * @return the progress to sum the children's bytes into, or null
     */
    protected abstract FileListDownloadProgress getInitialDownloadProgress();

    protected abstract void onOperationSuccess();

    protected abstract void onOperationFailure();

    public OperationBucket()
    {
        super(false);
        _isPausable = true;
        _isCancelable = true;
    }

    public void addOperationChildItemListener(OperationChildItemListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.add(listener);
        }

        // A listener added while children run is told their current state at once.
        List<Operation<OperationProgress>> children;
        synchronized (this)
        {
            children = new ArrayList<Operation<OperationProgress>>(_children);
        }
        for (Operation<OperationProgress> child : children)
        {
            // Called on the adding thread outside both locks.
            listener.onOperationChildItemStateChange(child, child.getState());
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
        // Holding the bucket lock across super.cancel() and the loop pairs with the locked block
        // in doWork(). A child is either already in _children and cancelled here, or added later
        // and cancelled there.
        synchronized (this)
        {
            if (super.cancel())
            {
                for (Operation<OperationProgress> child : _children)
                {
                    child.cancel();
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean pause()
    {
        synchronized (this)
        {
            // A child added while the bucket is PAUSED is paused by doWork() itself, so none is
            // missed.
            if (super.pause())
            {
                for (Operation<OperationProgress> child : _children)
                {
                    child.pause();
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean resume()
    {
        synchronized (this)
        {
            // On a never-started bucket, super.resume() starts it; _children is still empty then,
            // so the loop does nothing.
            if (super.resume())
            {
                for (Operation<OperationProgress> child : _children)
                {
                    child.resume();
                }
                return true;
            }
            return false;
        }
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Example: once an initial progress is set here, forwarding of the first child's progress
        // is off, and each child's bytes are recorded in it per file.
        FileListDownloadProgress initialProgress = getInitialDownloadProgress();
        if (initialProgress != null)
        {
            updateProgress(initialProgress);
        }

        // Items are built here rather than in the constructor, so subclasses can read their own
        // fields and the state other steps produced before this bucket started.
        final OperationBucketItem[] items = getItems();
        final List<Operation<OperationProgress>> submitted = new ArrayList<Operation<OperationProgress>>();

        try
        {
            for (OperationBucketItem item : items)
            {
                if (!item.needsToPerformOperation())
                {
                    continue;
                }
                // Lets a pause block and a cancel stop submission between items.
                checkForInterruption();
                @SuppressWarnings("unchecked")
                Operation<OperationProgress> child = item.submitOperation(_downloadTaskProgressListener);
                // A null child means the item did not start an operation; it is skipped like an
                // item that needs none.
                if (child == null)
                {
                    continue;
                }
                synchronized (this)
                {
                    try
                    {
                        // Same lock as cancel(): a cancel either finds the child in the list or is
                        // seen here and the new child is cancelled.
                        checkForInterruption();
                    }
                    catch (CancellationException e)
                    {
                        child.cancel();
                        throw e;
                    }
                    _children.add(child);
                    // A child started while the bucket is paused is paused at once, matching its
                    // siblings.
                    if (getState() == OperationState.PAUSED)
                    {
                        child.pause();
                    }
                }
                submitted.add(child);
                // Only this thread writes the field, so the first non-null child keeps it.
                if (_progressChild == null)
                {
                    _progressChild = child;
                }
                child.getStateChangeSignal().add(_stateChangeHandler);
                // Called once directly so listeners and progress see the child's state at
                // attachment, in case it changed before the handler was added.
                _stateChangeHandler.onDispatch(child);
                child.getProgressSignal().add(_progressChangeHandler);
                _progressChangeHandler.onDispatch(child);
            }

            Throwable failure = null;
            boolean failed = false;
            for (Operation<OperationProgress> child : submitted)
            {
                // Waits for each child in submission order. The first FAILED child in that order
                // supplies the throwable, and later failures are not recorded.
                child.waitForCompletion();
                if (child.getState() == OperationState.FAILED && !failed)
                {
                    failed = true;
                    failure = child.getThrowable();
                }
            }

            // A cancel during the waits ends the run here with CancellationException, with neither
            // hook called.
            checkForInterruption();

            if (failed)
            {
                DpsLog.w(DpsLogCategory.OPERATIONS, "A child of %s failed", this);
                // The bucket is marked FAILED before doWork() returns, so runOperation() keeps
                // FAILED rather than COMPLETED.
                setState(OperationState.FAILED, failure);
                onOperationFailure();
            }
            else
            {
                onOperationSuccess();
            }
        }
        catch (Throwable t)
        {
            // On any error or cancellation, every submitted child is cancelled. cancel() returns
            // false for children that have already finished, so this is harmless for them.
            for (Operation<OperationProgress> child : submitted)
            {
                child.cancel();
            }
            throw t;
        }
        finally
        {
            for (Operation<OperationProgress> child : submitted)
            {
                // Handlers are removed whatever the outcome, so finished children no longer call
                // into the bucket.
                child.getStateChangeSignal().remove(_stateChangeHandler);
                child.getProgressSignal().remove(_progressChangeHandler);
            }
        }
    }

    /**
     * One child of the bucket. needsToPerformOperation() lets an item be skipped; submitOperation()
     * creates and starts the child, which may report its bytes to the given listener.
     */
    public abstract class OperationBucketItem
    {
        public abstract boolean needsToPerformOperation();
        /**
         * doWork() stores the result as an Operation<OperationProgress> without checking. A
         * non-null result must already be started, since doWork() later calls waitForCompletion(),
         * which throws for a never-started operation.
         */
        public abstract Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
    }
}
