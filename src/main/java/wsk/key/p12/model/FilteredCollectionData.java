/*
 * Database row, stored with ORMLite, for one filtered collection: id, pin state, access time,
 * storage roots, download flags, and the visibility map with its hash. Setters and lazy defaults
 * clear a persisted flag. persist writes the row only when that flag was cleared and the
 * unpersisted flag is not set. The storage id and both root directories are filled in lazily, and
 * each root is named by the storage id. postConstruct must run after injection: it creates the
 * change signal, puts the instance into the DAO cache and schedules a background write.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.persistence.Persistent;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

@DatabaseTable
public class FilteredCollectionData
	implements Persistent {

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call and reused afterwards; it needs the static
	 * PersistenceManager to be injected before that call.
	 */
	static Dao<FilteredCollectionData, String> _dao = null;

	/**
	 * Held around createOrUpdate, so writes from different instances reach the database one at a
	 * time.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<FilteredCollectionData, String> getDao()
		throws SQLException
	{
		if( _dao == null ) {
			_dao = _persistenceManager.createDao( FilteredCollectionData.class );
		}
		return _dao;
	}

	@DatabaseField( columnName = "collectionId", id = true )
	private String _collectionId = null;

	@DatabaseField( columnName = "pinState" )
	protected int _pinState = FilteredCollection.PinState.NONE.mask;

	@DatabaseField( columnName = "lastAccessedTime" )
	protected long _lastAccessedTime;

	@DatabaseField( columnName = "tempRoot", dataType = DataType.SERIALIZABLE )
	protected File _tempRoot = null;

	@DatabaseField( columnName = "localRoot", dataType = DataType.SERIALIZABLE )
	protected File _root = null;

	@DatabaseField( columnName = "downloadFlags" )
	protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;

	@DatabaseField( columnName = "visibilityMap", dataType = DataType.SERIALIZABLE )
	private HashMap<String, Boolean> _visibilityMap = null;

	@DatabaseField( columnName = "visibilityHash" )
	private String _visibilityHash = null;

	private boolean _hasPostConstructed = false;

	/**
	 * The lazy getters and persist hold the read lock.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * True means the fields match the stored row. When _unpersisted is set, persist writes nothing
	 * at all.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean( false );
	protected final AtomicBoolean _unpersisted = new AtomicBoolean( false );
	/**
	 * These flags make each lazy default be computed at most once per instance. A value that was
	 * non-null when first read is kept as it is.
	 */
	private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean( false );
	private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean( false );
	private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean( false );

	@DatabaseField( columnName = "localStorageId" )
	protected String _localStorageId;

	protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;

	@SuppressWarnings( "unused" )
	FilteredCollectionData()
	{
		_persisted.set( true );
	}

	@Inject
	BackgroundExecutor _executor;

	@Inject
	SignalFactory _signalFactory;


	public FilteredCollectionData( CollectionDescriptor collectionDescriptor )
	{
		// Without a visibility response, the map and hash stay null, and FilteredPagedChunk then
		// shows every element. The storage id is generated at once and its flag is set, so
		// getLocalStorageId keeps this id. _persisted stays false, so the first persist writes the
		// row.
		_collectionId = FilteredCollection.generateId( collectionDescriptor );
		if( collectionDescriptor.contentVisibilityResponse != null ) {
			_visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
			_visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
		}

		_localStorageId = UUID.randomUUID().toString();
		_haveLoadedLocalStorageId.set( true );
	}

	public String getCollectionId()
	{
		return _collectionId;
	}

	public String getVisibilityHash()
	{
		return _visibilityHash;
	}

	public HashMap<String, Boolean> getVisibilityMap()
	{
		return _visibilityMap;
	}

	public int getPinState()
	{
		return _pinState;
	}

	public long getLastAccessedTime()
	{
		return _lastAccessedTime;
	}

	public File getTempRoot()
	{
		_readLock.lock();
		try {
			synchronized( _haveLoadedTempRoot ) {
				// Because of getAndSet, only the first call tests for null. If setTempRoot later
				// sets null, the value stays null. Example: a loaded row with a null temp root
				// gets cacheDir/<storageId> on its first read and is marked changed.
				if( !_haveLoadedTempRoot.getAndSet( true ) && _tempRoot == null ) {
					File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
					// The external cache directory can be unavailable; in that case the internal
					// cache directory is used.
					if( cacheDir == null ) {
						DpsLog.w( DpsLogCategory.DATABASE, "getExternalCacheDir returns null" );
						cacheDir = MainApplication.getAppContext().getCacheDir();
					}
					_tempRoot = new File( cacheDir, getLocalStorageId() );
					_persisted.set( false );
				}
				return _tempRoot;
			}
		} finally {
			_readLock.unlock();
		}
	}

	public String getLocalStorageId()
	{
		_readLock.lock();
		try {
			synchronized( _haveLoadedLocalStorageId ) {
				if( !_haveLoadedLocalStorageId.getAndSet( true ) && _localStorageId == null ) {
					_localStorageId = UUID.randomUUID().toString();
					_persisted.set( false );
				}
				return _localStorageId;
			}
		} finally {
			_readLock.unlock();
		}
	}

	public File getRoot()
	{
		_readLock.lock();
		try {
			synchronized( _haveLoadedRoot ) {
				if( !_haveLoadedRoot.getAndSet( true ) && _root == null ) {
					final File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir( null );
					// If getExternalFilesDir returns null, File(File, String) ignores the missing
					// parent, and the root becomes a relative path named by the storage id.
					_root = new File( externalFilesDir, getLocalStorageId() );
					_persisted.set( false );
				}
				return _root;
			}
		} finally {
			_readLock.unlock();
		}
	}

	public int getDownloadFlags()
	{
		return _downloadFlags;
	}

	public void setPinState( int pinState )
	{
		// Setters only mark the object changed; nothing is written until persist or
		// backgroundPersist runs.
		_pinState = pinState;
		_persisted.set( false );
	}

	public void setLastAccessedTime( long lastAccessedTime )
	{
		_lastAccessedTime = lastAccessedTime;
		_persisted.set( false );
	}

	public void setTempRoot( File tempRoot )
	{
		_tempRoot = tempRoot;
		_persisted.set( false );
	}

	public void setLocalStorageId( String localStorageId ) {
		_localStorageId = localStorageId;
		_persisted.set( false );
	}

	public void setRoot( File root )
	{
		_root = root;
		_persisted.set( false );
	}

	public void setDownloadFlags( int downloadFlags )
	{
		_downloadFlags = downloadFlags;
		_persisted.set( false );
	}

	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	@Override
	public void postConstruct()
	{
		_hasPostConstructed = true;
		// _changedSignal stays null until this method runs.
		_changedSignal = _signalFactory.createSignal();
		try {
			( (ModelObjectCache) getDao().getObjectCache() ).silentPut( FilteredCollectionData.class, _collectionId,
				this );
		} catch( SQLException e ) {
			DpsLog.e( DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache" );
		}

		backgroundPersist();
	}

	public void persist()
		throws SQLException
	{
		_readLock.lock();
		try {
			// getAndSet claims the write before it happens, so concurrent calls write at most
			// once. If createOrUpdate throws, the flag stays true, and no new write happens until
			// the object is marked changed again.
			if( !_persisted.getAndSet( true ) && !_unpersisted.get() ) {
				synchronized( DATABASE_LOCK ) {
					getDao().createOrUpdate( this );
				}

				DpsLog.d( DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(),
					_collectionId, Integer.toHexString( hashCode() ) );
			}
		} finally {
			_readLock.unlock();
		}
	}


	public void backgroundPersist()
	{
		// Runs persist on the executor; an SQLException is only logged.
		_executor.execute( new Runnable() {
			@Override
			public void run()
			{
				try {
					persist();
				} catch( SQLException e ) {
					DpsLog.e( DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this );
				}

			}
		} );
	}
}
