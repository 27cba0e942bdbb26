/*
 * Stores one article row through ORMLite and guards its mutable state with the inherited read and
 * write locks, dispatching change signals only after the lock is released. Descriptors from the
 * delivery service create it through the constructor or update it through updateWith, which
 * collects PropertyChange entries and marks the row unsaved. Download progress is a bit field:
 * setDownloaded writes it, and isDownloaded and isInstalled read it. Tiles, shared-resource joins
 * and storage folders are loaded or made on first access, and named anchors go from setNamedAnchor
 * through a signal to a view that consumes them with getAndResetNamedAnchor.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.LayoutType;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.model.vo.ArticleDescriptor;
import wsk.key.p12.model.vo.ArticleManifestDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.model.vo.ManifestJsonDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.article.RefreshProductIdsOperation;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.signal.ChangeSignalMessage;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ModificationKey;

/**
 * Persisted article entity. It keeps the download state as flags, the storage folders, the
 * parsed manifests and the tiles of its fixed layout.
 */
@DatabaseTable
public class Article extends ContentElement<Article> implements Purgeable {

	/**
	 * Download progress flags. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS are states that
	 * replace the stored progress; the others add to it.
	 */
	public enum DownloadPart {
		/**
		 * The masks are 0 or distinct powers of two, so progress parts combine in one int without
		 * overlapping.
		 */
		NOTHING(0),
		DOWNLOAD_INITIATED(1),
		MANIFEST_XML(1 << 1),
		ARTICLE_AND_OVERLAYS_XML(1 << 2),
		PRE_DOWNLOADED_ASSETS(1 << 3),
		SHARED_RESOURCE_OBJECTS(1 << 4),
		PURGE_IN_PROGRESS(1 << 5);

		public final int mask;

		DownloadPart(int mask) {
			this.mask = mask;
		}
	}

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call from the injected PersistenceManager and reused for every
	 * Article after that.
	 */
	static Dao<Article, String> _dao = null;

	/**
	 * Shared monitor for work on the Article table; getDatabaseLock hands it to the superclass, in
	 * the same way Tile and ArticleSharedResource access is wrapped in their locks below.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class, "Article");
		}
		return _dao;
	}

	@Inject
	EntityDeliveryServiceParser _entityParser;

	/***************************
	 *  Persisted Fields
	 ***************************/

	@DatabaseField(columnName = "accessState")
	private AccessState _accessState = AccessState.FREE;

	@DatabaseField(columnName = "hideFromBrowsePage")
	private boolean _hideFromBrowsePage = false;

	@DatabaseField(columnName = "isMigrated")
	private boolean _isMigrated = false;

	@DatabaseField(columnName = "isLegacyFolioFormat")
	private boolean _isLegacyFolioFormat = false;

	@DatabaseField(columnName = "manifestHref")
	private String _manifestHref;

	@DatabaseField(columnName = "contentHref")
	private String _contentHref;

	@DatabaseField(columnName = "productIdsHref")
	private String _productIdsHref;

	/**
	 * Bit set of DownloadPart masks, where 0 means nothing is recorded; only setDownloaded changes
	 * it.
	 */
	@DatabaseField(columnName = "downloadFlags")
	private int _downloadFlags = DownloadPart.NOTHING.mask;

	/**
	 * Also used as the folder name under both the root and the temp root; see initStorage.
	 */
	@DatabaseField(columnName = "localStorageId")
	private String _localStorageId;

	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	private File _root;

	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
	private File _tempRoot;

	@DatabaseField(columnName = "lastAccessedTime")
	private long _lastAccessedTime;

	@DatabaseField(columnName = "manifest", dataType = DataType.SERIALIZABLE)
	private ArticleManifestDescriptor _manifest;

	@DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE)
	private Dimension _dimensions;

	@DatabaseField(columnName = "layoutPolicy")
	private LayoutType _layoutPolicy;

	/***************************
	 *  In-memory state
	 ***************************/

	/**
	 * True once the article's own XML has been parsed into tiles in this run. The parse results
	 * live only in memory, so this is not stored.
	 */
	private boolean _isParsed = false;

	/**
	 * Kept only in memory, and setManifestJson does not mark the row unsaved.
	 */
	private ManifestJsonDescriptor _manifestJson;

	private List<ArticleSharedResource> _articleSharedResources;

	/**
	 * Stays null until it is loaded or set; getTiles and setTiles decide which of the two wins.
	 */
	private List<Tile> _tiles;

	/**
	 * Set by the first getTiles call or by setTiles, so the tile query runs at most once per
	 * instance.
	 */
	private final AtomicBoolean _haveLoadedTiles = new AtomicBoolean(false);

	/**
	 * Fast-path flag for initStorage; once it is true, the folder getters skip the write lock.
	 */
	private final AtomicBoolean _haveLoadedStorage = new AtomicBoolean(false);

	private String _namedAnchor;

	private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

	/**
	 * Serialises refreshProductIds, so two callers can't both find no refresh running and each
	 * start one.
	 */
	private final Object _refreshProductIdsLock = new Object();

	Article() {
		super();
	}

	public Article(ArticleDescriptor descriptor) {
		super(descriptor);

		_accessState = AccessState.parse(descriptor.accessState);
		// These boxed flags from JSON may be absent, and null counts as false.
		_hideFromBrowsePage = descriptor.hideFromBrowsePage != null && descriptor.hideFromBrowsePage;
		_isMigrated = descriptor.isMigrated != null && descriptor.isMigrated;
		_isLegacyFolioFormat = descriptor.isLegacyFolioFormat;

		Map<String, LinkDescriptor> links = descriptor.links;
		if (links != null) {
			if (links.containsKey("articleFolio")) {
				_manifestHref = links.get("articleFolio").href;
			}
			if (links.containsKey("contentUrl")) {
				_contentHref = links.get("contentUrl").href;
			}
			if (links.containsKey("productIds")) {
				_productIdsHref = links.get("productIds").href;
			}
		}

		// A sideloaded article already lies in its folder; nothing is downloaded to a temp folder.
		if (descriptor.root != null) {
			_root = descriptor.root;
			_tempRoot = descriptor.root;
		}
		// Each new article gets a fresh random id, which later names its folders.
		_localStorageId = UUID.randomUUID().toString();
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// This signal must exist before setNamedAnchor is called, because that method dispatches
		// on it without a null check.
		_namedAnchorChangedSignal = _signalFactory.createSignal();
		// Registers this instance in the DAO's object cache under its id; a failure is only logged
		// and setup carries on.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(Article.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
		}
	}

	/**********************************
	 *  Entity overrides
	 **********************************/

	@Override
	public String getType() {
		return "Article";
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return _entityParser.parseArticle(inputStream);
	}

	/**
	 * Applies the content fields, then the article's own. A changed accessState is reported as
	 * "accessState". All changes are dispatched once, after the lock is released.
	 */
	@Override
	public List<PropertyChange<Article>> updateWith(ModificationKey modificationKey, Object caller,
	                                               EntityDescriptor untypedDescriptor, boolean silent) {
		if (!(untypedDescriptor instanceof ArticleDescriptor)) {
			throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
		}
		ArticleDescriptor descriptor = (ArticleDescriptor) untypedDescriptor;

		List<PropertyChange<Article>> changes;
		_writeLock.lock();
		try {
			// The superclass applies the shared content fields with silent set to true, so it
			// dispatches nothing; its list is extended here and all changes are sent in the one
			// dispatch below.
			changes = super.updateWith(modificationKey, caller, descriptor, true);

			// A null accessState keeps the current value; a present one is parsed and compared, so
			// an equal value adds no change.
			if (descriptor.accessState != null) {
				AccessState accessState = AccessState.parse(descriptor.accessState);
				if (accessState != _accessState) {
					changes.add(new PropertyChange<Article>(this, "accessState", _accessState, accessState, caller));
					_accessState = accessState;
				}
			}
			// Comparing the Boolean with the boolean field unboxes it, so the test is by value.
			if (descriptor.hideFromBrowsePage != null && descriptor.hideFromBrowsePage != _hideFromBrowsePage) {
				changes.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage,
						descriptor.hideFromBrowsePage, caller));
				_hideFromBrowsePage = descriptor.hideFromBrowsePage;
			}
			if (descriptor.isMigrated != null && descriptor.isMigrated != _isMigrated) {
				changes.add(new PropertyChange<Article>(this, "isMigrated", _isMigrated, descriptor.isMigrated, caller));
				_isMigrated = descriptor.isMigrated;
			}
			Map<String, LinkDescriptor> links = descriptor.links;
			// Each link is optional: a missing key or a null href keeps the stored href, so an
			// update can't clear one.
			if (links != null) {
				if (links.containsKey("articleFolio")) {
					String href = links.get("articleFolio").href;
					if (href != null && !href.equals(_manifestHref)) {
						changes.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, href, caller));
						_manifestHref = href;
					}
				}
				if (links.containsKey("contentUrl")) {
					String href = links.get("contentUrl").href;
					if (href != null && !href.equals(_contentHref)) {
						changes.add(new PropertyChange<Article>(this, "contentHref", _contentHref, href, caller));
						_contentHref = href;
					}
				}
				if (links.containsKey("productIds")) {
					String href = links.get("productIds").href;
					if (href != null && !href.equals(_productIdsHref)) {
						changes.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, href, caller));
						_productIdsHref = href;
					}
				}
			}
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// Dispatch happens outside the lock, so listeners never run while this thread holds the
		// write lock.
		if (!changes.isEmpty() && !silent) {
			_changedSignal.dispatch(changes);
		}
		return changes;
	}

	/**
	 * Reloads the product ids, or answers the reload already running.
	 */
	public RefreshProductIdsOperation refreshProductIds() {
		synchronized (_refreshProductIdsLock) {
			// If the operation currently reported for this article is already a refresh, callers
			// share it. Any other kind of running operation is not reused, and a new refresh is
			// started.
			Operation<?> op = getCurrentStateChangingOperation();
			if (op instanceof RefreshProductIdsOperation) {
				return (RefreshProductIdsOperation) op;
			}
			RefreshProductIdsOperation result = _operationFactory.createRefreshProductIdsOperation(this);
			try {
				// A DoubleStartException is only logged; the operation is returned either way.
				result.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return result;
		}
	}

	/***************************
	 *  Access
	 ***************************/

	public AccessState getAccessState() {
		_readLock.lock();
		try {
			return _accessState;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * True while the metering allowance still lets this article be opened without entitlement.
	 */
	public boolean canPreview() {
		// The entitlement service decides this; none of this article's own fields are read here.
		return _entitlementService.canPreview(this);
	}

	public boolean hideFromBrowsePage() {
		_readLock.lock();
		try {
			return _hideFromBrowsePage;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isMigrated() {
		_readLock.lock();
		try {
			return _isMigrated;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLegacyFolioFormat() {
		_readLock.lock();
		try {
			return _isLegacyFolioFormat;
		} finally {
			_readLock.unlock();
		}
	}

	/***************************
	 *  Hrefs
	 ***************************/

	/** The href of the article's manifest.xml ("articleFolio" link). */
	public String getManifestHref() {
		_readLock.lock();
		try {
			return _manifestHref;
		} finally {
			_readLock.unlock();
		}
	}

	/** The href of the article's content folder ("contentUrl" link). */
	public String getContentHref() {
		_readLock.lock();
		try {
			return _contentHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getProductIdsHref() {
		_readLock.lock();
		try {
			return _productIdsHref;
		} finally {
			_readLock.unlock();
		}
	}

	/***************************
	 *  Download state
	 ***************************/

	/**
	 * NOTHING asks whether nothing at all is recorded; any other part whether its flag is set.
	 */
	public boolean isDownloaded(DownloadPart part) {
		_readLock.lock();
		try {
			// Example: with flags 1|2 = 3, MANIFEST_XML (2) gives true and PRE_DOWNLOADED_ASSETS
			// (8) gives false. NOTHING also gives false, because the field isn't 0.
			return part == DownloadPart.NOTHING ? _downloadFlags == 0 : (_downloadFlags & part.mask) != 0;
		} finally {
			_readLock.unlock();
		}
	}

	public void setDownloaded(ModificationKey modificationKey, Object caller, DownloadPart part) {
		int oldFlags;
		int newFlags;
		_writeLock.lock();
		try {
			oldFlags = _downloadFlags;
			// State parts overwrite everything: setting DOWNLOAD_INITIATED on flags 7 leaves 1,
			// and NOTHING leaves 0.
			switch (part) {
				case NOTHING:
				case DOWNLOAD_INITIATED:
				case PURGE_IN_PROGRESS:
					newFlags = part.mask;
					break;
				default:
					// Progress parts clear a pending purge and add their own bit: flags 32 plus
					// PRE_DOWNLOADED_ASSETS gives 8, and flags 3 plus ARTICLE_AND_OVERLAYS_XML
					// gives 7.
					newFlags = (oldFlags & ~DownloadPart.PURGE_IN_PROGRESS.mask) | part.mask;
					break;
			}
			_downloadFlags = newFlags;
			if (oldFlags != newFlags) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// Repeating a call with the same part changes nothing, so nothing is dispatched.
		if (oldFlags != newFlags) {
			_changedSignal.dispatch(PropertyChange.createList(this, "downloadFlags", oldFlags, newFlags, caller));
		}
	}

	public boolean isParsed() {
		_readLock.lock();
		try {
			return _isParsed;
		} finally {
			_readLock.unlock();
		}
	}

	public void setParsed(ModificationKey modificationKey, Object caller, boolean isParsed) {
		boolean oldValue;
		_writeLock.lock();
		try {
			oldValue = _isParsed;
			_isParsed = isParsed;
		} finally {
			_writeLock.unlock();
		}
		// Dispatches only on a real change, after the lock is released; the row is not marked
		// unsaved because this value isn't stored.
		if (oldValue != isParsed) {
			_changedSignal.dispatch(PropertyChange.createList(this, "isParsed", oldValue, isParsed, caller));
		}
	}

	/**
	 * True when the manifest and the pre-downloaded assets are in place; with includeTiles also
	 * every tile of the article.
	 */
	public boolean isInstalled(boolean includeTiles) {
		// Needs bits 2 and 8 set and bit 32 clear: flags 11 (1|2|8) passes, and so does flags 10
		// (2|8), because DOWNLOAD_INITIATED isn't required.
		if (!isDownloaded(DownloadPart.MANIFEST_XML) || !isDownloaded(DownloadPart.PRE_DOWNLOADED_ASSETS)
				|| isDownloaded(DownloadPart.PURGE_IN_PROGRESS)) {
			return false;
		}
		if (includeTiles) {
			// getTiles may query the database on its first call, and an empty tile list counts as
			// installed.
			for (Tile tile : getTiles()) {
				if (!tile.isInstalled()) {
					return false;
				}
			}
		}
		return true;
	}

	/***************************
	 *  Manifests
	 ***************************/

	public ArticleManifestDescriptor getManifest() {
		_readLock.lock();
		try {
			return _manifest;
		} finally {
			_readLock.unlock();
		}
	}

	public void setManifest(ModificationKey modificationKey, Object caller, ArticleManifestDescriptor manifest) {
		_writeLock.lock();
		try {
			// The manifest is stored as a serialized column, so replacing it marks the row
			// unsaved.
			_manifest = manifest;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	public ManifestJsonDescriptor getManifestJson() {
		_readLock.lock();
		try {
			return _manifestJson;
		} finally {
			_readLock.unlock();
		}
	}

	public void setManifestJson(ManifestJsonDescriptor manifestJson) {
		_writeLock.lock();
		try {
			_manifestJson = manifestJson;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * The joins to the shared resources this article uses, loaded from the database on first
	 * use. Never null.
	 */
	public List<ArticleSharedResource> getArticleSharedResources() {
		_readLock.lock();
		try {
			// Returns a copy, so callers can't change the cached list without holding the lock.
			if (_articleSharedResources != null) {
				return new ArrayList<ArticleSharedResource>(_articleSharedResources);
			}
		} finally {
			_readLock.unlock();
		}
		// The query runs with no entity lock held; it takes only the join table's lock.
		List<ArticleSharedResource> loaded = new ArrayList<ArticleSharedResource>();
		try {
			synchronized (ArticleSharedResource.DATABASE_LOCK) {
				loaded.addAll(ArticleSharedResource.getDao().queryForEq("articleId", getId()));
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the shared resources of %s", getId());
		}
		_writeLock.lock();
		try {
			// If another thread loaded or set the list in the meantime, that list is kept and this
			// result is dropped. After a failed query an empty list is cached, and it stays until
			// setArticleSharedResources replaces it.
			if (_articleSharedResources == null) {
				_articleSharedResources = loaded;
			}
			return new ArrayList<ArticleSharedResource>(_articleSharedResources);
		} finally {
			_writeLock.unlock();
		}
	}

	public void setArticleSharedResources(ModificationKey modificationKey, List<ArticleSharedResource> articleSharedResources) {
		_writeLock.lock();
		try {
			// Copied, so later changes to the caller's list don't reach this article.
			_articleSharedResources = new ArrayList<ArticleSharedResource>(articleSharedResources);
		} finally {
			_writeLock.unlock();
		}
	}

	/***************************
	 *  Tiles and layout
	 ***************************/

	/**
	 * The tiles in index order; stored tile rows are loaded on first use. Never null.
	 */
	public List<Tile> getTiles() {
		// getAndSet lets only the first caller run the query; once setTiles has run, the flag is
		// already set and no query is made.
		if (!_haveLoadedTiles.getAndSet(true)) {
			List<Tile> stored = null;
			try {
				synchronized (Tile.DATABASE_LOCK) {
					// Stored tiles for this article id are read in ascending index order.
					stored = Tile.getDao().queryBuilder().orderBy("index", true).where().eq("articleId", getId()).query();
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the tiles of %s", getId());
			}
			_writeLock.lock();
			try {
				// A list set by setTiles while the query ran takes precedence. If the query
				// failed, _tiles stays null and callers get an empty list.
				if (_tiles == null && stored != null) {
					_tiles = stored;
				}
			} finally {
				_writeLock.unlock();
			}
		}
		_readLock.lock();
		try {
			// Always returns a fresh copy, and an empty list when nothing has been loaded.
			return _tiles == null ? new ArrayList<Tile>() : new ArrayList<Tile>(_tiles);
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Replaces the tiles, e.g. after the article XML has been parsed.
	 */
	public void setTiles(ModificationKey modificationKey, List<Tile> tiles) {
		// Setting the flag first stops a later getTiles from replacing these tiles with stored
		// rows.
		_haveLoadedTiles.set(true);
		_writeLock.lock();
		try {
			_tiles = new ArrayList<Tile>(tiles);
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Drops the tiles and their rows.
	 */
	public void purgeTiles(ModificationKey modificationKey, Object caller) throws SQLException {
		// Going through getTiles loads any stored rows first, so those tiles are unpersisted too.
		List<Tile> tiles = getTiles();
		_writeLock.lock();
		try {
			// The in-memory tiles are cleared before the database work, so readers see none from
			// this point on.
			_tiles = new ArrayList<Tile>();
		} finally {
			_writeLock.unlock();
		}
		for (Tile tile : tiles) {
			tile.unpersist();
		}
		// The bulk delete by articleId removes any rows for this article that remain after the
		// per-tile unpersist.
		synchronized (Tile.DATABASE_LOCK) {
			com.j256.ormlite.stmt.DeleteBuilder<Tile, String> deleteBuilder = Tile.getDao().deleteBuilder();
			deleteBuilder.where().eq("articleId", getId());
			deleteBuilder.delete();
		}
	}

	public Dimension getDimensions() {
		_readLock.lock();
		try {
			return _dimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLayoutPolicy() {
		_readLock.lock();
		try {
			return _layoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Stores the size and paging direction read from the article XML.
	 */
	public void setLayout(ModificationKey modificationKey, Dimension dimensions, LayoutType layoutPolicy) {
		_writeLock.lock();
		try {
			_dimensions = dimensions;
			_layoutPolicy = layoutPolicy;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	/***************************
	 *  Storage (Purgeable)
	 ***************************/

	/**
	 * A random id naming the article's folders; made on first use for rows that lack one.
	 */
	@Override
	public String getLocalStorageId() {
		// initStorage fills in any missing id or folder before this read.
		initStorage();
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}

	/** The folder the installed files live in (external files dir). */
	public File getRoot() {
		initStorage();
		_readLock.lock();
		try {
			return _root;
		} finally {
			_readLock.unlock();
		}
	}

	/** The folder downloads land in before they are moved to the root (external cache dir). */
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
		// Checked without the lock. Two threads passing this check together is harmless, since the
		// null checks below run under the write lock.
		if (_haveLoadedStorage.get()) {
			return;
		}
		_writeLock.lock();
		try {
			// A row loaded without an id or folders gets them here, and each field filled in marks
			// the row unsaved so it is saved later.
			if (_localStorageId == null) {
				_localStorageId = UUID.randomUUID().toString();
				_persisted.set(false);
			}
			if (_root == null) {
				// Both folders end in the same id, so an article's root and temp folder pair up by
				// name.
				_root = new File(MainApplication.getAppContext().getExternalFilesDir(null), _localStorageId);
				_persisted.set(false);
			}
			if (_tempRoot == null) {
				File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
				// getExternalCacheDir returns null when external storage is unavailable, and the
				// internal cache dir is used instead.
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
			// The value is stored with the row, so setting it marks the row unsaved.
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	/***************************
	 *  Named anchor
	 ***************************/

	/**
	 * Asks the article's view to jump to a named anchor (a link's "#fragment").
	 */
	public void setNamedAnchor(String namedAnchor) {
		String oldValue;
		_writeLock.lock();
		try {
			oldValue = _namedAnchor;
			_namedAnchor = namedAnchor;
		} finally {
			_writeLock.unlock();
		}
		// Dispatched on every call, even when the anchor is unchanged, and only after the lock is
		// released.
		_namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(this, oldValue, namedAnchor));
	}

	/**
	 * Answers the pending anchor once.
	 */
	public String getAndResetNamedAnchor() {
		_writeLock.lock();
		try {
			// The anchor is read and cleared under the write lock, so of two concurrent callers
			// only one gets it.
			String anchor = _namedAnchor;
			_namedAnchor = null;
			return anchor;
		} finally {
			_writeLock.unlock();
		}
	}

	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
		return _namedAnchorChangedSignal;
	}
}
