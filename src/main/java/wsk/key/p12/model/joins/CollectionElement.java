/*
 * Stores one membership of a content element in a collection as an ORMLite row, keyed by the
 * owning collection, the chunk and the index within the chunk, along with a scroll position, a
 * sort value and a card template. Rows read from the database hold only foreign ids, so the
 * getters load the full collection, card template, content element or unversioned reference on
 * first use. A read-write lock guards the fields, and setters mark the row dirty. persist writes
 * only dirty rows, and unpersist deletes at most once. postConstruct creates the change signal and
 * must run before the signal is used.
 */
package wsk.key.p12.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import wsk.key.p12.collectionview.controller.NavigationController;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Banner;
import wsk.key.p12.model.Card;
import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.ScrollPosition;
import wsk.key.p12.model.enums.EntityType;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationOwner;
import wsk.key.p12.operation.OperationOwnerDelegate;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.persistence.Persistent;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent{

    /**
     * Created once by getDao and shared by all instances; the static _persistenceManager must be
     * injected before the first call.
     */
    static Dao<CollectionElement, Integer> _dao = null;
    /**
     * Every DAO write and delete on this table is done while holding this monitor.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Returns the DAO responsible for persisting this class.
     */
    public static Dao<CollectionElement, Integer> getDao() throws SQLException{
        if(_dao == null){
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }
        return _dao;
    }

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * collectionId, chunkId and index form the unique combination, so one collection cannot hold
     * two elements at the same chunk and index; contentQueryIndex also covers contentElementId for
     * lookups.
     */
    @DatabaseField(columnName = "collectionId", foreign = true, indexName="contentQueryIndex", uniqueCombo = true)
    private Collection _collection; // the collection that owns this membership

    @DatabaseField(columnName = "contentElementId", indexName="contentQueryIndex")
    private String _contentElementIdentifier;

    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType; // the entity type of the content element

    @DatabaseField(columnName = "chunkId", indexName="contentQueryIndex", uniqueCombo = true)
    private int _chunkId; // the chunk that this content Element was create with

    @DatabaseField(columnName = "index", indexName="contentQueryIndex", uniqueCombo = true)
    private int _index; // the index within the chunk

    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate; // the card template associated with this element

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue          = null;

    /**
     * Filled only for types that isVersioned reports as unversioned, either by postConstruct or
     * lazily by getUnversionedReference.
     */
    private UnversionedReference<ContentElement> _unversionedContentElement = null;
    /**
     * Cached versioned element, set by the public constructor or loaded on the first
     * getContentElement call.
     */
    private ContentElement<?> _versionedContentElement = null;
    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /** Non-exclusive read lock */
    protected final Lock _readLock = _lock.readLock();

    /** exclusive write lock */
    protected final Lock _writeLock = _lock.writeLock();

    private Card _card = null;
    private final OperationOwnerDelegate _operationOwnerDelegate;

    /**
     * This flag and the next are true once their foreign object is complete; they also serve as
     * monitors, so only one thread reloads that object.
     */
    private final AtomicBoolean _hasLoadedCardTemplate      = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection        = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard             = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    /**
     * False means the row has changes not yet written; _unpersisted true means persist must never
     * write this row, either because it was deleted or because it was built as not persisted.
     */
    private final AtomicBoolean _persisted                  = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted                = new AtomicBoolean(false);

    private boolean _isReady;
    /**
     * Kept only for sideloaded elements, which getContentElement returns directly without a query.
     */
    private ContentElement<?> _sideloadedContentElement;

    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject EntityFactory _entityFactory;

    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    // Database constructor
    CollectionElement(){
        _sortValue          = null;
        _unversionedContentElement = null;
        _versionedContentElement = null;
        _hasPostConstructed = false;

        _card = null;
        _operationOwnerDelegate = new OperationOwnerDelegate(null);

        _isReady                    = false;
        _sideloadedContentElement   = null;

        // A row just read matches the database, so persist skips it until a setter clears the
        // flag.
        _persisted.set(true);
    }

    /**
     * Builds a membership from complete objects, so both load flags start true. Passing persisted
     * as false makes _unpersisted true, and then persist and unpersist never touch the database
     * for this instance.
     */
    public CollectionElement(Collection collection,
                             ContentElement<?> contentElement,
                             int chunkId,
                             int index,
                             String sortValue,
                             CardTemplate cardTemplate,
                             boolean persisted) {

        _operationOwnerDelegate = new OperationOwnerDelegate(null);

        _collection         = collection;
        _versionedContentElement      = contentElement;
        // The row stores the identifier and the type; getContentElement uses them to query the
        // element again after a reload.
        _contentElementIdentifier      = getIdentifier(contentElement);
        _contentElementType     = EntityType.parse(contentElement);
        _chunkId            = chunkId;
        _index              = index;
        _sortValue          = sortValue;
        _cardTemplate       = cardTemplate;


        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        _unpersisted.set(!persisted);

        // A sideloaded element is later returned by getContentElement without consulting the
        // database.
        if(contentElement.isSideloaded()) {
            _sideloadedContentElement = contentElement;
        }

    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Articles and banners are identified by getId and collections by getEntityId; any other type
     * gets null, which then becomes the stored identifier.
     */
    private String getIdentifier(ContentElement element){
        return (element instanceof  Article)? element.getId() :
               (element instanceof  Banner)?  element.getId() :
               (element instanceof  Collection)? element.getEntityId() :
                null;
    }
    /**
     * @return the _collection
     */
    public Collection getCollection() {
        // Synchronizing on the flag makes a second caller wait until the first reload ends.
        // getAndSet lets the query run at most once; after a failure the flag is already true, so
        // the id-only object from the row is returned from then on. On the first call the stub is
        // replaced by the row queryForId finds for its id, and every later call goes straight to
        // the read.
        synchronized(_hasLoadedCollection){
            if(!_hasLoadedCollection.getAndSet(true) && _collection != null){
                synchronized(Collection.DATABASE_LOCK){
                    try {
                        _collection = Collection.getDao().queryForId(_collection.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _collection;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the content element
     */
    public ContentElement<?> getContentElement() {

        // Checked before the lock, since a sideloaded element needs no query.
        if(_sideloadedContentElement != null){
            return _sideloadedContentElement;
        }

        _readLock.lock();
        try{
            // Versioned elements are cached here after one query by identifier and type name;
            // unversioned ones are read through the shared reference's getCurrent on every call.
            if(isVersioned()){
                if(_versionedContentElement == null){
                    _versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
                }
                return _versionedContentElement;
            }
            else{
                return getUnversionedReference().getCurrent();
            }

        } catch (SQLException e) {
            // A failed query is logged and null is returned; the next call queries again because
            // the cache is still null.
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
            return null;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Only FILTERED_COLLECTION and VIEW count as unversioned, and VIEW also logs a warning; every
     * other type is versioned.
     */
    public boolean isVersioned(){
        _readLock.lock();
        try{
            switch(_contentElementType){
                case FILTERED_COLLECTION:
                    return false;
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                    return false;
                default:
                    return true;
            }
        } finally {
            _readLock.unlock();
        }
    }



    /**
     * @param chunkId the chunk to set
     */
    public void setChunkId(int chunkId) {
        _writeLock.lock();
        try {
            _chunkId = chunkId;
            // Marks the row dirty so the next persist writes the new chunk.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * @return the chunk this was created with
     */

    public int getChunkId() {
        _readLock.lock();
        try{
            return _chunkId;
        } finally{
            _readLock.unlock();
        }

    }

    /**
     * @return the _index
     */
    public int getIndex() {
        _readLock.lock();
        try{
            return _index;
        } finally{
            _readLock.unlock();
        }

    }

    /**
     * @param index the index to set
     */
    public void setIndex(int index) {
        _writeLock.lock();
        try{
            _index = index;
            // Marks the row dirty in the same way as setChunkId.
            _persisted.set(false);
        } finally{
            _writeLock.unlock();
        }
    }

    /**
     * @return boolean indicating if this can be viewed on the current device
     */
    public boolean isViewable(){
        // If getContentElement returns null, instanceof is false and the element counts as
        // viewable.
        return !(getContentElement() instanceof Banner);
    }

    /**
     * @return the _id
     */
    public int getId() {
        _readLock.lock();
        try{
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the _sortValue
     */
    public String getSortValue() {
        _readLock.lock();
        try{
            return _sortValue;
        } finally{
            _readLock.unlock();
        }
    }

    /**
     * @return the _cardTemplate
     */
    public CardTemplate getCardTemplate() {
        // Follows the same load-once pattern as getCollection, but queries under CardTemplate's
        // own monitor.
        synchronized(_hasLoadedCardTemplate){
            if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null){
                synchronized(CardTemplate.DATABASE_LOCK){
                    try {
                        _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try{
            return _cardTemplate;
        }finally{
            _readLock.unlock();
        }
    }

    /**
     * @return the _isReady
     */
    public boolean isReady() {
        // Read without the lock; only setReady writes this value.
        return _isReady;
    }

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal(){
        // Null until postConstruct has created the signal.
        return _changedSignal;
    }

    public UnversionedReference<ContentElement> getUnversionedReference(){
        // Loaded by the content element identifier. If the query throws, the field stays null and
        // the next call tries again; a missing row also leaves it null.
        if(_unversionedContentElement == null) {
            try {
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    _unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
            }
        }
        return _unversionedContentElement;
    }

    public void backgroundPersist(){
        // persist runs on the executor thread; a SQLException is only logged at debug level and
        // never reaches the caller.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    /**
     * If both positions are null, nothing changes. If exactly one is null, the position is
     * replaced and the row marked dirty, but a signal is sent only when forced. If both are set
     * and unequal, the position is replaced and marked dirty, and a signal is sent when
     * equalsIntervalIndexWindow reports a difference or when forced. Equal positions change
     * nothing.
     */
    public void setScrollPosition(ScrollPosition position, NavigationController.ScrollDescriptor scrollDescriptor, boolean forceSignalDispatch){
        boolean requiresDispatch = forceSignalDispatch;
        _writeLock.lock();
        // Read after taking the write lock, so the old value in the change is the one that was
        // replaced.
        ScrollPosition oldPosition = _scrollPosition;
        try{
            if(_scrollPosition != null || position != null) {
                if (_scrollPosition != null && position != null) {
                    if (!_scrollPosition.equals(position)) {
                        requiresDispatch |= !_scrollPosition.equalsIntervalIndexWindow(position);
                        _scrollPosition = position;
                        _persisted.set(false);
                    }
                }
                else {
                    _scrollPosition = position;
                    _persisted.set(false);
                }
            }
        }
        finally{
            _writeLock.unlock();
        }
        // Dispatched after unlocking, so handlers run without the write lock held.
        if(requiresDispatch) {
            _changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition", oldPosition, position, scrollDescriptor));
        }
    }

    /**
     * @return the _scrollPosition
     */
    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try{
            return _scrollPosition;
        }
        finally{
            _readLock.unlock();
        }
    }

    /**
     * Sets the ready state and dispatches a change when it differs.
     */
    public void setReady(boolean isReady) {
        List<PropertyChange<CollectionElement>> changeList = null;
        // Only a real change is dispatched; calling setReady(true) twice sends one change, from
        // false to true.
        if(isReady != _isReady) {
            changeList = PropertyChange.createList(this, "isReady", _isReady, isReady);
            _isReady = isReady;
        }
        if(changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean canUpdate(){
        // Versioned elements can never update; unversioned ones defer to their reference.
        return isVersioned() ? false : getUnversionedReference().canUpdate();
    }


    @Override
    public void postConstruct() {
        // Set first, so shouldPostConstruct reports false from here on.
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();

        // Only instances built with a complete unversioned element reach the factory; rows read
        // from the database leave _versionedContentElement null and load the reference lazily
        // instead.
        if(_versionedContentElement != null && !isVersioned()){
            _unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
        }
    }

    public void persist () throws SQLException {

        // A read lock is enough here because the flags are atomic; setters take the write lock, so
        // they cannot change fields during the write.
        _readLock.lock();
        try{

            // getAndSet lets only the first call after a change reach the database. The flag is
            // set before the write, so if createOrUpdate throws, later calls do nothing until a
            // setter clears it again. An instance marked unpersisted also gets the flag set and is
            // never written.
            if (!_persisted.getAndSet(true)) {
                if(!_unpersisted.get()) {
                    synchronized (DATABASE_LOCK) {
                        getDao().createOrUpdate(this);
                    }
                }
            }
        }
        finally{
            _readLock.unlock();
        }
    }

    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            // The flag is set before the delete, so a failed delete is not retried, and persist
            // stays blocked either way; after a successful delete, _persisted is set true as well.
            if (!_unpersisted.getAndSet(true)) {
                synchronized (DATABASE_LOCK) {
                    getDao().delete(this);
                }
                _persisted.set(true);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        // Registration and completion both take the write lock, so they cannot interleave with
        // each other or with field updates.
        _writeLock.lock();
        try{
            _operationOwnerDelegate.registerOperation(operation);
        }
        finally{
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try{
            _operationOwnerDelegate.operationComplete(operation);
        }
        finally{
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    public boolean isTopLevelCollection(){
        // True only for an element that has no owning collection and is not sideloaded.
        return _collection == null && _sideloadedContentElement == null;
    }

}
