package wsk.key.p12.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.Entity;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.Publication;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationOwner;
import wsk.key.p12.operation.OperationOwnerDelegate;
import wsk.key.p12.operation.update.EntityUpdateCheckOperation;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.persistence.Persistent;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Persistent reference to an entity that keeps both the current version and
 * the latest known version, so that content can be updated in place.
 * 
 * @param <T>
 *            The referenced entity type
 */
@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent {

	/**
	 * Shared by all instances and created on the first getDao call.
	 */
	static Dao<UnversionedReference, String> _dao = null;
	/**
	 * All instances synchronize on this lock in persist, so only one createOrUpdate runs at a
	 * time.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * This reads the static persistence manager, so static injection must have run before the
	 * first call.
	 */
	public static Dao<UnversionedReference, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(UnversionedReference.class);
		}
		return _dao;
	}

	/**
	 * This is static so getDao can work without an instance, and it is set by the static injection
	 * class.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * This is null until postConstruct runs, so update, setLatest and updateCompleted need
	 * postConstruct first because they dispatch on it.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;
	/**
	 * Changes made under the write lock, in order; the outermost unlock dispatches them.
	 */
	private final List<List<PropertyChange<UnversionedReference<T>>>> _pendingChanges = new ArrayList<List<PropertyChange<UnversionedReference<T>>>>();

	@Inject
	BackgroundExecutor _executor;

	@Inject
	OperationFactory _operationFactory;

	@Inject
	SignalFactory _signalFactory;

	@DatabaseField(columnName = "forceAutoUpdate")
	private boolean _forceAutoUpdate = false;
	/**
	 * This field is not stored in the database, so every load starts at -1.
	 */
	private long _visibilityExpireTimestamp = -1;
	/**
	 * This flag is not stored either, so instances loaded from the database report
	 * shouldPostConstruct as true.
	 */
	private boolean _hasPostConstructed = false;

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	@DatabaseField(columnName = "entityId", id = true)
	protected String _id;

	@DatabaseField(columnName = "currentVersion", foreign = true)
	private T _currentVersion; // Current one

	@DatabaseField(columnName = "latestVersion", foreign = true)
	private T _latestVersion; // Most recently identified one

	@DatabaseField(columnName = "tryAutoUpdate")
	private boolean _tryAutoUpdate; // Whether to update automatically

	/**
	 * While a flag is false, its foreign field may hold only the id that ORMLite filled in, and
	 * the first getter call re-queries the full entity.
	 */
	private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);
	/**
	 * False means the in-memory state differs from the stored row, and persist writes only while
	 * it is false.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * While this is true, persist never writes.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	/**
	 * Serializes checkForUpdate so that concurrent callers share one update-check operation.
	 */
	protected final Object _updateCheckLock = new Object();

	// Used when loading from the database, so the state already counts as persisted
	UnversionedReference() {
		_persisted.set(true);
	}

	/**
	 * Both versions start as the same entity, so canUpdate is false until setLatest supplies a
	 * different one. The state starts unpersisted, so postConstruct writes it.
	 */
	public UnversionedReference(String entityId, T version) {
		_id = entityId;
		_currentVersion = version;
		_latestVersion = version;
		_tryAutoUpdate = false;
		_forceAutoUpdate = false;
		_hasLoadedCurrent.set(true);
		_hasLoadedLatest.set(true);
	}

	public String getEntityId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Gets the current version of the entity.
	 */
	public T getCurrent() {
		// Synchronizing on the flag means concurrent first calls query only once. getAndSet marks
		// the version loaded even if the query fails, so a failure is only logged and never
		// retried.
		synchronized (_hasLoadedCurrent) {
			if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null) {
				// Force an overwrite of any existing reference to the entity
				try {
					_currentVersion = (T) Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
				}
			}
		}
		_readLock.lock();
		try {
			return _currentVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Gets the latest (most recently identified) version of of the entity. This
	 * may be the same as the current version if the user has already updated.
	 */
	public T getLatest() {
		// Same one-time reload as getCurrent, applied to the latest version.
		synchronized (_hasLoadedLatest) {
			if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null) {
				// Force an overwrite of any existing reference to the entity
				try {
					_latestVersion = (T) Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
				}
			}
		}
		_readLock.lock();
		try {
			return _latestVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Gets whether the next latest version should be applied automatically
	 */
	public boolean shouldTryAutoUpdate() {
		_readLock.lock();
		try {
			return _tryAutoUpdate;
		} finally {
			_readLock.unlock();
		}

	}

	/**
	 * Gets whether the next latest version must be applied automatically
	 */
	public boolean shouldForceAutoUpdate() {
		_readLock.lock();
		try {
			return _forceAutoUpdate;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * This does not dispatch a signal or schedule a write, so the change is stored at the next
	 * persist.
	 */
	public void setForceAutoUpdate(boolean shouldForceAutoUpdate) {
		_writeLock.lock();
		_forceAutoUpdate = shouldForceAutoUpdate;
		_persisted.set(false);
		_writeLock.unlock();
	}

	public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() {
		return _changedSignal;
	}

	/**
	 * Returns whether or not the current version of the content should be
	 * updated to the latest version
	 */
	public boolean canUpdate() {
		// Both versions must be non-null, and they are compared with Entity.equals.
		return !getCurrent().equals(getLatest());
	}

	public long getVisibilityExpireTimestamp() {
		_readLock.lock();
		try {
			return _visibilityExpireTimestamp;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Updates the reference to the latest version
	 */
	public void update(boolean userAcknowledged) {
		// Without the user's acknowledgement, collections are only updated
		// when no pin state is set
		// getCurrent() loads the full entity; the raw field of a loaded reference is only a shell.
		T current = getCurrent();
		if (!userAcknowledged && (current instanceof FilteredCollection)
				&& !((FilteredCollection) current).isPinStateSet(FilteredCollection.PinState.NONE)) {
			return;
		}
		_writeLock.lock();
		try {
			// canUpdate takes the read lock while the write lock is held, which
			// ReentrantReadWriteLock allows. The first call may also query the database under the
			// write lock.
			if (!canUpdate()) {
				return;
			}
			final T previousVersion = _currentVersion;
			_currentVersion = _latestVersion;
			_persisted.set(false);
			// Listeners run after the write lock is released (unlockAndDispatch).
			_pendingChanges.add(PropertyChange.createList(this, "currentVersion", previousVersion, _currentVersion));
			// The background persist takes the read lock, so it waits until the write lock is
			// released.
			backgroundPersist();
		} finally {
			unlockAndDispatch();
		}
	}

	/**
	 * Sets the incoming Entity as the new latest version of the content. The
	 * current version is only changed if it is a shell or if an auto update
	 * was requested.
	 */
	public void setLatest(T newVersion) {
		_writeLock.lock();
		try {
			// newVersion must be non-null. It returns early only when the entity equals the latest
			// one and getSelfHref returns the same object, as == compares references.
			if (newVersion.equals(getLatest()) && newVersion.getSelfHref() == getLatest().getSelfHref()) {
				return;
			}
			final T previousVersion = getLatest();
			_latestVersion = newVersion;
			_persisted.set(false);
			// When a full version arrives while current is still a shell, current moves to it
			// whatever the auto-update flags say. The change reports the old latest version as the
			// previous value.
			if (!getLatest().isShell() && getCurrent().isShell()) {
				// Fetch the current version immediately
				_currentVersion = _latestVersion;
				updateCompleted();
				_pendingChanges.add(PropertyChange.createList(this, "currentVersion", previousVersion, _currentVersion));
			} else if (_tryAutoUpdate || _forceAutoUpdate) {
				final boolean forceUpdate = _forceAutoUpdate;
				updateCompleted();
				update(forceUpdate);
			} else {
				_pendingChanges.add(PropertyChange.createList(this, "latestVersion", previousVersion, _latestVersion));
			}
			backgroundPersist();
		} finally {
			unlockAndDispatch();
		}
	}

	/**
	 * Releases the write lock and, once this thread no longer holds it, dispatches the gathered
	 * changes, so listeners may take other references' locks without holding this one.
	 */
	private void unlockAndDispatch() {
		List<List<PropertyChange<UnversionedReference<T>>>> changes = new ArrayList<List<PropertyChange<UnversionedReference<T>>>>();
		if (_lock.getWriteHoldCount() == 1) {
			changes.addAll(_pendingChanges);
			_pendingChanges.clear();
		}
		_writeLock.unlock();
		for (List<PropertyChange<UnversionedReference<T>>> change : changes) {
			_changedSignal.dispatch(change);
		}
	}

	/**
	 * This does not dispatch a signal or mark the state unpersisted.
	 */
	public void setVisibilityExpireTimestamp(long expireTimestamp) {
		_writeLock.lock();
		_visibilityExpireTimestamp = expireTimestamp;
		_writeLock.unlock();
	}

	/**
	 * Starts an update check for the entity, or returns the one already running
	 */
	public EntityUpdateCheckOperation checkForUpdate() {
		return checkForUpdate(false, false);
	}

	/**
	 * The operation type follows the runtime type of the current version, and the two flags only
	 * matter for FilteredCollection.
	 */
	public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection, boolean forceVisibilityCheck) {
		synchronized (_updateCheckLock) {
			Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof EntityUpdateCheckOperation) {
				return (EntityUpdateCheckOperation) op;
			}
			if (getCurrent() instanceof Publication) {
				// noinspection unchecked
				op = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>) (UnversionedReference) this);
			} else if (getCurrent() instanceof FilteredCollection) {
				// noinspection unchecked
				op = _operationFactory.createCollectionUpdateCheckOperation((UnversionedReference<FilteredCollection>) (UnversionedReference) this, isTopLevelCollection,
						forceVisibilityCheck);
			} else {
				op = _operationFactory.createEntityUpdateCheckOperation(this);
			}
			try {
				// A DoubleStartException is only logged, and the operation is still returned.
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return (EntityUpdateCheckOperation) op;
		}
	}

	/**
	 * Clears the auto update flags once an update has been handled
	 */
	public void updateCompleted() {
		// Each flag dispatches its own change only if it was set, and no write is scheduled here.
		_writeLock.lock();
		try {
			if (_tryAutoUpdate) {
				_tryAutoUpdate = false;
				_pendingChanges.add(PropertyChange.createList(this, "tryAutoUpdate", true, _tryAutoUpdate));
				_persisted.set(false);
			}
			if (_forceAutoUpdate) {
				_forceAutoUpdate = false;
				_pendingChanges.add(PropertyChange.createList(this, "forceAutoUpdate", true, _forceAutoUpdate));
				_persisted.set(false);
			}
		} finally {
			unlockAndDispatch();
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	@Override
	public void postConstruct() {
		// The flag is set first so shouldPostConstruct returns false from now on.
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
		// Putting this instance in the DAO cache lets later lookups of this id use this instance.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(UnversionedReference.class, getEntityId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an UnversionedReference to the ModelObjectCache");
		}
		// This writes only if the state is unpersisted, which is always true for new instances.
		backgroundPersist();
	}

	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// getAndSet marks the state persisted before writing, so if createOrUpdate throws, the
			// change stays marked persisted and is not retried. The read lock keeps writers out
			// during the write.
			if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
				synchronized (DATABASE_LOCK) {
					getDao().createOrUpdate(this);
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
			}
		} finally {
			_readLock.unlock();
		}
	}

	public void backgroundPersist() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
				}
			}
		});
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}
}
