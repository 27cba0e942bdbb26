/*
 * Implements a start-once background operation. Caller threads drive it through start, pause,
 * resume and cancel, and the worker thread drives it through runOperation. Every state transition
 * happens under the instance monitor, and the state-change signal fires only after the lock is
 * released. Registration with the manager and the owner runs on the caller's thread; if the owner
 * refuses, the worker retries before any work begins. finish() runs exactly once for each
 * operation that was started or cancelled before starting, and it ends by opening the latch that
 * waitForCompletion() and other operations' awaitDone() block on.
 */
package wsk.key.p12.operation;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.operation.exceptions.OperationException;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A unit of background work with a state machine:
 * INITIALIZED -> (start or resume) -> ACTIVE <-> PAUSED -> COMPLETED | FAILED | CANCELLED.
 *
 * Operations are built by OperationFactory: constructed, injected, post-constructed, then given
 * their owner. On start the operation registers with the OperationManager (which gives it its id)
 * and with its owner (which hands a state-changing operation the owner's key). doWork() runs on a
 * worker thread. When it ends, the work-done signal fires, the operation unregisters, the removed
 * signal fires and waiters are released.
 *
 * All state is guarded by this object's monitor, so subclasses that lock this around their own
 * pause/resume/cancel and doWork steps share the same lock; checkForInterruption() waits on it while
 * paused.
 */
public abstract class Operation<P>
{
	/**
	 * Thrown by start() on an operation that was already started or has already finished.
	 */
	public static class DoubleStartException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public DoubleStartException(String message)
		{
			super(message);
		}
	}

	@Inject OperationManager	_operationManager;
	@Inject BackgroundExecutor	_defaultExecutor;
	@Inject SignalFactory		_signalFactory;

	/**
	 * Subclasses set these in their constructors. cancel() and pause() refuse while they are
	 * false.
	 */
	protected boolean			_isCancelable	= false;
	protected boolean			_isPausable		= false;
	/**
	 * Volatile, so getProgress() sees the latest value from any thread without taking the lock.
	 */
	protected volatile P		_progress		= null;
	protected volatile ModificationKey _key		= null;

	OperationOwner				_owner			= null;

	private final boolean		_isStateChanging;
	private volatile String		_id				= null;
	private volatile OperationState _state		= OperationState.INITIALIZED;
	private volatile Throwable	_throwable		= null;
	/**
	 * Set under the lock by start() and by cancel(). It is the only guard against a second start.
	 */
	private boolean				_started		= false;
	/**
	 * Each is set only after its registration succeeds, so finish() unregisters only from what
	 * this operation actually joined.
	 */
	private volatile boolean	_registeredWithManager = false;
	private volatile boolean	_registeredWithOwner = false;
	/**
	 * Counted down once, as the last step of finish(). Both waitForCompletion() and awaitDone()
	 * block on it.
	 */
	private final CountDownLatch _doneLatch		= new CountDownLatch(1);

	private SignalFactory.SignalImpl<Operation<P>> _stateChangeSignal;
	private SignalFactory.SignalImpl<Operation<P>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<P>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<P>> _removedSignal;

	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}

	/**
	 * Must run before start() or any signal getter, because the four signals are null until then.
	 */
	public void postConstruct()
	{
		_stateChangeSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
	}

	public void setOwner(OperationOwner owner)
	{
		_owner = owner;
	}

	/**
	 * Both forms set the owner; the flag given by the factory is not needed by the operation itself.
	 */
	public void setOwner(OperationOwner owner, boolean flag)
	{
		_owner = owner;
	}

	protected abstract void doWork() throws Throwable;

	/**
	 * Names the worker thread while doWork() runs.
	 */
	protected String getThreadDescription()
	{
		return getClass().getSimpleName();
	}

	// ---------------------------------------------------------------------------------------------
	// Control

	public void start() throws DoubleStartException
	{
		start(_defaultExecutor);
	}

	/**
	 * The check and the set happen together under the lock, so of two racing starts only one
	 * proceeds. Registration and submission then run outside the lock.
	 */
	public void start(BackgroundExecutor executor) throws DoubleStartException
	{
		synchronized (this)
		{
			if (_started || isDone())
			{
				throw new DoubleStartException("Operation already started: " + this);
			}
			_started = true;
		}

		_operationManager.registerOperation(this);
		_registeredWithManager = true;
		// A refusal from the owner is not an error here; runOperation() retries the registration
		// on the worker thread.
		final boolean registeredWithOwner = registerWithOwner();

		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				runOperation(registeredWithOwner);
			}
		});
	}

	/**
	 * Cancels at once if cancelable and not finished. An operation that never started is finished
	 * right away; a running one leaves doWork() through checkForInterruption().
	 */
	public boolean cancel()
	{
		boolean finishNow;
		synchronized (this)
		{
			if (!_isCancelable || isDone())
			{
				return false;
			}
			_state = OperationState.CANCELLED;
			// An operation that never started has no worker to call finish(), so cancel() calls it
			// itself after releasing the lock.
			finishNow = !_started;
			// A cancelled operation can no longer be started.
			_started = true;
			// Wakes a worker blocked in checkForInterruption(), so it sees CANCELLED and throws.
			notifyAll();
		}
		dispatchStateChange();
		if (finishNow)
		{
			finish();
		}
		return true;
	}

	public boolean pause()
	{
		synchronized (this)
		{
			// INITIALIZED can be paused too. A started operation paused before its worker runs
			// stays PAUSED, and its worker blocks at the first checkForInterruption() until
			// resumed.
			if (!_isPausable || (_state != OperationState.ACTIVE && _state != OperationState.INITIALIZED))
			{
				return false;
			}
			_state = OperationState.PAUSED;
		}
		dispatchStateChange();
		return true;
	}

	/**
	 * Starts an operation that was never started (with the default executor), and moves a paused
	 * one back to ACTIVE.
	 */
	public boolean resume()
	{
		// Example: pause() on a new operation gives PAUSED with _started false. resume() then
		// resets it to INITIALIZED and starts it, and the worker moves it to ACTIVE.
		boolean startNow = false;
		synchronized (this)
		{
			if (!_started)
			{
				// An operation paused before it started runs from the beginning.
				if (_state == OperationState.PAUSED)
				{
					_state = OperationState.INITIALIZED;
				}
				startNow = true;
			}
			else if (_state != OperationState.PAUSED)
			{
				return false;
			}
			else
			{
				_state = OperationState.ACTIVE;
				// Releases a worker waiting in checkForInterruption().
				notifyAll();
			}
		}

		if (startNow)
		{
			try
			{
				start();
			}
			catch (DoubleStartException e)
			{
				// Lost a race with another start() or with cancel(), which also sets _started.
				return false;
			}
		}
		else
		{
			dispatchStateChange();
		}
		return true;
	}

	/**
	 * Blocks until the operation has finished and been removed.
	 *
	 * @throws OperationException when the operation was never started
	 */
	public void waitForCompletion() throws InterruptedException, OperationException
	{
		synchronized (this)
		{
			// Only an operation still waiting to be started throws. A cancelled one falls through
			// to the latch, which cancel() counts down through finish().
			if (!_started && !isDone())
			{
				throw new OperationException(ViewerExceptionCode.INVALID_OPERATION_STATE, "Operation was never started: " + this);
			}
		}
		// Returns only after finish() has run, so the owner and the manager have already dropped
		// the operation.
		_doneLatch.await();
	}

	// ---------------------------------------------------------------------------------------------
	// Queries

	public OperationState getState()
	{
		return _state;
	}

	public boolean isDone()
	{
		// Reads the volatile once, so all three comparisons see the same value.
		OperationState state = _state;
		return state == OperationState.COMPLETED || state == OperationState.FAILED || state == OperationState.CANCELLED;
	}

	public boolean isActive()
	{
		return _state == OperationState.ACTIVE;
	}

	public Throwable getThrowable()
	{
		return _throwable;
	}

	public P getProgress()
	{
		return _progress;
	}

	public boolean isStateChanging()
	{
		return _isStateChanging;
	}

	public String getId()
	{
		return _id;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public void provideKey(ModificationKey key)
	{
		_key = key;
	}

	public Signal<Operation<P>> getStateChangeSignal()
	{
		return _stateChangeSignal;
	}

	public Signal<Operation<P>> getProgressSignal()
	{
		return _progressSignal;
	}

	public Signal<Operation<P>> getWorkDoneSignal()
	{
		return _workDoneSignal;
	}

	public Signal<Operation<P>> getRemovedSignal()
	{
		return _removedSignal;
	}

	// ---------------------------------------------------------------------------------------------
	// For subclasses

	protected void setState(OperationState state)
	{
		setState(state, null);
	}

	/**
	 * May be called from any thread while doWork() runs; it does not stop doWork(). A finished
	 * state is not changed again.
	 */
	protected void setState(OperationState state, Throwable throwable)
	{
		// A move to the current state is a no-op and fires no signal. A throwable is stored only
		// when one is given, so an earlier throwable is never cleared.
		synchronized (this)
		{
			if (isDone() || _state == state)
			{
				return;
			}
			_state = state;
			if (throwable != null)
			{
				_throwable = throwable;
			}
			notifyAll();
		}
		// Dispatched after the lock is released, so handlers run without holding this operation's
		// monitor.
		dispatchStateChange();
	}

	protected void updateProgress(P progress)
	{
		_progress = progress;
		_progressSignal.dispatch(this);
	}

	/**
	 * Blocks while PAUSED and throws CancellationException once CANCELLED.
	 */
	protected void checkForInterruption()
	{
		synchronized (this)
		{
			boolean interrupted = false;
			// A loop rather than a single check, because notifyAll() also fires for changes other
			// than resume, and wait() can wake spuriously.
			while (_state == OperationState.PAUSED)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt does not end a pause. The flag is restored after the loop so
					// code further up the stack still sees it.
					interrupted = true;
				}
			}
			if (interrupted)
			{
				Thread.currentThread().interrupt();
			}
			if (_state == OperationState.CANCELLED)
			{
				throw new CancellationException("Operation cancelled: " + this);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Internals

	/**
	 * Registers with the owner. A second state-changing operation on the same owner is refused by
	 * the owner; it is then registered later on the worker thread, once the current one is done.
	 */
	private boolean registerWithOwner()
	{
		// Without an owner there is no slot to wait for.
		if (_owner == null)
		{
			return true;
		}
		try
		{
			_owner.registerOperation(this);
			_registeredWithOwner = true;
			return true;
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	private void waitToRegisterWithOwner()
	{
		// Example: A and B are state-changing operations on one owner. B is refused, waits on A's
		// latch, then retries. If the owner reports no current operation, the retry comes at once.
		// If B is cancelled meanwhile, the loop stops without registering.
		while (!registerWithOwner())
		{
			Operation<?> current = _owner.getCurrentStateChangingOperation();
			if (current != null && current != this)
			{
				DpsLog.d(DpsLogCategory.OPERATIONS, "%s waits for %s on the same owner", this, current);
				current.awaitDone();
			}
			if (getState() == OperationState.CANCELLED)
			{
				return;
			}
		}
	}

	/**
	 * Unlike waitForCompletion(), this keeps waiting through interrupts and restores the interrupt
	 * flag once the latch opens.
	 */
	private void awaitDone()
	{
		boolean interrupted = false;
		while (true)
		{
			try
			{
				_doneLatch.await();
				break;
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void runOperation(boolean registeredWithOwner)
	{
		final Thread thread = Thread.currentThread();
		final String oldName = thread.getName();
		// String.valueOf turns a null description into the text "null", since Thread.setName
		// refuses null.
		thread.setName(String.valueOf(getThreadDescription()));
		try
		{
			if (!registeredWithOwner)
			{
				waitToRegisterWithOwner();
			}

			boolean becameActive = false;
			synchronized (this)
			{
				// Only INITIALIZED moves to ACTIVE, so a pause or cancel made before the worker
				// got here is kept.
				if (_state == OperationState.INITIALIZED)
				{
					_state = OperationState.ACTIVE;
					becameActive = true;
				}
			}
			if (becameActive)
			{
				dispatchStateChange();
			}

			try
			{
				// Catches a pause or cancel made before doWork() begins; a paused operation blocks
				// here until it is resumed.
				checkForInterruption();
				doWork();

				boolean completed = false;
				synchronized (this)
				{
					// A FAILED or CANCELLED state set through setState() during doWork() is kept.
					// PAUSED becomes COMPLETED, because doWork() has returned.
					if (_state == OperationState.ACTIVE || _state == OperationState.PAUSED)
					{
						_state = OperationState.COMPLETED;
						completed = true;
					}
				}
				if (completed)
				{
					dispatchStateChange();
				}
			}
			catch (CancellationException e)
			{
				// setState ignores the call when a final state is already set.
				setState(OperationState.CANCELLED);
			}
			catch (Throwable t)
			{
				DpsLog.w(DpsLogCategory.OPERATIONS, t, "Operation failed: %s", this);
				boolean failed = false;
				synchronized (this)
				{
					// A final state that is already set wins. A FAILED state set without a
					// throwable gets this one attached.
					if (!isDone())
					{
						_state = OperationState.FAILED;
						_throwable = t;
						failed = true;
					}
					else if (_state == OperationState.FAILED && _throwable == null)
					{
						_throwable = t;
					}
				}
				if (failed)
				{
					dispatchStateChange();
				}
			}
		}
		finally
		{
			// A run that ends without a final state (an error in the bookkeeping above) counts as
			// failed, so waiters are always released with a finished operation.
			synchronized (this)
			{
				if (!isDone())
				{
					// The run then reaches finish() in a final state, so isDone() holds for
					// everyone the latch releases.
					_state = OperationState.FAILED;
				}
			}
			// Runs even when the bookkeeping above throws, and the worker thread's name is
			// restored afterwards.
			finish();
			thread.setName(oldName);
		}
	}

	/**
	 * Each step runs even when a handler of an earlier one throws, so the owner's slot is always
	 * freed and waiters are always released.
	 */
	private void finish()
	{
		try
		{
			_workDoneSignal.dispatch(this);
		}
		finally
		{
			try
			{
				// The owner is released before the manager and the removed signal, and the latch
				// opens last. An operation waiting in awaitDone() therefore retries only once the
				// owner slot is free.
				if (_registeredWithOwner)
				{
					_owner.operationComplete(this);
				}
				if (_registeredWithManager)
				{
					_operationManager.operationComplete(this);
				}
				_removedSignal.dispatch(this);
			}
			finally
			{
				_doneLatch.countDown();
			}
		}
	}

	private void dispatchStateChange()
	{
		_stateChangeSignal.dispatch(this);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "[" + _id + ", " + _state + "]";
	}
}
