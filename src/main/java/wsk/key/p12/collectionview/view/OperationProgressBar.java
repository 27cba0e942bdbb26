/*
 * ProgressBar that mirrors the progress of one Operation. setOperation moves the signal
 * subscriptions from the old operation to the new one. Progress signals and done-state signals
 * both set an atomic flag and post a single UI-thread runnable. That runnable reads the current
 * operation and maps its percent to the bar's progress, indeterminate mode and visibility. Many
 * signals that arrive before the runnable executes collapse into a single update.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.ThreadUtils;

public class OperationProgressBar extends ProgressBar {
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Coalescing flag: whichever handler flips it from false to true posts the runnable. The
     * runnable clears it before reading state, so a signal that arrives during a run schedules
     * another run.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
    private Operation<OperationProgress> _operation;

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_needsProgressUpdate.getAndSet(false)) {
                Operation<OperationProgress> operation = _operation;

                // Hide the bar when there is no operation or it is done
                if (operation != null && !operation.isDone()) {
                    OperationProgress progress = operation.getProgress();

                    int progressPct;

                    // No progress is indeterminate percentage of zero
                    if (progress == null) {
                        progressPct = 0;
                    } else {
                        // The percent is treated as a 0 to 1 fraction; for example, 0.456 becomes
                        // 45.6 and rounds to 46.
                        progressPct = (int) Math.round(progress.getProgressPercent() * 100);
                    }

                    // Zero percent, which includes having no progress object, shows the
                    // indeterminate animation; 100 or more hides the bar even though the operation
                    // is not yet done.
                    setIndeterminate(progressPct == 0);
                    setVisibility(progressPct >= 100 ? View.INVISIBLE : View.VISIBLE);
                    setProgress(progressPct);

                } else {
                    // No operation, or a finished one, leaves the bar hidden.
                    setVisibility(View.INVISIBLE);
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
            // Only done states schedule an update here; while the operation runs, updates come
            // from progress signals.
            if (operation.isDone()) {
                // Set needs progress update to true and queue on the UI thread
                if (!_needsProgressUpdate.getAndSet(true)) {
                    _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
                }
            }
        }
    };

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Handlers are removed from the old operation before subscribing to the new one, so a replaced
     * operation can no longer update the bar.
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
        }

        // Reuses the progress handler directly, ignoring its argument, so the bar reflects the new
        // operation, or hides for null, without waiting for a signal.
        _progressChangeHandler.onDispatch(_operation);
    }
}
