/*
 * Holds the fields, locks, persistence flag and change signal shared by all versioned entities. An
 * instance comes either from ORMLite, starting persisted, or from a descriptor, starting
 * unpersisted with its id built by generateId; postConstruct must run before updateWith
 * dispatches, because it creates the signal. updateWith and revertToShell change fields under the
 * write lock, clear _persisted and dispatch PropertyChange lists after unlocking, and persist then
 * writes the row once per change through the subclass's DAO and lock. refresh and the
 * OperationOwner methods share one delegate, and refresh reuses a running refresh operation found
 * through it.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationOwner;
import wsk.key.p12.operation.OperationOwnerDelegate;
import wsk.key.p12.operation.refresh.EntityRefreshOperation;
import wsk.key.p12.persistence.Persistent;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Base of every versioned delivery-service entity. The database id is "<Type>::::<selfHref>", so
 * each version of an entity has its own row, while the entityId is shared by all versions.
 * <p>
 * The class is concrete with a no-arg constructor because ORMLite builds foreign shells of it
 * (UnversionedReference); a shell only knows its id, so its type is read from the id prefix.
 */
public class Entity<T extends Entity> implements Persistent, OperationOwner {

	public static final String ID_SEPARATOR = "::::";

	/**
	 * The id of the given type for the version a descriptor names.
	 */
	public static String generateId(String type, EntityDescriptor descriptor) {
		// Example: type "Article" and selfHref "/a/1" give "Article::::/a/1".
		return type + ID_SEPARATOR + descriptor.selfHref;
	}

	/**
	 * Loads the entity of the given type, from the model object cache when it is there. Content
	 * types (Article, Banner, Collection, FilteredCollection) go through ContentElement.queryById.
	 */
	public static Entity<?> queryForId(String id, String type) throws SQLException {
		// Needed before the switch, because switching on a null String throws
		// NullPointerException.
		if (id == null || type == null) {
			return null;
		}
		switch (type) {
			case "Publication":
				// Each lookup holds the table's own lock, the same lock persist holds while
				// writing.
				synchronized (Publication.DATABASE_LOCK) {
					return Publication.getDao().queryForId(id);
				}
			case "Layout":
				synchronized (Layout.DATABASE_LOCK) {
					return Layout.getDao().queryForId(id);
				}
			case "CardTemplate":
				synchronized (CardTemplate.DATABASE_LOCK) {
					return CardTemplate.getDao().queryForId(id);
				}
			case "SharedResource":
				synchronized (SharedResource.DATABASE_LOCK) {
					return SharedResource.getDao().queryForId(id);
				}
			default:
				// Every other type name, including unknown ones, is left to
				// ContentElement.queryById.
				return ContentElement.queryById(id, type);
		}
	}

	/***************************
	 *  Persisted Fields
	 ***************************/

	@DatabaseField(columnName = "id", id = true)
	protected String _id;

	@DatabaseField(columnName = "entityId")
	protected String _entityId;

	@DatabaseField(columnName = "publicationId")
	protected String _publicationId;

	@DatabaseField(columnName = "latestVersion")
	protected String _latestVersionHref;

	@DatabaseField(columnName = "name")
	protected String _name;

	@DatabaseField(columnName = "version")
	protected String _version;

	@DatabaseField(columnName = "published")
	protected Date _published;

	@DatabaseField(columnName = "created")
	protected Date _created;

	@DatabaseField(columnName = "modified")
	protected Date _modified;

	@DatabaseField(columnName = "isShell")
	protected boolean _isShell = false;

	/***************************
	 *  In-memory state
	 ***************************/

	/**
	 * Only known for entities built from a descriptor in this run.
	 */
	protected boolean _isSideloaded = false;

	/**
	 * Reentrant, so a subclass updateWith can hold the write lock and still call super.updateWith,
	 * which locks it again.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	/** Non-exclusive read lock */
	protected final Lock _readLock = _lock.readLock();
	/** Exclusive write lock */
	protected final Lock _writeLock = _lock.writeLock();

	/**
	 * False while the in-memory state differs from the stored row.
	 */
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);

	protected final Object _refreshLock = new Object();

	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

	private boolean _hasPostConstructed = false;

	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	@Inject
	protected OperationFactory _operationFactory;

	@Inject
	protected BackgroundExecutor _executor;

	@Inject
	protected SignalFactory _signalFactory;

	@Inject
	EntityFactory _referenceFactory;

	/**
	 * Used by ORMLite (rows and foreign shells) and by injection. A loaded row matches the
	 * database, so it starts persisted.
	 */
	public Entity() {
		_persisted.set(true);
	}

	/**
	 * Does not chain to Entity(), so _persisted stays false and the first persist writes the row;
	 * getType here is the subclass override, so the id prefix is, for example, "CardTemplate".
	 */
	protected Entity(EntityDescriptor descriptor) {
		_id = generateId(getType(), descriptor);
		_entityId = descriptor.entityId;
		_publicationId = descriptor.publicationId;
		_name = descriptor.name;
		_version = descriptor.version;
		_published = descriptor.published;
		_created = descriptor.created;
		_modified = descriptor.modified;
		_isShell = descriptor.isShell;
		_isSideloaded = descriptor.isSideloaded;
		// Null when the descriptor has no "latestVersion" link.
		_latestVersionHref = getLatestVersionHref(descriptor);
	}

	private static String getLatestVersionHref(EntityDescriptor descriptor) {
		Map<String, LinkDescriptor> links = descriptor.links;
		if (links != null && links.containsKey("latestVersion")) {
			return links.get("latestVersion").href;
		}
		return null;
	}

	/***************************
	 *  Persistent
	 ***************************/

	@Override
	public boolean shouldPostConstruct() {
		// Answers false once postConstructEntity has run, so postConstruct happens once per
		// instance.
		return !_hasPostConstructed;
	}

	/**
	 * Runs once, after construction (or loading) and injection.
	 */
	@Override
	public void postConstruct() {
		postConstructEntity();
	}

	/**
	 * The entity part of postConstruct, for subclasses that replace their parents' part.
	 */
	protected final void postConstructEntity() {
		_hasPostConstructed = true;
		// Until this runs, _changedSignal is null; revertToShell checks for that before
		// dispatching.
		_changedSignal = _signalFactory.createSignal();
	}

	/**
	 * Subclasses that own a table return their DAO.
	 */
	protected Dao<T, String> getInternalDao() throws SQLException {
		return null;
	}

	/**
	 * Subclasses that own a table return its lock.
	 */
	protected Object getDatabaseLock() {
		return null;
	}

	/**
	 * Writes the row when something changed since the last write.
	 */
	@SuppressWarnings("unchecked")
	public void persist() throws SQLException {
		// The read lock keeps the fields from changing during the write while still letting other
		// readers in.
		_readLock.lock();
		try {
			// getAndSet(true) claims the write atomically, so two persists racing after one change
			// write the row once.
			if (!_persisted.getAndSet(true)) {
				synchronized (getDatabaseLock()) {
					getInternalDao().createOrUpdate((T) this);
				}
				DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(), _id,
						Integer.toHexString(hashCode()));
			}
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Runs persist on the background executor; errors are only logged.
	 */
	public void backgroundPersist() {
		// Returns at once; the write happens later on the executor thread.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entity [%s]", Entity.this);
				}
			}
		});
	}

	/***************************
	 *  Getters
	 ***************************/

	public String getId() {
		return _id;
	}

	/**
	 * The type named by the id prefix, e.g. "Article" for "Article::::/x". Subclasses return
	 * their own name.
	 */
	public String getType() {
		String id = _id;
		if (id != null) {
			int index = id.indexOf(ID_SEPARATOR);
			// Requiring index > 0 means an id without the separator, or one starting with it such
			// as "::::/x", falls back to the class's simple name.
			if (index > 0) {
				return id.substring(0, index);
			}
		}
		return getClass().getSimpleName();
	}

	public String getEntityId() {
		_readLock.lock();
		try {
			return _entityId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

	public String getVersion() {
		_readLock.lock();
		try {
			return _version;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The href of this exact version: the part of the id after the type.
	 */
	public String getSelfHref() {
		String id = _id;
		if (id == null) {
			return null;
		}
		int index = id.indexOf(ID_SEPARATOR);
		// An id without the separator is returned whole.
		return index < 0 ? id : id.substring(index + ID_SEPARATOR.length());
	}

	/**
	 * The href that always answers the newest version; falls back to this version's href.
	 */
	public String getLatestVersionHref() {
		_readLock.lock();
		try {
			return _latestVersionHref != null ? _latestVersionHref : getSelfHref();
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isShell() {
		_readLock.lock();
		try {
			return _isShell;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSideloaded() {
		return _isSideloaded;
	}

	/**
	 * Marks the entity as a shell, so the next use refreshes it from the service.
	 */
	public void revertToShell() {
		List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		try {
			// An entity that is already a shell changes nothing and dispatches nothing.
			if (!_isShell) {
				_isShell = true;
				_persisted.set(false);
				changes = PropertyChange.createList((T) this, "isShell", false, true);
			}
		} finally {
			_writeLock.unlock();
		}
		if (changes != null && _changedSignal != null) {
			_changedSignal.dispatch(changes);
		}
	}

	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		return _changedSignal;
	}

	/**
	 * The unversioned reference of the publication this entity belongs to. A publication answers
	 * its own reference. The stored publicationId may be the project id, the publication's
	 * entity id ("urn:"...) or a publication row id; all lead to the same reference. Without one
	 * the application's current publication is answered.
	 */
	@SuppressWarnings("unchecked")
	public UnversionedReference<Publication> getPublication() {
		String publicationEntityId = getPublicationEntityId();
		UnversionedReference<Publication> reference = null;
		// The reference is looked up by the publication's entity id, which is how
		// getPublicationEntityId normalizes every form.
		if (publicationEntityId != null) {
			try {
				synchronized (UnversionedReference.DATABASE_LOCK) {
					reference = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(publicationEntityId);
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the Publication reference %s", publicationEntityId);
			}
		}
		if (reference == null) {
			// A publication with no stored reference gets one made from itself through the entity
			// factory.
			if (this instanceof Publication) {
				reference = _referenceFactory.getOrCreateUnversionedReference(publicationEntityId, (Publication) this);
			} else {
				// Non-publications without a stored reference fall back to the application's
				// current publication, including when the lookup failed.
				reference = MainApplication.getPublication();
			}
		}
		return reference;
	}

	private String getPublicationEntityId() {
		if (this instanceof Publication) {
			return getEntityId();
		}
		String publicationId;
		_readLock.lock();
		try {
			publicationId = _publicationId;
		} finally {
			_readLock.unlock();
		}
		// A null id or one already of the form "urn:..." is returned unchanged.
		if (publicationId == null || publicationId.startsWith("urn:")) {
			return publicationId;
		}
		// A row id such as "Publication::::/p" is resolved by loading that row and taking its
		// entity id; a missing row gives null.
		if (publicationId.startsWith("Publication" + ID_SEPARATOR)) {
			try {
				Entity<?> publication = queryForId(publicationId, "Publication");
				return publication != null ? publication.getEntityId() : null;
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the Publication %s", publicationId);
				return null;
			}
		}
		// Any other value is taken as a project id, e.g. "abc" becomes "urn:abc".
		return "urn:" + publicationId;
	}

	/***************************
	 *  Versions
	 ***************************/

	/**
	 * Applies the descriptor's entity fields. A null descriptor field means unchanged. Each
	 * change is recorded; they are dispatched after the lock is released unless silent.
	 */
	@SuppressWarnings("unchecked")
	public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object caller, EntityDescriptor descriptor,
	                                          boolean silent) {
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			// A null descriptor field means unchanged, so a descriptor can set a field but never
			// clear it.
			if (descriptor.name != null && !descriptor.name.equals(_name)) {
				changes.add(new PropertyChange<T>((T) this, "name", _name, descriptor.name, caller));
				_name = descriptor.name;
			}
			if (descriptor.version != null && !descriptor.version.equals(_version)) {
				changes.add(new PropertyChange<T>((T) this, "version", _version, descriptor.version, caller));
				_version = descriptor.version;
			}
			if (descriptor.publicationId != null && !descriptor.publicationId.equals(_publicationId)) {
				changes.add(new PropertyChange<T>((T) this, "publicationId", _publicationId, descriptor.publicationId, caller));
				_publicationId = descriptor.publicationId;
			}
			if (descriptor.published != null && !descriptor.published.equals(_published)) {
				changes.add(new PropertyChange<T>((T) this, "published", _published, descriptor.published, caller));
				_published = descriptor.published;
			}
			if (descriptor.created != null && !descriptor.created.equals(_created)) {
				changes.add(new PropertyChange<T>((T) this, "created", _created, descriptor.created, caller));
				_created = descriptor.created;
			}
			if (descriptor.modified != null && !descriptor.modified.equals(_modified)) {
				changes.add(new PropertyChange<T>((T) this, "modified", _modified, descriptor.modified, caller));
				_modified = descriptor.modified;
			}
			String latestVersionHref = getLatestVersionHref(descriptor);
			// Same rule as above: a descriptor without a latestVersion link keeps the stored href.
			if (latestVersionHref != null && !latestVersionHref.equals(_latestVersionHref)) {
				changes.add(new PropertyChange<T>((T) this, "latestVersion", _latestVersionHref, latestVersionHref, caller));
				_latestVersionHref = latestVersionHref;
			}
			// A full descriptor fills a shell; a shell descriptor never empties a full entity.
			if (_isShell && !descriptor.isShell) {
				changes.add(new PropertyChange<T>((T) this, "isShell", true, false, caller));
				_isShell = false;
			}
			// The persisted flag is cleared only when a value really changed, so a repeated update
			// causes no write.
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// Dispatched after unlocking, so listeners can read the entity; this requires
		// postConstruct to have created the signal.
		if (!silent && !changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
		return changes;
	}

	/**
	 * True when the descriptor describes this very version, so it can be applied in place.
	 */
	public boolean isSame(EntityDescriptor descriptor) {
		// Matches when the type and the descriptor's selfHref give exactly this id.
		return getId() != null && getId().equals(generateId(getType(), descriptor));
	}

	/**
	 * True when the descriptor needs no new version: it is this version, or the same entity at
	 * the same version number.
	 */
	public boolean isSimilar(EntityDescriptor descriptor) {
		if (isSame(descriptor)) {
			return true;
		}
		String entityId = getEntityId();
		String version = getVersion();
		// Example: a descriptor with another selfHref but the same entityId and version "3" is
		// similar, while a null version here is never similar.
		return entityId != null && entityId.equals(descriptor.entityId)
				&& version != null && version.equals(descriptor.version);
	}

	/**
	 * Parses a delivery-service answer for this entity type.
	 */
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return null;
	}

	/**
	 * Starts a refresh from the delivery service, or answers the one already running.
	 */
	public EntityRefreshOperation refresh() {
		// The lock makes the check and the creation one step, so two callers at once receive the
		// same refresh operation.
		synchronized (_refreshLock) {
			Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof EntityRefreshOperation) {
				return (EntityRefreshOperation) op;
			}
			EntityRefreshOperation result = createRefreshOperation();
			try {
				result.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return result;
		}
	}

	protected EntityRefreshOperation createRefreshOperation() {
		return _operationFactory.createEntityRefreshOperation(this);
	}

	/***************************
	 *  OperationOwner
	 ***************************/

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}

	public Map<String, Operation<?>> getCurrentOperations() {
		return _operationOwnerDelegate.getCurrentOperations();
	}

	/***************************
	 *  Object
	 ***************************/

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Entity)) return false;
		// Equality rests on the id alone, so two versions of one entity differ, while two objects
		// for the same row are equal; an entity without an id equals only itself.
		String id = getId();
		return id != null && id.equals(((Entity<?>) o).getId());
	}

	@Override
	public int hashCode() {
		String id = getId();
		// An entity without an id hashes to 0, consistent with equals.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return getId();
	}
}
