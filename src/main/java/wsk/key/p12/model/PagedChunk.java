/*
 * Models one page of a collection's elements, stored as an ORMLite row and filled from the
 * delivery service over HTTP. init seeds a page from a descriptor or a ready list. loadMore
 * fetches the prev or next link, and consumeDescriptor turns the returned descriptors into
 * CollectionElements, fixes their indexes, batch-persists them, updates the links, asks the owning
 * chunk list to merge overlaps, persists the page and signals listeners. Elements load lazily from
 * the database on first access under _elementsLock, while the links and persistence flags sit
 * behind a read/write lock. loadMore only proceeds for a key that the operation delegate accepts.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.LayoutCardTemplate;
import wsk.key.p12.model.vo.ArticleDescriptor;
import wsk.key.p12.model.vo.BannerDescriptor;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.ContentDescriptor;
import wsk.key.p12.model.vo.ElementsDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationOwnerDelegate;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.persistence.Persistent;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ExceptionUtils;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * The row holds the id, both link hrefs, both sizes and the owning collection's foreign key;
 * elements live in their own table and point back through collectionId and chunkId.
 */
@DatabaseTable
public class PagedChunk implements Iterable<CollectionElement>, Persistent, ISignalingPagedChunk {

    /**
     * Static collaborators are set by the static injection class and shared across all pages;
     * getDao, loadMore and loadAt fail if they are still null.
     */
    @Inject
    static ExceptionUtils _exceptionUtils;
    @Inject
    static HttpUtils _httpUtils;
    @Inject
    static SettingsService _settingsService;
    @Inject
    static EntityDeliveryServiceParser _entityParser;
    @Inject
    static SignalFactory _signalFactory;
    @Inject
    static PersistenceManager _persistenceManager;
    
    /**
     * Injected per instance; consumeDescriptor uses _entityFactory and _databaseUtils, so members
     * must be injected before init(ElementsDescriptor) or loadMore runs.
     */
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DatabaseUtils _databaseUtils;
    
    /**
     * Assigned by the database on first create; consumeDescriptor passes the current value as each
     * new element's chunk id, and getElements queries elements by it.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected int _id;
    
    /**
     * A null href means no page in that direction; isComplete reports true once both links are
     * null.
     */
    @DatabaseField(columnName="prevPage")
    private String _prevPage;
    
    @DatabaseField(columnName="nextPage")
    private String _nextPage;
    
    /**
     * Holds Integer.MAX_VALUE when the descriptor gave no item total.
     */
    @DatabaseField(columnName="totalSize")
    private int _totalSize;
    
    /**
     * Counts every descriptor given to init, including ones consumeDescriptor skipped.
     */
    @DatabaseField(columnName="pageSize")
    private int _pageSize;

    /**
     * Created lazily by getDao and shared by all pages.
     */
    static Dao<PagedChunk, String> _dao = null;
    /**
     * Serializes this table's create, update and delete calls across all pages.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    public static Dao<PagedChunk, String> getDao() throws SQLException {
        if ( _dao == null ) {
            _dao = _persistenceManager.createDao(PagedChunk.class);
        }
        return _dao;
    }
    
    /**
     * Used by getElements as a query filter and by postConstruct to recover _chunks on pages
     * loaded from the database.
     */
    @DatabaseField(columnName="collectionId", foreign=true)
    private Collection _collection;

    /**
     * Guards the id, both links and the persistence transitions; persist takes the read side,
     * unpersist and operation registration the write side.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    
    /**
     * lock for all the elements' operation
     * including _elements, _viewableElements, _hasLoaded*
     */
    protected final Object _elementsLock = new Object();

    private boolean _hasPostConstructed = false;
    /**
     * true means the row matches memory; link setters and init clear it, and persist sets it
     * again.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Once true, persist never writes; the two-argument constructor sets it for pages created as
     * not persisted.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    /**
     * Cached once true and never reset.
     */
    private boolean _isComplete = false;

    /**
     * Kept in ascending index order; consumeDescriptor inserts at positions that preserve this.
     */
    private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();

    /**
     * false on pages loaded by ORMLite so the first getElements queries the database; true on
     * pages built in memory, which have no element rows to read.
     */
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);
    
    /**
     * Built in a field initializer from the static _signalFactory, so static injection must
     * already have happened.
     */
    private final SignalFactory.SignalImpl<List<CollectionElement>> _pageAddedSignal = _signalFactory.createSignal();

    /**
     * Subset of _elements whose isViewable is true, rebuilt by updateViewableElementsList.
     */
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();

    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);
    
    /**
     * Set by the two-argument constructor or by postConstruct; consumeDescriptor calls
     * mergeChunkIfOverlapped on it.
     */
    private IChunkList _chunks;
    
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Used when ORMLite builds a page from a row; marking it persisted stops a rewrite until a
     * setter or init changes something.
     */
    public PagedChunk() {
        // just for ormlite to connect
        _persisted.set(true);
    }
    
    public PagedChunk(CollectionChunks chunks, boolean persisted)
    {
        _haveLoadedCurrentStateChangingOperation.set(true);
        
        _chunks = chunks;
        _collection = chunks.getCollection();
        _unpersisted.set(!persisted);
        // Prevents getElements from querying rows for a page that has none yet.
        _hasLoadedElements.set(true);
    }
    
    /**
     * initialize paged list with elementsDesc
     * @param elementsDesc
     */
    public void init(ElementsDescriptor elementsDesc) {
        // Runs first with INIT so both links are taken from the descriptor, and only if it keeps
        // at least one element.
        consumeDescriptor(elementsDesc, LoadMoreOption.INIT);
        // For example, a descriptor with no total gives _totalSize Integer.MAX_VALUE.
        if ( elementsDesc.totalNumberOfItems != null )
            _totalSize = elementsDesc.totalNumberOfItems;
        else
            _totalSize = Integer.MAX_VALUE;
        // For example, 20 descriptors of which 3 lack a cardTemplate link give _pageSize 20 but
        // add only 17 elements.
        _pageSize = elementsDesc.elements.size();
        // persist inside consumeDescriptor already set the flag to true before the sizes were
        // assigned, so clearing it here makes the next persist write them.
        _persisted.set(false);
    }
    
    /**
     * Replaces the elements directly, with no database query, no persistence and no signal; both
     * sizes become the list length.
     */
    public void init(List<CollectionElement> elements) {        
        synchronized (_elementsLock) {
            _hasLoadedElements.set(true);
            _elements.clear();
            _elements.addAll(elements);
        }
        _totalSize = _elements.size();
        _pageSize = _totalSize;
        _persisted.set(false);
    }

    @Override
    public int getId() {
        // Each accessor takes the read lock so it does not observe a value mid-update by a setter
        // holding the write lock.
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }
    
    @Override
    public String getPrevPage() {
        _readLock.lock();
        try {
            return _prevPage;
        } finally {
            _readLock.unlock();
        }
    }

    public void setPrevPage(String prevPage) {
        _writeLock.lock();
        try {
            _prevPage = prevPage;

            // Marks the page dirty so the next persist writes the new link.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }
    
    public String getNextPage() {
        _readLock.lock();
        try {
            return _nextPage;
        } finally {
            _readLock.unlock();
        }
    }

    public void setNextPage(String nextPage) {
        _writeLock.lock();
        try {
            _nextPage = nextPage;

            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // Pages loaded from the database arrive without _chunks, so it is looked up from the
        // owning collection.
        if ( (_chunks == null) && (_collection != null))
        {
            _chunks = _collection.getChunks();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // Several readers can hold the read lock at once; getAndSet lets only one caller win
            // the write. The flag becomes true even when unpersisted, so later calls skip until a
            // setter clears it.
            if(!_persisted.getAndSet(true)	// if we weren't persisted...
                && !_unpersisted.get()){	// ...and we aren't unpersisted

                synchronized(DATABASE_LOCK){
                    getDao().createOrUpdate(this);
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            // Only the first call deletes; the page is then marked persisted, so persist also
            // stays idle.
            if(!_unpersisted.getAndSet(true)) {
                synchronized(DATABASE_LOCK){
                    getDao().delete(this);
                }
                
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /*
     * get CollectionElements managed by this page
     * call DB
     */
    @Override
    public LinkedList<CollectionElement> getElements() {
        synchronized (_elementsLock) {
            // Loads at most once. On SQLException the flag stays true and the list keeps its
            // current contents, so the query is not retried.
            if(!_hasLoadedElements.getAndSet(true)) {
                synchronized(CollectionElement.DATABASE_LOCK){
                    try {
                        // Rows are filtered by this collection and this page's id, sorted
                        // ascending by index.
                        List<CollectionElement> elements = 
                                CollectionElement.getDao().queryBuilder().
                                orderBy("index", true).
                                where().eq("collectionId", _collection).and().eq("chunkId", _id).query();
                        _elements.clear();
                        _elements.addAll(elements);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: " + _collection);
                    }
                }
            }
        }
        // Returns the live list, not a copy; getElementsClone gives a snapshot taken under
        // _elementsLock.
        return _elements;
    }

    @Override
    public List<CollectionElement> getElementsClone() {
        synchronized(_elementsLock) {
            // Re-entering the same monitor is allowed, so getElements' own synchronization here
            // does not block.
            LinkedList<CollectionElement> elements = getElements();
            return new ArrayList<CollectionElement>(elements);
        }
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        synchronized (_elementsLock) {
            // Built once on first request; afterwards consumeDescriptor refreshes it through
            // updateViewableElementsList.
            if(!_hasLoadedViewableElements.getAndSet(true)) {
                updateViewableElementsList();
            }
        }
        return _viewableElements;
    }
    
    void updateViewableElementsList() {
        synchronized (_elementsLock) {
            _viewableElements.clear();
            // May trigger the lazy database load of the elements first.
            for(CollectionElement ce : getElements()) {
                if(ce.isViewable())
                    _viewableElements.add(ce);
            }
        }
    }

    @Override
    public int currentSize() {
        return getElements().size();
    }

    @Override
    public int currentViewableSize() {
        return getViewableElements().size();
    }

    @Override
    public int totalSize() {
        return _totalSize;
    }

    @Override
    public int pageSize() {
        return _pageSize;
    }

    @Override
    public boolean isEmpty() {
        return getElements().isEmpty();
    }

    @Override
    public CollectionElement getViewableElement(int index) {
        // Indexes the viewable subset and throws IndexOutOfBoundsException outside its range.
        return getViewableElements().get(index);
    }

    @Override
    public Signal<List<CollectionElement>> getPageAddedSignal() {
        return _pageAddedSignal;
    }

    @Override
    public Iterator<CollectionElement> iterator() {
        return getElements().iterator();
    }

    @Override
    public boolean isComplete() {
        if (!_isComplete)
        {
            // Stays true once set, even if a link is set afterwards.
            _isComplete = (getPrevPage() == null) && (getNextPage() == null);
        }
        return _isComplete;
    }

    @Override
    public void loadMore(final ModificationKey key, final LoadMoreOption option) throws DistributionException {
        // The key is checked before any network access.
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        String loadMore = null;

        // logic to decide if load more makes sense then do so
        if ( option == LoadMoreOption.NEXT)
            loadMore = getNextPage();
        else
            loadMore = getPrevPage();

        // With no link in that direction, the call does nothing and returns normally.
        if (loadMore != null )
        {
            Request request = null;
            try {
                request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(loadMore)).build();
                Response response = _httpUtils.getHttpClient().newCall(request).execute();
                // A non-success response raises BAD_RESPONSE with the request URL and status code;
                // a successful body is parsed and merged.
                if (response.isSuccessful()) {
                    ElementsDescriptor elementsDesc = _entityParser.parseElements(response.body().byteStream());
                    consumeDescriptor(elementsDesc, option);
                }
                else
                {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "There was a problem requesting a page from a paged collection", null, request.url(), response.code());
                }
            } catch (IOException e) {
                // I/O failures are converted by ExceptionUtils rather than wrapped here.
                throw _exceptionUtils.convertIOException(e);
            } catch (EntityDeliveryServiceParserException e) {
                // Parse failures have no meaningful status, so -1 is passed as the code.
                throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
            }
        }
    }
    
    /**
     * Fetches and parses one page by path without changing any chunk; a 404 maps to NOT_FOUND and
     * other failures to BAD_RESPONSE.
     */
    public static ElementsDescriptor loadAt(String elementPath) throws Throwable {
        Request request = null;
        URL url = null;
        try {
            request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(elementPath)).build();
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                return _entityParser.parseElements(response.body().byteStream());
            }
            else
            {
                ViewerExceptionCode code = ViewerExceptionCode.BAD_RESPONSE;
                if (response.code() == 404)
                {
                    code = ViewerExceptionCode.NOT_FOUND;
                }
                DistributionException de = new DistributionException(code, "Http request failed", new IOException(),
                        request != null ? request.url() : url, response.code());
                throw de;
            }
        } catch (IOException e) {
            throw _exceptionUtils.convertIOException(e);
        } catch (EntityDeliveryServiceParserException e) {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
        }
    }

    /**
     * Turns parsed descriptors into elements of this page, then updates the links, merges,
     * persists and signals only if at least one element was kept.
     */
    private void consumeDescriptor(ElementsDescriptor elementsDesc, LoadMoreOption option)
    {
        LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
        List<ContentElement> contentElementsAdded = new ArrayList<ContentElement>();
        Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<ContentElement, ContentDescriptor>();

        for(ContentDescriptor descriptor : elementsDesc.elements) {
            ContentElement elementToAdd = null;
            // Descriptors of any other type yield null and are dropped.
            if (descriptor instanceof ArticleDescriptor)
                elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);
            else if (descriptor instanceof CollectionDescriptor)
                elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) descriptor);
            else if (descriptor instanceof BannerDescriptor)
                elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor) descriptor);

            // An element is kept only if its descriptor links a card template.
            if(elementToAdd != null && descriptor.links.get("cardTemplate") != null) {
                contentElementsAdded.add(elementToAdd);
                elementsAddedMap.put(elementToAdd, descriptor);
            }
        }

        if(!contentElementsAdded.isEmpty()) {
            
            int startIndex = 0;
            synchronized (_elementsLock) {
                // For PREV, existing indexes shift up by the number of new elements: old 0 to 4
                // with 3 new become 3 to 7, and the new ones take 0 to 2.
                if(LoadMoreOption.PREV == option) {
                    // need to update all the index of the collectionElements managed by this page.
                    int offset = contentElementsAdded.size();
                    for (CollectionElement element : getElements()) {
                        int index = element.getIndex();
                        element.setIndex(index + offset);
                    }
                
                    // The shifted indexes are written back in one batch before the new rows exist.
                    _databaseUtils.persistCollectionElementsInBatch(getElements());
                } else {
                    // For NEXT and INIT, new elements append after the current ones: with 5
                    // present, they get indexes 5, 6 and so on.
                    startIndex = getElements().size();
                }
            }
            
            // card templates of the layout, by name
            Map<String, CardTemplate> cardMap = new HashMap<String, CardTemplate>();
            // Card templates are keyed by name; a duplicate name keeps the last one seen.
            for(LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
                CardTemplate template = layoutTemplate.getCardTemplate();
                cardMap.put(template.getName(), template);
            }
            
            for(ContentElement element : contentElementsAdded)
            {
                ContentDescriptor descriptor = elementsAddedMap.get(element);
                LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
                // Matched by the link's entityName; an unknown name passes a null card template
                // on.
                CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));
                
                CollectionElement collectionElement = 
                        _entityFactory.createCollectionElement(_collection, element, _id, startIndex, descriptor.sortValue, cardTemplate);
                synchronized (_elementsLock) {
                    // Inserting at startIndex keeps _elements in index order, and for PREV places
                    // the new elements before the old ones.
                    getElements().add(startIndex, collectionElement);
                }
                startIndex++;
                collectionElementsAdded.add(collectionElement);
            }

            // Content elements are written before the collection elements that refer to them.
            _databaseUtils.persistContentElementsInBatch(contentElementsAdded);
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);
            

            // NEXT updates only the next link, PREV only the prev link, and INIT both; a missing
            // link in the response sets null.
            if(LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option) {
                LinkDescriptor next = elementsDesc.links.get("next");
                setNextPage(next != null ? next.href : null);
            }

            if(LoadMoreOption.PREV == option || LoadMoreOption.INIT == option) {
                final LinkDescriptor prev = elementsDesc.links.get("prev");
                setPrevPage(prev != null ? prev.href : null);
            }

            // The merge runs after both links are updated, so it sees the page's new boundaries.
            _chunks.mergeChunkIfOverlapped(this, option);

            try {
                // A failed persist is only logged; the elements already added stay in memory.
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "persist chunk failed");
            }
            
            if ( collectionElementsAdded.size() > 0 )
            {
                // The viewable list is refreshed before dispatch so listeners see it current.
                updateViewableElementsList();
                _pageAddedSignal.dispatch(collectionElementsAdded);
            }
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        // Registration and completion share the write lock so they do not interleave with persist
        // or unpersist.
        _writeLock.lock();
        try {
            _operationOwnerDelegate.registerOperation(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.operationComplete(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }    
}
