/*
 * Turns two kinds of report into two payload-free signals that are dispatched on the main thread:
 * content windows need recomputing, or a decode failed for lack of memory. Each report posts one
 * of two fixed runnables through ThreadUtils with no delay, so every caller shares the same
 * dispatch code. The memory-pass flag is plain state kept here for the collection views. Nothing
 * in this class reads the flag or acts on it.
 */
package wsk.key.p12.content;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Tells the collection views when their content lifecycle windows must be worked out again: after
 * anything that changes what is shown or how much memory it takes, and after a decode ran out of
 * memory. Both signals are dispatched on the main thread, whichever thread reported the change,
 * and always from a fresh message: a report made during a layout pass or a window update is
 * handled after it, and reports made before the message runs are handled once.
 * The collection views bracket each window update with startMemoryPass/endMemoryPass, and a
 * request that arrives during a pass is replayed by them once the pass ends.
 */
@Singleton
public class MemoryManager {

    private final ThreadUtils _threadUtils;
    /**
     * Both signals carry Void, so their handlers always receive null.
     */
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;
    private final SignalFactory.SignalImpl<Void> _outOfMemorySignal;

    /**
     * Main thread only.
     */
    private boolean _memoryPassActive = false;

    /**
     * Held in a field instead of being made per call, so every post hands ThreadUtils the same
     * runnable object.
     */
    private final Runnable _dispatchInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    private final Runnable _dispatchOutOfMemoryRunnable = new Runnable() {
        @Override
        public void run() {
            _outOfMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(SignalFactory signalFactory, ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _invalidateReservedMemorySignal = signalFactory.createSignal();
        _outOfMemorySignal = signalFactory.createSignal();
    }

    public Signal<Void> getInvalidateReservedMemorySignal() {
        return _invalidateReservedMemorySignal;
    }

    public Signal<Void> getOutOfMemorySignal() {
        return _outOfMemorySignal;
    }

    /**
     * May be called from any thread.
     */
    public void onLifecycleWindowsInvalidated() {
        // The dispatch is posted even when the caller is already on the main thread. Handlers
        // therefore never run inside the caller's own stack.
        _threadUtils.postOnUiThread(_dispatchInvalidateRunnable, 0, true);
    }

    /**
     * Called from the decoding thread when a bitmap for the overlay could not be allocated. The
     * collection views then lay out their windows again, which lets content farther away give its
     * memory back.
     */
    public void onOutOfMemory(Overlay overlay, IContentLifecycle.LifecycleState lifecycleState) {
        // The overlay and lifecycle state appear only in this warning. Neither one is passed on to
        // the signal's handlers.
        DpsLog.w(DpsLogCategory.MEMORY, "Out of memory while decoding overlay %s for lifecycle state %s",
                overlay, lifecycleState);
        _threadUtils.postOnUiThread(_dispatchOutOfMemoryRunnable, 0, true);
    }

    public boolean isMemoryPassActive() {
        return _memoryPassActive;
    }

    /**
     * Passes are not counted: calling start twice and end once still leaves the flag false.
     */
    public void startMemoryPass() {
        _memoryPassActive = true;
    }

    public void endMemoryPass() {
        _memoryPassActive = false;
    }
}
