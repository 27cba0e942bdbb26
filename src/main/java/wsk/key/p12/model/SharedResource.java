/*
 * Models one shared resource folder as a stored entity that tracks download progress, local
 * storage paths and last access time. All of this state is guarded by the read and write locks it
 * inherits. Download progress is one int of DownloadPart bits: setDownloaded either replaces it or
 * adds to it, and isDownloaded and isInstalled read it back. Storage paths are filled lazily by
 * initStorage the first time any storage getter runs, and each change clears _persisted so the
 * inherited persistence writes the row again. The getOrCreate methods return an operation of the
 * wanted kind that is already registered on this resource, otherwise a new one from the operation
 * factory.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.vo.ManifestJsonDescriptor;
import wsk.key.p12.model.vo.SharedResourceDescriptor;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.article.SharedResourceDownloadOperation;
import wsk.key.p12.operation.article.SharedResourceJsonDownloadOperation;
import wsk.key.p12.operation.article.SharedResourceJsonParseOperation;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.utils.ModificationKey;

/**
 * Persisted shared resource: a folder of files (fonts, scripts, styles) that several articles
 * use. Its href is the folder's root on the delivery service, where its manifest.json lives.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable {

	/**
	 * Download progress flags. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS are states that
	 * replace the stored progress; the others add to it.
	 */
	public enum DownloadPart {
		/**
		 * Each mask is a separate bit, so parts can be combined: JSON plus JSON_RESOURCES gives 2
		 * | 4 = 6.
		 */
		NOTHING(0), DOWNLOAD_INITIATED(1), JSON(1 << 1), JSON_RESOURCES(1 << 2), PURGE_IN_PROGRESS(1 << 3);

		public final int mask;

		DownloadPart(int mask) {
			this.mask = mask;
		}
	}

	/**
	 * A static field that getDao dereferences on its first call, so it must be set before any DAO
	 * is needed.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Made on the first getDao call and then shared by every instance.
	 */
	static Dao<SharedResource, String> _dao = null;

	/**
	 * The one object every instance synchronizes on for database work, handed out through
	 * getDatabaseLock.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<SharedResource, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
		}
		return _dao;
	}

	@DatabaseField(columnName = "downloadFlags")
	private int _downloadFlags = DownloadPart.NOTHING.mask;

	@DatabaseField(columnName = "localStorageId")
	private String _localStorageId;

	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	private File _root;

	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
	private File _tempRoot;

	@DatabaseField(columnName = "lastAccessedTime")
	private long _lastAccessedTime;

	/** Parsed from the downloaded manifest.json; in memory only. */
	private ManifestJsonDescriptor _manifestJson;

	/**
	 * Set once initStorage has checked all three storage fields, so later getters skip the write
	 * lock.
	 */
	private final AtomicBoolean _haveLoadedStorage = new AtomicBoolean(false);

	SharedResource() {
		super();
	}

	public SharedResource(SharedResourceDescriptor descriptor) {
		super(descriptor);
		// Each new resource gets its own random folder name, which initStorage uses for both the
		// root and the temp root.
		_localStorageId = UUID.randomUUID().toString();
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Registers this instance in the DAO's object cache under its id, so later lookups by that
		// id return this object; a failure is only logged and construction goes on.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(SharedResource.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a SharedResource to the ModelObjectCache");
		}
	}

	@Override
	public String getType() {
		return "SharedResource";
	}

	@Override
	protected Dao<SharedResource, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	/**
	 * The root of the shared resource on the delivery service; its manifest.json is answered
	 * there and every file href starts with it.
	 */
	public String getManifestJsonHref() {
		return getSelfHref();
	}

	public ManifestJsonDescriptor getManifestJson() {
		_readLock.lock();
		try {
			return _manifestJson;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Only the in-memory field changes and _persisted is left alone, because the manifest has no
	 * database column.
	 */
	public void setManifestJson(ModificationKey modificationKey, Object caller, ManifestJsonDescriptor manifestJson) {
		_writeLock.lock();
		try {
			_manifestJson = manifestJson;
		} finally {
			_writeLock.unlock();
		}
	}

	/***************************
	 *  Download state
	 ***************************/

	public boolean isDownloaded(DownloadPart part) {
		_readLock.lock();
		try {
			// NOTHING has mask 0, so it is tested as "no bit set"; masking with 0 would always
			// give false.
			return part == DownloadPart.NOTHING ? _downloadFlags == 0 : (_downloadFlags & part.mask) != 0;
		} finally {
			_readLock.unlock();
		}
	}

	public void setDownloaded(ModificationKey modificationKey, DownloadPart part) {
		_writeLock.lock();
		try {
			int flags;
			// Example: with JSON and PURGE_IN_PROGRESS stored (2 | 8 = 10), adding JSON_RESOURCES
			// gives (10 & ~8) | 4 = 6, so adding any part ends a purge; setting DOWNLOAD_INITIATED
			// instead leaves just 1 and drops both JSON bits.
			switch (part) {
				case NOTHING:
				case DOWNLOAD_INITIATED:
				case PURGE_IN_PROGRESS:
					flags = part.mask;
					break;
				default:
					flags = (_downloadFlags & ~DownloadPart.PURGE_IN_PROGRESS.mask) | part.mask;
					break;
			}
			// The row is marked dirty only on a real change, so repeating the same call causes no
			// extra database write.
			if (flags != _downloadFlags) {
				_downloadFlags = flags;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * True when the manifest and all files it lists are in place.
	 */
	public boolean isInstalled() {
		return isDownloaded(DownloadPart.JSON) && isDownloaded(DownloadPart.JSON_RESOURCES)
				&& !isDownloaded(DownloadPart.PURGE_IN_PROGRESS);
	}

	/***************************
	 *  Operations: the running one of a kind, else a new unstarted one
	 ***************************/

	private <O extends Operation<?>> O findOperation(Class<O> type) {
		// The state-changing operation is checked first, then the other current operations, read
		// while holding the map's monitor; null means no operation of that type was found.
		Operation<?> stateChanging = getCurrentStateChangingOperation();
		if (type.isInstance(stateChanging)) {
			return type.cast(stateChanging);
		}
		Map<String, Operation<?>> operations = getCurrentOperations();
		synchronized (operations) {
			for (Operation<?> op : operations.values()) {
				if (type.isInstance(op)) {
					return type.cast(op);
				}
			}
		}
		return null;
	}

	/**
	 * Synchronized on this resource, so callers looking for the same kind of operation take turns;
	 * root and article are used only when a new operation has to be made.
	 */
	public synchronized SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(
			Collection root, Article article) throws IOException {
		SharedResourceJsonDownloadOperation op = findOperation(SharedResourceJsonDownloadOperation.class);
		return op != null ? op : _operationFactory.createSharedResourceJsonDownloadOperation(root, article, this);
	}

	public synchronized SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
		SharedResourceJsonParseOperation op = findOperation(SharedResourceJsonParseOperation.class);
		return op != null ? op : _operationFactory.createSharedResourceJsonParseOperation(this);
	}

	public synchronized SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(
			FileListDownloadOperation.DownloadTaskProgressListener listener) throws IOException {
		SharedResourceDownloadOperation op = findOperation(SharedResourceDownloadOperation.class);
		return op != null ? op : _operationFactory.createSharedResourceDownloadOperation(this, listener);
	}

	/***************************
	 *  Storage (Purgeable)
	 ***************************/

	@Override
	public String getLocalStorageId() {
		// initStorage runs before the read lock is taken, because it takes the write lock itself.
		initStorage();
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}

	public File getRoot() {
		initStorage();
		_readLock.lock();
		try {
			return _root;
		} finally {
			_readLock.unlock();
		}
	}

	public File getTempRoot() {
		initStorage();
		_readLock.lock();
		try {
			return _tempRoot;
		} finally {
			_readLock.unlock();
		}
	}

	private void initStorage() {
		// Fast path once storage is settled; a thread that gets past it during the first fill only
		// repeats the null checks under the write lock and finds nothing left to do.
		if (_haveLoadedStorage.get()) {
			return;
		}
		_writeLock.lock();
		try {
			if (_localStorageId == null) {
				_localStorageId = UUID.randomUUID().toString();
				_persisted.set(false);
			}
			if (_root == null) {
				// Permanent files live in the app's external files directory, in a folder named by
				// the storage id.
				_root = new File(MainApplication.getAppContext().getExternalFilesDir(null), _localStorageId);
				_persisted.set(false);
			}
			if (_tempRoot == null) {
				File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
				// getExternalCacheDir returns null when shared storage is not available, so
				// temporary files then go to the internal cache directory.
				if (cacheDir == null) {
					DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
					cacheDir = MainApplication.getAppContext().getCacheDir();
				}
				_tempRoot = new File(cacheDir, _localStorageId);
				_persisted.set(false);
			}
			_haveLoadedStorage.set(true);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public long getLastAccessedTime() {
		_readLock.lock();
		try {
			return _lastAccessedTime;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime) {
		_writeLock.lock();
		try {
			_lastAccessedTime = lastAccessedTime;
			// Unlike setDownloaded, this marks the row dirty even when the time has not changed.
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}
}
