/*
 * Checks the operation framework the offline jobs rely on, with small test operations instead of
 * real downloads. Each operation is first passed through made(), which fills by reflection the
 * executor, operation manager and signal factory that injection would give, then calls
 * postConstruct; it must be called before start. Step blocks on a latch until released or
 * cancelled and then ends or throws its set failure; List2 runs two steps in order through
 * OperationList, and Bucket2 runs its steps through OperationBucket. The tests cover cancelling a
 * running list and a never-started operation, a failed step ending a list unless its failure is
 * not terminal, and a bucket running its items at the same time, failing when one fails and
 * cancelling them all.
 */
package wsk.key.p12.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import wsk.key.p12.MainApplication;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.FileListDownloadProgress;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationBucket;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationManager;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/** The operation rules the offline jobs rest on: cancel, failure in a list, a bucket's parallel items. */
@RunWith(RobolectricTestRunner.class)
public class OperationRulesTest {

    /** Gives a test operation what OperationFactory's injection gives the real ones. */
    private static <O extends Operation<?>> O made(O op) {
        BackgroundExecutor executor = MainApplication.getApplication().getApplicationGraph().get(BackgroundExecutor.class);
        // Every made() operation gets its own OperationManager on the shared executor.
        ReflectionHelpers.setField(op, "_defaultExecutor", executor);
        ReflectionHelpers.setField(op, "_operationManager", new OperationManager(executor));
        ReflectionHelpers.setField(op, "_signalFactory", new SignalFactory());
        op.postConstruct();
        return op;
    }

    /** Works until released (or cancelled), then ends or throws its failure. */
    static class Step extends Operation<OperationProgress> {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release;
        final Throwable failure;
        /**
         * volatile because it is set on the thread that runs the list and read by the test thread.
         */
        volatile boolean submitted;

        Step(CountDownLatch release, Throwable failure) {
            super(false);
            // Both flags are set so that cancel() is accepted on a Step.
            _isCancelable = true;
            _isPausable = true;
            this.release = release;
            this.failure = failure;
        }

        @Override protected void doWork() throws Throwable {
            started.countDown();
            // Waits in 10 ms slices and calls checkForInterruption between them, so a cancel
            // reaches the step within about one slice instead of only after release.
            while (!release.await(10, TimeUnit.MILLISECONDS)) {
                checkForInterruption();
            }
            // The failure is thrown only after release, so a failing step still waits for its
            // latch first.
            if (failure != null) throw failure;
        }
    }

    static class List2 extends OperationList {
        final Step first, second;
        final boolean firstTerminal;

        List2(Step first, boolean firstTerminal, Step second) {
            this.first = first;
            this.firstTerminal = firstTerminal;
            this.second = second;
        }

        private OperationListItem item(final Step step, final boolean terminal) {
            return new OperationListItem() {
                @Override public boolean needsToPerformOperation() { return true; }
                @Override public Operation<OperationProgress> submitOperation() throws Exception {
                    step.submitted = true;
                    step.start();
                    return step;
                }
                @Override public boolean isFailureTerminal() { return terminal; }
            };
        }

        @Override protected OperationListItem[] getItems() {
            // The second item is always terminal; only the first item's terminal flag changes
            // between tests.
            return new OperationListItem[] {item(first, firstTerminal), item(second, true)};
        }
    }

    static class Bucket2 extends OperationBucket {
        final Step[] steps;
        final AtomicBoolean failedCalled = new AtomicBoolean();

        Bucket2(Step... steps) { this.steps = steps; }

        @Override protected OperationBucketItem[] getItems() {
            OperationBucketItem[] items = new OperationBucketItem[steps.length];
            for (int i = 0; i < steps.length; i++) {
                final Step step = steps[i];
                items[i] = new OperationBucketItem() {
                    @Override public boolean needsToPerformOperation() { return true; }
                    @Override public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener l) throws Exception {
                        step.start();
                        return step;
                    }
                };
            }
            return items;
        }
        /**
         * No starting download progress is supplied, since these items download nothing.
         */
        @Override protected FileListDownloadProgress getInitialDownloadProgress() { return null; }
        @Override protected void onOperationSuccess() { }
        @Override protected void onOperationFailure() { failedCalled.set(true); }
    }

    /**
     * A latch of count zero: await returns at once, so a Step given it ends as soon as it starts.
     */
    private static CountDownLatch open() { return new CountDownLatch(0); }

    @Test
    public void cancelEndsTheListAndItsRunningStepAndANeverStartedOperation() throws Exception {
        // This step's latch is never counted down, so it runs until the cancel ends it.
        Step running = made(new Step(new CountDownLatch(1), null));
        Step next = made(new Step(open(), null));
        List2 list = made(new List2(running, true, next));
        list.start();
        assertTrue(running.started.await(20, TimeUnit.SECONDS));
        assertTrue(list.cancel());
        list.waitForCompletion();
        assertEquals(OperationState.CANCELLED, list.getState());
        assertEquals(OperationState.CANCELLED, running.getState());
        // next never had submitOperation called, so the cancel stopped the list before its second
        // item.
        assertFalse("no step starts after a cancel", next.submitted);

        // Cancelled before it started: done at once (removed signal sent), and it cannot start later.
        Step idle = made(new Step(open(), null));
        final CountDownLatch removed = new CountDownLatch(1);
        idle.getRemovedSignal().add(op -> removed.countDown());
        // cancel() on an operation that never started still returns true and sends the removed
        // signal at once.
        assertTrue(idle.cancel());
        assertTrue(removed.await(20, TimeUnit.SECONDS));
        assertEquals(OperationState.CANCELLED, idle.getState());
        // A cancelled operation refuses to start later and throws DoubleStartException instead.
        try {
            idle.start();
            fail("a cancelled operation started");
        } catch (Operation.DoubleStartException expected) {
        }
    }

    @Test
    public void aFailedStepFailsTheListWithItsErrorUnlessItsFailureIsNotTerminal() throws Exception {
        IOException error = new IOException("step failed");
        Step failing = made(new Step(open(), error));
        Step next = made(new Step(open(), null));
        List2 list = made(new List2(failing, true, next));
        list.start();
        list.waitForCompletion();
        assertEquals(OperationState.FAILED, list.getState());
        // The list fails with the very exception its step threw, not a wrapped copy.
        assertSame(error, list.getThrowable());
        assertFalse(next.submitted);

        Step failingNonTerminal = made(new Step(open(), error));
        Step after = made(new Step(open(), null));
        List2 tolerant = made(new List2(failingNonTerminal, false, after));
        tolerant.start();
        tolerant.waitForCompletion();
        // A non-terminal failure lets the list go on: the second step runs and the list still ends
        // as completed.
        assertEquals(OperationState.COMPLETED, after.getState());
        assertEquals(OperationState.COMPLETED, tolerant.getState());
    }

    @Test
    public void aBucketRunsItsItemsSideBySideAndFailsWhenOneFails() throws Exception {
        // Each step is released only once both have started: run one after the other they would hang.
        final CountDownLatch bothStarted = new CountDownLatch(2);
        IOException error = new IOException("item failed");
        // Each override counts bothStarted down once before super.doWork waits on it, so neither
        // step is released until both are running.
        Step ok = made(new Step(bothStarted, null) {
            @Override protected void doWork() throws Throwable { bothStarted.countDown(); super.doWork(); }
        });
        Step bad = made(new Step(bothStarted, error) {
            @Override protected void doWork() throws Throwable { bothStarted.countDown(); super.doWork(); }
        });
        Bucket2 bucket = made(new Bucket2(ok, bad));
        bucket.start();
        assertTrue("items did not run side by side", bothStarted.await(20, TimeUnit.SECONDS));
        bucket.waitForCompletion();
        // The good step completes even though its neighbour fails; the bucket reports the bad
        // step's error and calls onOperationFailure.
        assertEquals(OperationState.COMPLETED, ok.getState());
        assertEquals(OperationState.FAILED, bucket.getState());
        assertSame(error, bucket.getThrowable());
        assertTrue(bucket.failedCalled.get());

        // Cancelling a bucket cancels every running item.
        Step a = made(new Step(new CountDownLatch(1), null));
        Step b = made(new Step(new CountDownLatch(1), null));
        Bucket2 running = made(new Bucket2(a, b));
        running.start();
        // Both steps hold unreleased latches, so both are still running when the bucket is
        // cancelled.
        assertTrue(a.started.await(20, TimeUnit.SECONDS) && b.started.await(20, TimeUnit.SECONDS));
        assertTrue(running.cancel());
        running.waitForCompletion();
        assertEquals(OperationState.CANCELLED, running.getState());
        assertEquals(OperationState.CANCELLED, a.getState());
        assertEquals(OperationState.CANCELLED, b.getState());
    }
}
