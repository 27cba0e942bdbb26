/*
 * Maps an account (id, title, permission names and publication list) to an ORMLite table, storing
 * both lists as serialized columns. Its DAO is built lazily from a statically injected
 * PersistenceManager, so static injection must happen before the first getDao call. postConstruct
 * registers each loaded instance in the model cache. persist writes the row at most once per
 * object, and backgroundPersist runs that write on the injected executor.
 */
package wsk.key.p12.model.preflight;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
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
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.persistence.Persistent;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

@DatabaseTable
public class MasterAccount implements Comparable<MasterAccount>, Persistent {

	static Dao<MasterAccount, String> _dao = null;
	/**
	 * Shared by all instances, so DAO writes from different accounts and threads run one at a
	 * time.
	 */
	public static final Object DATABASE_LOCK = new Object();

	/**
	 * Creates the DAO on the first call and returns the same one afterwards. If createDao throws,
	 * _dao stays null and the next call tries again.
	 */
	public static Dao<MasterAccount, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(MasterAccount.class);
		}

		return _dao;
	}

	@Inject
	static PersistenceManager _persistenceManager;
	@Inject
	BackgroundExecutor _executor;

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	private boolean _hasPostConstructed = false;

	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	@DatabaseField(columnName = "id", id = true) private String _id;
	@DatabaseField(columnName = "title") private String _title;
	@DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE) private ArrayList<String> _permissions;
	@DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE) private ArrayList<PreflightPublication> _publications;

	public MasterAccount() {
		// for ormlite
	}

	public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
		_id = id;
		_title = title;
		_permissions = permissions;
		_publications = publications;
	}

	public String getTitle() {
		return _title;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this account.
	 */
	public List<String> getPermissions() {
		return _permissions;
	}

	public List<PreflightPublication> getPublications() {
		return _publications;
	}

	/**
	 * Sets the flag first, so shouldPostConstruct returns false even if caching fails, then puts
	 * the object in the DAO's object cache keyed by id. A SQLException is only logged.
	 */
	@Override
	public void postConstruct() {
		_hasPostConstructed = true;

		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	public void persist() throws SQLException {
		_readLock.lock();

		try {
			// getAndSet flips the flag before the write, so only the first call writes and a call
			// after a failed write does nothing. Nothing is written once _unpersisted is set.
			if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
				synchronized (DATABASE_LOCK) {
					getDao().createOrUpdate(this);
				}

				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", this.getClass().getSimpleName(), _id,
						Integer.toHexString(hashCode()));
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
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", this);
				}
			}
		});
	}

	/**
	 * Orders by title ignoring case, e.g. "apple" sorts before "Banana". A null title on either
	 * side throws NullPointerException.
	 */
	@Override
	public int compareTo(MasterAccount another) {
		return _title.compareToIgnoreCase(another._title);
	}

}
