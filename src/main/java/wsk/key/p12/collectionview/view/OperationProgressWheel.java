/*
 * ProgressWheel bound to one Operation. Progress signals and done-state signals set an atomic flag
 * and post one runnable on the UI thread. The runnable picks a fraction: 1.0 for a completed
 * operation on a determinate wheel, and the reported fraction while the operation is active.
 * Otherwise it uses -1, which leaves the wheel as it is. setOperation subscribes to the new
 * operation and forces one unanimated update.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.ThreadUtils;

public class OperationProgressWheel extends ProgressWheel {
    @Inject
    ThreadUtils _threadUtils;

    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
    /**
     * Set only by setOperation and consumed by the next run that has a value to apply, so only the
     * first update after a switch jumps instead of animating.
     */
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);
    private Operation<OperationProgress> _operation;

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_needsProgressUpdate.getAndSet(false)) {
                Operation<OperationProgress> operation = _operation;
                if (operation != null) {

                    float progressPercent;

                    // A determinate wheel shows completion as soon as the operation is COMPLETED
                    if (operation.getState() == OperationState.COMPLETED && isDeterminate()) {
                        progressPercent = 1.0f;

                    } else if (operation.isActive()) {
                        OperationProgress progress = operation.getProgress();
                        if (progress == null) {
                            // No progress reported, leave the wheel unchanged
                            progressPercent = -1.0f;
                        } else {
                            // Passed on unchanged as a fraction; for example, a reported 0.25
                            // becomes setProgress(0.25f).
                            progressPercent = (float) progress.getProgressPercent();
                        }

                    } else {
                        progressPercent = -1.0f;
                    }

                    // A negative value means no change; in that case the immediate flag stays
                    // pending for a later run.
                    if (progressPercent >= 0.0f) {
                        if (_needsImmediateProgressUpdate.getAndSet(false)) {
                            setImmediateProgress(progressPercent);
                        } else {
                            setProgress(progressPercent);
                        }
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> element) {
            // Set needs progress update to true and queue on the UI thread
            if (!_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            if (operation.isDone()) {
                // Set needs progress update to true and queue on the UI thread
                if (!_needsProgressUpdate.getAndSet(true)) {
                    _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
                }
            }
        }
    };

    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Old handlers are removed before the swap. Unlike the bar, a null operation only unsubscribes
     * and schedules nothing, so the wheel keeps its last display.
     */
    public synchronized void setOperation(Operation<OperationProgress> operation) {
        if (_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        if (_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);

            // Apply the first progress of a new operation immediately instead of animating it
            _needsProgressUpdate.set(true);
            _needsImmediateProgressUpdate.set(true);
            // Both flags are set before this call, so the runnable sees a pending immediate update
            // whether it runs now or later.
            _threadUtils.runOnUiThread(_updateProgressRunnable);
        }
    }
}
