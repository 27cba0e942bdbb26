/*
 * Models a persisted collection of content elements and the card grid shown for it. An instance
 * comes either from the ORMLite table through the no-argument constructor or from a parsed
 * CollectionDescriptor. After injection, postConstruct registers it in the DAO's object cache,
 * builds its chunk list, resolves its Layout and builds a CardMatrix from the leading paged chunk.
 * The matrix is filled through LayoutAlgorithm when pages are appended or chunks merge, and it is
 * rebuilt when the layout's cellsPerRow changes or the layout is invalidated or replaced.
 * updateWith merges a newer descriptor under the write lock and dispatches its changes once after
 * unlocking, refresh and the load methods reuse an already running operation of the same kind, and
 * filtered views are cached per visibility hash.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dagger.ObjectGraph;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.browseview.LayoutAlgorithm;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.controller.LoadAtTarget;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.LayoutCardTemplate;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.ElementsDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.LayoutDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.collection.CollectionLoadElementsOperation;
import wsk.key.p12.operation.collection.CollectionLoadMoreElementsOperation;
import wsk.key.p12.operation.refresh.CollectionRefreshOperation;
import wsk.key.p12.operation.refresh.EntityRefreshOperation;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.ModificationKey;

/**
 * Persisted fields are read under the inherited _readLock and written under _writeLock, while
 * matrix filling synchronizes on the CardMatrix itself and filtered-view creation on its map.
 */
@DatabaseTable
public class Collection extends ContentElement<Collection>
{
    /**
     * Filled by static injection and needed before the first getDao call.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Shared by every instance and created on the first getDao call.
     */
    static Dao<Collection, String> _dao = null;
    /**
     * Handed to the base class through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    ObjectGraph _applicationGraph;
    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    FileUtils _fileUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    SignalFactory _signalFactory;

    public enum OpenTo
    {
        CONTENT_VIEW("contentView"), BROWSE_PAGE("browsePage");

        public final String parseValue;

        OpenTo(String parseValue)
        {
            this.parseValue = parseValue;
        }

        /**
         * Matches the exact string; a null or unknown value logs a warning and yields BROWSE_PAGE,
         * so this never returns null. For example, "contentView" gives CONTENT_VIEW and
         * "ContentView" gives BROWSE_PAGE.
         */
        public static OpenTo parse(String parseValue)
        {
            for (OpenTo openTo : OpenTo.values())
            {
                if (openTo.parseValue.equals(parseValue))
                    return openTo;
            }
            DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);
            return BROWSE_PAGE;
        }
    }

    /**
     * Keeps the second segment between "::::" separators and prefixes "Collection::::", so
     * "X::::abc::::y" becomes "Collection::::abc"; an id without a separator throws
     * ArrayIndexOutOfBoundsException, and null returns null.
     */
    public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId)
    {
        return filteredCollectionId == null ? null : "Collection::::" + filteredCollectionId.split("::::")[1];
    }

    public static Dao<Collection, String> getDao() throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(Collection.class, "Collection");
        return _dao;
    }

    public static enum ReadingPosition
    {
        RESET("reset"), RETAIN("retain");

        public final String parseValue;

        ReadingPosition(String parseValue)
        {
            this.parseValue = parseValue;
        }

        /**
         * Same matching as OpenTo.parse, but unknown or null values fall back to RETAIN and are
         * logged only at debug level.
         */
        public static ReadingPosition parse(String parseValue)
        {
            for (ReadingPosition readingPos : ReadingPosition.values())
            {
                if (readingPos.parseValue.equals(parseValue))
                    return readingPos;
            }
            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);
            return RETAIN;
        }
    }

    /**
     * Not persisted: built in postConstruct or lazily by getChunks, and replaced wholesale by
     * loadAtSync and setSideloadedCollectionElements.
     */
    private CollectionChunks _chunks;

    /**
     * As a foreign field, an ORM load fills in only the layout's id; getLayout replaces it with
     * the full row on first use.
     */
    @DatabaseField(columnName = "layoutId", foreign = true)
    private Layout _layout;

    /**
     * Null means unknown and reads as false in getAllowDownload; updateWith never sets it back to
     * null.
     */
    @DatabaseField(columnName = "allowDownload")
    private Boolean _allowDownload = null;

    @DatabaseField(columnName = "horizontalNavigation")
    private Boolean _isHorizontalNavigationEnabled;

    /**
     * Serialized whole into the row; nulling it is how the code forces initializeMatrix to build a
     * new one.
     */
    @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE)
    private CardMatrix _matrix = null;
    @DatabaseField(columnName = "readingPosition")
    private ReadingPosition _readingPosition = null;
    @DatabaseField(columnName = "findElementHref")
    private String _findElementHref = null;
    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _backgroundHref = null;
    /**
     * Only incrementViewCount changes this.
     */
    @DatabaseField(columnName = "openCount")
    private int _openCount = 0;
    @DatabaseField(columnName = "restrictedContentMetadataMap", dataType = DataType.SERIALIZABLE)
    protected HashMap<String, String> _restrictedContentMetadataMap = null;
    @DatabaseField(columnName = "openTo")
    private OpenTo _openTo;

    /**
     * Keyed by visibility hash, with "NO_HASH" standing for data without one.
     */
    private Map<String, FilteredCollection> _filteredCollection = new HashMap<String, FilteredCollection>();

    /**
     * False after an ORM load, so getLayout reloads the layout once; the descriptor constructor
     * sets it true because the layout there comes from the descriptor.
     */
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

    /**
     * Created once by postConstruct or initializeMatrix; non-null means the matrix handlers are
     * registered.
     */
    private Signal.Handler<List<CollectionElement>> _pageAddedSignalHandler = null;
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;

    /**
     * Descriptor parts kept by the descriptor constructor until postConstruct turns them into the
     * layout and the first paged chunk.
     */
    private LinkDescriptor _layoutLink = null;
    private ElementsDescriptor _elementsDescriptor = null;
    private LayoutDescriptor _layoutDescriptor = null;

    /**
     * Attached to whichever Layout _layout holds and moved when updateWith swaps it.
     */
    private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler;
    private Signal.Handler<Void> _layoutInvalidateHandler;

    /**
     * Used by the ORM and by the injector's get; the handlers are built here because getLayout
     * attaches them to a lazily loaded layout.
     */
    public Collection()
    {
        super();
        _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>()
        {
            @Override
            public void onDispatch(List<PropertyChange<Layout>> changes)
            {
                for (PropertyChange<Layout> change : changes)
                {
                    // Only a cellsPerRow change rebuilds the matrix, since CardMatrix takes its
                    // column count at construction; other layout changes leave it as is.
                    if ("cellsPerRow".equals(change.getPropertyName()))
                    {
                        _matrix = null;
                        initializeMatrix();
                    }
                }
            }
        };
        _layoutInvalidateHandler = new Signal.Handler<Void>()
        {
            @Override
            public void onDispatch(Void data)
            {
                // An invalidation discards and rebuilds the matrix with no property check.
                _matrix = null;
                initializeMatrix();
            }
        };
    }

    /**
     * Builds the same layout handlers as the no-argument constructor, then copies fields from the
     * descriptor.
     */
    public Collection(CollectionDescriptor desc)
    {
        super(desc);
        _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>()
        {
            @Override
            public void onDispatch(List<PropertyChange<Layout>> changes)
            {
                for (PropertyChange<Layout> change : changes)
                {
                    if ("cellsPerRow".equals(change.getPropertyName()))
                    {
                        _matrix = null;
                        initializeMatrix();
                        //update the matrix to fit the update to the layout
                    }
                }
            }
        };
        _layoutInvalidateHandler = new Signal.Handler<Void>()
        {
            @Override
            public void onDispatch(Void data)
            {
                _matrix = null;
                initializeMatrix();
            }
        };
        _allowDownload = desc.allowDownload;
        _openTo = OpenTo.parse(desc.openTo);
        _readingPosition = ReadingPosition.parse(desc.readingPosition);

        // An absent value enables horizontal navigation; only an explicit false turns it off.
        _isHorizontalNavigationEnabled = (desc.horizontalNavigation == null || desc.horizontalNavigation);

        // Set so getLayout does not reload a layout from the database; postConstruct resolves it
        // from _layoutDescriptor or _layoutLink.
        _hasLoadedLayout.set(true);
        _layoutDescriptor = desc.layout;
        if (desc.elements != null)
            _elementsDescriptor = desc.elements;
        if (desc.links != null)
        {

            Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("findElement"))
                _findElementHref = links.get("findElement").href;
            if (links.containsKey("background"))
                _backgroundHref = new DynamicSizedImageHref(links.get("background"));
            if (links.containsKey("layout"))
                _layoutLink = links.get("layout");

            // The browsePage link fills the latest version href only when the base constructor
            // left it null.
            if (_latestVersionHref == null && desc.links.containsKey("browsePage"))
                _latestVersionHref = desc.links.get("browsePage").href;
        }
        _restrictedContentMetadataMap = desc.restrictedCollectionMap;
    }

    /**
     * Must run after injection, since it uses _entityFactory and _entityParser. The order matters:
     * the chunk list and layout exist before initializeMatrix, which needs both the leading chunk
     * and the layout.
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();

        try
        {
            // Puts this instance in the DAO's object cache under its id; a failure is logged and
            // construction goes on.
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            cache.silentPut(Collection.class, getId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        _chunks = _entityFactory.createCollectionChunks(this);
        // Skipped when the ORM already set the foreign reference; otherwise a non-shell layout
        // descriptor is preferred over the layout link.
        if (_layout == null)
        {
            if (_layoutDescriptor != null && !_layoutDescriptor.isShell)
            {
                _layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
            }
            else if (_layoutLink != null)
            {
                _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
            }
            // getLayout() subscribes only on the ORM path, so a layout resolved here is subscribed here.
            if (_layout != null)
            {
                _layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
            }
        }
        // The first paged chunk comes from the descriptor's elements and must exist before
        // initializeMatrix reads the leading chunk.
        if (_elementsDescriptor != null && _elementsDescriptor.elements != null)
        {
            _chunks.createPagedChunk(_elementsDescriptor);
        }

        // Shell collections get no matrix, and one deserialized from the row is kept rather than
        // rebuilt.
        if (!isShell() && _matrix == null)
        {
            initializeMatrix();
        }

        ISignalingPagedChunk leadingChunk = getLeadingChunk();
        // Keeps the matrix in step with pages appended to the leading chunk and with chunk merges,
        // unless initializeMatrix has already added these handlers.
        if (_matrix != null && leadingChunk != null && _pageAddedSignalHandler == null)
        {
            _pageAddedSignalHandler = new Signal.Handler<List<CollectionElement>>()
            {
                @Override
                public void onDispatch(List<CollectionElement> data)
                {
                    loadCardsIntoMatrix(data);
                }
            };
            leadingChunk.getPageAddedSignal().add(_pageAddedSignalHandler);

            _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>()
            {
                @Override
                public void onDispatch(PropertyChange<IChunkList> change)
                {
                    loadCardsIntoMatrix(change);
                }
            };
            getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        }
    }

    @Override
    public String getType()
    {
        return "Collection";
    }

    /**
     * The base update runs with its signal suppressed, and the write lock is held across it and
     * every field below; each changed field appends one PropertyChange with its old and new
     * values.
     */
    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
    {
        // Any other descriptor type is rejected before the lock is taken.
        if (!(desc instanceof CollectionDescriptor))
            throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
        CollectionDescriptor collectionDescriptor = (CollectionDescriptor) desc;
        _writeLock.lock();
        List<PropertyChange<Collection>> changes = super.updateWith(key, caller, desc, true);
        try
        {
            if (collectionDescriptor.openTo != null)
            {
                OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);
                // parse never returns null, so an unknown non-null openTo still counts: with
                // _openTo at CONTENT_VIEW and "foo" in the descriptor, BROWSE_PAGE is recorded as
                // a change.
                if (newValue != null && !newValue.equals(_openTo))
                {
                    changes.add(new PropertyChange(this, "openTo", _openTo, newValue, caller));
                    _openTo = newValue;
                }
            }
            // A null value in the descriptor leaves the field untouched, as with the other fields
            // below.
            if (collectionDescriptor.allowDownload != null && _allowDownload != collectionDescriptor.allowDownload)
            {
                changes.add(new PropertyChange(this, "allowDownload", _allowDownload, collectionDescriptor.allowDownload, caller));
                _allowDownload = collectionDescriptor.allowDownload;
            }
            if (collectionDescriptor.horizontalNavigation != null)
            {
                boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation;
                if (newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled)
                {
                    changes.add(new PropertyChange(this, "horizontalNavigation", _isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, caller));
                    _isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
                }
            }
            if (collectionDescriptor.readingPosition != null)
            {
                ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);
                // As with openTo, an unknown value becomes RETAIN and may record a change.
                if (newValue != null && !newValue.equals(_readingPosition))
                {
                    changes.add(new PropertyChange(this, "readingPosition", _readingPosition, newValue, caller));
                    _readingPosition = newValue;
                }
            }
            // Compared by Map.equals, so an equal map with a different identity records nothing; a
            // null map cannot clear the stored one.
            if (collectionDescriptor.restrictedCollectionMap != null && !collectionDescriptor.restrictedCollectionMap.equals(_restrictedContentMetadataMap))
            {
                changes.add(new PropertyChange(this, "restrictedContentMetadataMap", _restrictedContentMetadataMap, collectionDescriptor.restrictedCollectionMap, caller));
                _restrictedContentMetadataMap = collectionDescriptor.restrictedCollectionMap;
            }
            if (collectionDescriptor.links != null)
            {
                Map<String, LinkDescriptor> links = collectionDescriptor.links;
                if (links.containsKey("findElement"))
                {
                    String newValue = links.get("findElement").href;
                    if (!newValue.equals(_findElementHref))
                    {
                        changes.add(new PropertyChange(this, "findElementHref", _findElementHref, newValue, caller));
                        _findElementHref = newValue;
                    }
                }
                if (links.containsKey("background"))
                {
                    DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));
                    if (!newValue.equals(_backgroundHref))
                    {
                        changes.add(new PropertyChange(this, "backgroundHref", _backgroundHref, newValue, caller));
                        _backgroundHref = newValue;
                    }
                }
                // The layout link is turned into a descriptor and resolved by the factory; the
                // check is by identity, so only a different Layout object counts as a change.
                if (links.containsKey("layout"))
                {
                    LayoutDescriptor layoutDescriptor = _entityParser.linkToLayoutDescriptor(links.get("layout"));
                    Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
                    if (newLayout != _layout)
                    {
                        // Named after the database column, not the field.
                        changes.add(new PropertyChange(this, "layoutId", _layout, newLayout, caller));
                        // The handlers move to the new layout and the matrix is rebuilt for it below.
                        if (_layout != null && _layout.getChangedSignal() != null)
                        {
                            _layout.getChangedSignal().remove(_layoutChangeHandler);
                            _layout.getInvalidateSignal().remove(_layoutInvalidateHandler);
                        }
                        _layout = newLayout;
                        // Marked loaded so getLayout does not reload the layout and subscribe the
                        // handlers a second time.
                        _hasLoadedLayout.set(true);
                        _layout.getChangedSignal().add(_layoutChangeHandler);
                        _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
                        _matrix = null;
                    }
                }
            }
            // New elements add a paged chunk but record no PropertyChange. They come after the
            // links, since the chunk reads the card templates of the layout set there.
            if (collectionDescriptor.elements != null)
            {
                _chunks.createPagedChunk(collectionDescriptor.elements);
            }
            // Any change marks the row unpersisted; a null matrix, left by a layout swap or an
            // earlier shell state, is rebuilt here while the write lock is still held.
            if (!changes.isEmpty())
            {
                _persisted.set(false);
                if (_matrix == null)
                    initializeMatrix();
            }
        }
        finally
        {
            _writeLock.unlock();
        }
        // The base classes ran silently, so every change is dispatched once, after the unlock.
        if (!changes.isEmpty() && !suppressChangeSignal)
            _changedSignal.dispatch(changes);
        return changes;
    }

    /**
     * Under _refreshLock, a running CollectionRefreshOperation is returned as is; otherwise a new
     * one is created and started on _executor. A DoubleStartException is logged, and the operation
     * is still returned.
     */
    @Override
    public EntityRefreshOperation refresh()
    {
        synchronized (_refreshLock)
        {
            EntityRefreshOperation result;
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof CollectionRefreshOperation)
            {
                result = (CollectionRefreshOperation) op;
            }
            else
            {
                op = _operationFactory.createCollectionRefreshOperation(this);
                try
                {
                    op.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                result = (EntityRefreshOperation) op;
            }
            return result;
        }
    }

    public ISignalingPagedChunk getLeadingChunk()
    {
        return getChunks() != null ? getChunks().getLeadingChunk() : null;
    }

    /**
     * Does nothing unless both a leading chunk and a layout exist, so _matrix may stay null.
     * Otherwise it builds a matrix with the layout's cellsPerRow columns, loads the chunk's
     * current elements, announces a cardMatrix change and registers the page and merge handlers
     * the first time. getLayout may reload the layout from the database here.
     */
    public void initializeMatrix()
    {
        ISignalingPagedChunk leadingChunk = getLeadingChunk();
        if (leadingChunk != null && getLayout() != null)
        {
            _matrix = new CardMatrix(leadingChunk, getLayout().getCellsPerRow());
            LinkedList<CollectionElement> elements = leadingChunk.getElements();
            if (elements != null)
                loadCardsIntoMatrix(elements);
            // The change always reports null as the old value, even when a previous matrix was
            // replaced.
            List<PropertyChange<Collection>> matrixChangeSet = PropertyChange.createList(this, "cardMatrix", null, _matrix);
            _changedSignal.dispatch(matrixChangeSet);
            // Registered only once per Collection; after a rebuild the same handlers feed the new
            // _matrix, since they read the field when they run.
            if (_pageAddedSignalHandler == null)
            {
                _pageAddedSignalHandler = new Signal.Handler<List<CollectionElement>>()
                {
                    @Override
                    public void onDispatch(List<CollectionElement> data)
                    {
                        loadCardsIntoMatrix(data);
                    }
                };
                leadingChunk.getPageAddedSignal().add(_pageAddedSignalHandler);

                _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>()
                {
                    @Override
                    public void onDispatch(PropertyChange<IChunkList> change)
                    {
                        loadCardsIntoMatrix(change);
                    }
                };
                getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
            }
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
    {
        return _entityParser.parseCollection(json);
    }

    /**
     * Returns a running CollectionLoadMoreElementsOperation if there is one, else creates and
     * starts a new one; returns null when the factory returns null.
     */
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk elements,
                                                                ISignalingPagedChunk.LoadMoreOption option)
    {
        CollectionLoadMoreElementsOperation result;
        Operation op = getCurrentStateChangingOperation();
        if (op instanceof CollectionLoadMoreElementsOperation)
        {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "getCurrentStateChangingOperation already is" +
                    " CollectionLoadMoreElementsOperation");
            result = (CollectionLoadMoreElementsOperation) op;
        }
        else
        {
            op = _operationFactory.createCollectionLoadMoreElementsOperation(elements, option);
            if (op != null)
            {
                try
                {
                    op.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            result = (CollectionLoadMoreElementsOperation) op;
        }
        return result;
    }

    /**
     * Runs on a chunk merge. It acts only if the old chunk is the one the matrix tracks and the
     * new chunk is now the leading chunk; then the matrix and the page handler move to the new
     * chunk, and only elements beyond the matrix count are loaded. For example, a count of 20 and
     * a merged chunk of 35 elements loads subList(20, 35), which is 15 elements.
     */
    private void loadCardsIntoMatrix(PropertyChange<IChunkList> change)
    {
        if (_matrix == null)
            throw new IllegalStateException("The CardMatrix does not appear to be initialized! Please ensure " +
                    "initializeMatrix is called before attempting to load new cards.");
        // The nested load below re-enters this same monitor, which Java allows for the thread that
        // already holds it.
        synchronized (_matrix)
        {

            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
            if (oldChunk != _matrix.getPagedChunk() || newChunk != getLeadingChunk())
            {
                return;
            }
            _matrix.setPagedChunk(newChunk);
            oldChunk.getPageAddedSignal().remove(_pageAddedSignalHandler);
            newChunk.getPageAddedSignal().add(_pageAddedSignalHandler);
            List<CollectionElement> newElements = newChunk.getElements();
            if (_matrix.getCount() < newElements.size())
            {
                List<CollectionElement> newElementsAdded = newElements.subList(_matrix.getCount(), newElements.size());
                loadCardsIntoMatrix(newElementsAdded);
            }
        }
    }

    /**
     * Runs for appended pages and initial loads. It skips everything when the matrix count already
     * equals the chunk's current size; otherwise it turns each visible element into a Card, places
     * the cards with LayoutAlgorithm and persists in the background. Throws IllegalStateException
     * if the matrix was never built.
     */
    private void loadCardsIntoMatrix(Iterable<CollectionElement> elements)
    {
        if (_matrix == null)
            throw new IllegalStateException("The CardMatrix does not appear to be initialized! Please ensure " +
                    "initializeMatrix is called before attempting to load new cards.");
        synchronized (_matrix)
        {
            ISignalingPagedChunk pagedChunk = _matrix.getPagedChunk();
            if (pagedChunk == null || _matrix.getCount() != pagedChunk.currentSize())
            {
                List<Card> cards = new ArrayList<Card>();
                for (CollectionElement element : elements)
                {
                    boolean shouldShow = true;
                    ContentElement<?> content = element.getContentElement();
                    Collection parent = element.getCollection();
                    // The layout checked is the one of the element's own collection, and a missing
                    // collection hides non-article content.
                    Layout layout = parent != null ? parent.getLayout() : null;
                    CardTemplate template = element.getCardTemplate();

                    // Articles skip the template check and show unless flagged hidden from the
                    // browse page; any other content needs a card template that its collection's
                    // layout contains.
                    if (content instanceof Article)
                    {
                        shouldShow = !((Article) content).hideFromBrowsePage();
                    }
                    else
                    {
                        if (template == null || layout == null || !layout.hasTemplate(template))
                        {
                            shouldShow = false;
                            DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                                    "Hiding item from BrowseView because of content problems: %s",
                                    content);
                        }
                    }

                    if (shouldShow)
                        cards.add(new Card(element));
                }
                // Nothing is persisted when every element was hidden.
                if (cards.size() > 0)
                {
                    LayoutAlgorithm.apply(_matrix, cards, null);
                    _persisted.set(false);
                    backgroundPersist();
                }
            }
        }
    }

    /**
     * Same reuse-or-start flow as loadMoreElements; the target collection is passed to the factory
     * as given.
     */
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget)
    {
        CollectionLoadElementsOperation result;
        Operation op = getCurrentStateChangingOperation();
        if (op instanceof CollectionLoadElementsOperation)
        {
            DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is" +
                    " CollectionLoadElementsOperation");
            result = (CollectionLoadElementsOperation) op;
        }
        else
        {
            op = _operationFactory.createCollectionLoadElementsOperation(collection, loadAtTarget);
            if (op != null)
            {
                try
                {
                    op.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            result = (CollectionLoadElementsOperation) op;
        }
        return result;
    }

    /**
     * For LOAD_VIA_GET_ENTITY and LOAD_VIA_LOCAL_CACHE, the chunk list is replaced with a new one
     * before loading; other types load into the existing list. Exceptions from loadAt pass to the
     * caller.
     */
    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable
    {
        if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type
                || LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type)
            _chunks = _entityFactory.createCollectionChunks(this);
        getChunks().loadAt(loadAtTarget);
    }

    /**
     * Replaces the chunk list with a new one and adds a paged chunk built from the given elements.
     */
    public void setSideloadedCollectionElements(List<CollectionElement> elements)
    {
        _chunks = _entityFactory.createCollectionChunks(this);
        _chunks.createPagedChunk(elements);
    }

    /**
     * Creates the chunk list on first use, so callers get one even before postConstruct.
     */
    public IChunkList getChunks()
    {
        _readLock.lock();
        try
        {
            if (_chunks == null)
                _chunks = _entityFactory.createCollectionChunks(this);
            return _chunks;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public CardMatrix getMatrix()
    {
        _readLock.lock();
        try
        {
            return _matrix;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public OpenTo getOpenTo()
    {
        _readLock.lock();
        try
        {
            return _openTo;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean getAllowDownload()
    {
        _readLock.lock();
        try
        {
            return _allowDownload != null && _allowDownload;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isHorizontalNavigationEnabled()
    {
        _readLock.lock();
        try
        {
            return _isHorizontalNavigationEnabled;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public ReadingPosition getReadingPosition()
    {
        _readLock.lock();
        try
        {
            return _readingPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getFindElementHref()
    {
        _readLock.lock();
        try
        {
            return _findElementHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicBackgroundHref()
    {
        _readLock.lock();
        try
        {
            return _backgroundHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getBackgroundHref()
    {
        _readLock.lock();
        try
        {
            // Null when no background link was seen; otherwise the dynamic image's default href.
            return _backgroundHref == null ? null : _backgroundHref.getDefaultHref();
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * After an ORM load, the first call swaps the id-only foreign layout for the full row under
     * Layout.DATABASE_LOCK and subscribes the layout handlers; getAndSet lets only that first
     * caller do it. For example, a false flag makes getAndSet return false, so the layout reloads;
     * every later call sees true and skips. A SQLException is logged, and the id-only layout is
     * kept.
     */
    public Layout getLayout()
    {
        boolean didOverride = _hasLoadedLayout.getAndSet(true);
        if (!didOverride && _layout != null)
        {
            try
            {
                synchronized (Layout.DATABASE_LOCK)
                {
                    _layout = Layout.getDao().queryForId(_layout.getId());
                }
                _layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
            }
        }

        _readLock.lock();
        try
        {
            return _layout;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isDistilled()
    {
        // Not distilled while the collection is a shell, has no matrix, or lacks a full layout.
        if (isShell() || _matrix == null || getLayout() == null || getLayout().isShell())
            return false;

        // every card template of the layout has to be distilled
        for (LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates())
        {
            // Checked against the current device orientation; a layout with no card templates
            // passes.
            if (!layoutTemplate.getCardTemplate().hasDistilled(
                    _matrix,
                    _deviceUtils.getCurrentOrientation()
            ))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the stored map itself, without taking the read lock.
     */
    public HashMap<String, String> getRestrictedContentMetadataMap()
    {
        return _restrictedContentMetadataMap;
    }

    @Override
    protected Dao<Collection, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        return DATABASE_LOCK;
    }

    /**
     * The increment runs under the write lock; the returned value is read after unlocking.
     */
    public int incrementViewCount()
    {
        _writeLock.lock();
        try
        {
            _openCount++;
        }
        finally
        {
            _writeLock.unlock();
        }
        return _openCount;
    }

    /**
     * A null hash checks the "NO_HASH" entry, matching how getOrCreateFilteredCollection keys data
     * without a hash.
     */
    public boolean hasFilteredCollection(String hash)
    {
        _readLock.lock();
        try
        {
            return _filteredCollection.containsKey(hash == null ? "NO_HASH" : hash);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Loads the FilteredCollectionData row by id; a database error is logged and null data is
     * used, which resolves to the "NO_HASH" view, as does an id with no row. A null id returns
     * null.
     */
    public FilteredCollection getOrCreateFilteredCollection(String id)
    {
        _readLock.lock();
        try
        {
            if (id != null)
            {
                FilteredCollectionData data = null;
                try
                {
                    synchronized (FilteredCollectionData.DATABASE_LOCK)
                    {
                        data = FilteredCollectionData.getDao().queryForId(id);
                    }
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
                }
                return getOrCreateFilteredCollection(data);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Gets or creates the data through the factory; a null descriptor returns null.
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc)
    {
        _readLock.lock();
        try
        {
            if (desc != null)
            {
                FilteredCollectionData data = _entityFactory.getOrCreateFilteredCollectionData(desc);
                return getOrCreateFilteredCollection(data);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Keeps one FilteredCollection per visibility hash: data with the same hash share the first
     * instance created, and null data or a null hash share the "NO_HASH" one. Lookup and insertion
     * happen inside the map's monitor, so two callers with the same hash get a single instance.
     */
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data)
    {
        _readLock.lock();
        try
        {
            synchronized (_filteredCollection)
            {

                String visibilityHashKey = (data == null || data.getVisibilityHash() == null) ? "NO_HASH" : data.getVisibilityHash();

                FilteredCollection fc = _filteredCollection.get(visibilityHashKey);
                if (fc == null)
                {
                    fc = _entityFactory.createFilteredCollection(this, data);
                    _filteredCollection.put(visibilityHashKey, fc);
                }
                return fc;
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }
}
