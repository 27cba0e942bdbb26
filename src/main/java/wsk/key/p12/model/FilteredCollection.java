/*
 * Shows a parent delivery-service collection with the elements its visibility map hides left out,
 * and keeps the pin, download and storage state that belong to this view. The parent owns the
 * entity and content fields, and almost every getter here reads through to it. The parent's
 * changes come back through _parentChangeHandler, re-sourced to this collection. getChunks
 * rebuilds the filtered chunk list whenever the parent swaps its list. A static table collects
 * every visibility map it is given and answers isVisible for all instances. postConstruct must run
 * before the handler is attached or the card matrix is built.
 */
package wsk.key.p12.model;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsk.key.p12.collectionview.controller.LoadAtTarget;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.pinning.ClearPinFlagsOperation;
import wsk.key.p12.operation.pinning.PinCollectionPagedChunksOperation;
import wsk.key.p12.operation.pinning.SetPinInProgressOperation;
import wsk.key.p12.operation.pinning.SetPinnedOperation;
import wsk.key.p12.operation.pinning.SetPinnedWithErrorOperation;
import wsk.key.p12.operation.pinning.UnpinCollectionOperation;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ModificationKey;

/**
 * A delivery-service Collection as this user may see it: the parent collection's content with the
 * elements the content-visibility answer hides left out. It has no table of its own; the parent
 * keeps its row, and the pin, download and storage state live in a FilteredCollectionData row.
 * Its id is "FilteredCollection::::<parent key>::::<visibility hash or NO_HASH>".
 */
public class FilteredCollection extends Collection implements Purgeable {

	/**
	 * Hash part of the id when the descriptor carries no visibility answer; isShell checks for
	 * this suffix.
	 */
	public static final String NO_HASH = "NO_HASH";

	public enum PinState {
		/**
		 * Masks are one bit each, so the stored int can be tested with '&'. NONE is 0 and matches
		 * no bit, which is why isPinStateSet tests it separately.
		 */
		NONE(0), PIN_IN_PROGRESS(1), PINNED(1 << 1), PINNED_WITH_ERROR(1 << 2);

		public final int mask;

		PinState(int mask) {
			this.mask = mask;
		}
	}

	/**
	 * Download progress flags of the browse page. NOTHING, DOWNLOAD_INITIATED and
	 * PURGE_IN_PROGRESS are states that replace the stored progress; BROWSE_PAGE adds to it.
	 */
	public enum DownloadPart {
		/**
		 * Bit masks like PinState, stored in FilteredCollectionData's download flags; NOTHING (0)
		 * matches no bit.
		 */
		NOTHING(0), DOWNLOAD_INITIATED(1), BROWSE_PAGE(1 << 1), PURGE_IN_PROGRESS(1 << 2);

		public final int mask;

		DownloadPart(int mask) {
			this.mask = mask;
		}
	}

	/**
	 * The id of the filtered collection a descriptor (with its visibility answer) names.
	 */
	public static String generateId(CollectionDescriptor descriptor) {
		// With no visibility response, or one whose hash is null, the id ends in ID_SEPARATOR +
		// NO_HASH. For example, a selfHref of "/c/1" gives "FilteredCollection" + ID_SEPARATOR +
		// "/c/1" + ID_SEPARATOR + "NO_HASH".
		String hash = descriptor.contentVisibilityResponse == null ? null : descriptor.contentVisibilityResponse.hash;
		return "FilteredCollection" + ID_SEPARATOR + descriptor.selfHref + ID_SEPARATOR + (hash == null ? NO_HASH : hash);
	}

	/**
	 * The latest visibility known per collection entity id, from every visibility answer seen.
	 */
	private static final Map<String, Boolean> _knownVisibility = new HashMap<String, Boolean>();

	/**
	 * A null map is ignored. Entries from a later map overwrite earlier ones for the same entity
	 * id. Access is synchronized because the map is static and shared by every instance.
	 */
	private static void learnVisibility(Map<String, Boolean> visibilityMap) {
		if (visibilityMap != null) {
			synchronized (_knownVisibility) {
				_knownVisibility.putAll(visibilityMap);
			}
		}
	}

	/**
	 * Owner of the entity and content fields that this class reads through to, and the source of
	 * the unfiltered chunks.
	 */
	private final Collection _parent;

	private final FilteredCollectionData _data;

	/**
	 * Guards _filteredChunks and _filteredChunksSource together, so a rebuild and its source are
	 * seen as one step.
	 */
	private final Object _chunksLock = new Object();

	/**
	 * The parent chunk list that _filteredChunks was built from. It is compared by identity to
	 * detect when the parent has replaced its list.
	 */
	private IChunkList _filteredChunksSource;

	private FilteredCollectionChunks _filteredChunks;

	/**
	 * Passes the parent's changes on as changes of this collection. The parent's card matrix is
	 * not this collection's; a new layout, or a shell becoming full, (re)builds this one.
	 */
	private final Signal.Handler<List<PropertyChange<Collection>>> _parentChangeHandler =
			new Signal.Handler<List<PropertyChange<Collection>>>() {
				@Override
				public void onDispatch(List<PropertyChange<Collection>> data) {
					// Each parent change is rebuilt with this collection as its source, so
					// listeners see one object. cardMatrix is dropped because this collection
					// builds its own matrix.
					List<PropertyChange<Collection>> changes = new ArrayList<PropertyChange<Collection>>();
					boolean layoutChanged = false;
					for (PropertyChange<Collection> change : data) {
						if ("cardMatrix".equals(change.getPropertyName())) {
							continue;
						}
						if ("layoutId".equals(change.getPropertyName()) || "isShell".equals(change.getPropertyName())) {
							layoutChanged = true;
						}
						changes.add(new PropertyChange<Collection>(FilteredCollection.this, change.getPropertyName(),
								change.getOldValue(), change.getNewValue(), change.getOrigin()));
					}
					// The matrix is rebuilt only once the collection is no longer a shell. A
					// layout change that arrives while it is still a shell rebuilds nothing here.
					if (layoutChanged && !isShell()) {
						initializeMatrix();
					}
					// An event that held only cardMatrix changes dispatches nothing.
					if (!changes.isEmpty()) {
						_changedSignal.dispatch(changes);
					}
				}
			};

	public FilteredCollection(Collection parent, FilteredCollectionData data) {
		super();
		_parent = parent;
		_data = data;
		// The id comes from the stored data rather than from generateId, so an instance restored
		// from the database keeps its stored id.
		_id = data.getCollectionId();
		_entityId = parent.getEntityId();
		// The row already exists, because the parent and the FilteredCollectionData persist on
		// their own.
		_persisted.set(true);
		// Restoring a stored instance also repopulates the shared visibility table, so isVisible
		// answers for entities seen in earlier sessions.
		learnVisibility(data.getVisibilityMap());
	}

	/**
	 * Replaces the collection's own set-up: the parent already registered itself and built its
	 * chunks. This one follows the parent's changes and builds its own card matrix from the
	 * filtered chunks.
	 */
	@Override
	public void postConstruct() {
		// postConstructEntity is called instead of super.postConstruct, so the parent's own set-up
		// is not repeated here.
		postConstructEntity();
		_parent.getChangedSignal().add(_parentChangeHandler);
		// A shell has no layout to place cards with yet. _parentChangeHandler builds the matrix
		// once the parent reports a new layoutId or isShell.
		if (!isShell()) {
			initializeMatrix();
		}
	}

	public Collection getEdsCollection() {
		return _parent;
	}

	public FilteredCollectionData getFilteredCollectionData() {
		return _data;
	}

	/**
	 * False when a visibility answer hides this collection from the user.
	 */
	public boolean isVisible() {
		Boolean visible;
		synchronized (_knownVisibility) {
			visible = _knownVisibility.get(getEntityId());
		}
		// An entity with no recorded visibility counts as visible. Only an explicit false hides
		// it.
		return visible == null || visible;
	}

	/**********************************
	 *  Entity, read through to the parent
	 **********************************/

	@Override
	public String getId() {
		return _data.getCollectionId();
	}

	@Override
	public String getType() {
		return "FilteredCollection";
	}

	@Override
	public String getEntityId() {
		return _parent.getEntityId();
	}

	@Override
	public String getName() {
		return _parent.getName();
	}

	@Override
	public String getVersion() {
		return _parent.getVersion();
	}

	@Override
	public String getSelfHref() {
		return _parent.getSelfHref();
	}

	@Override
	public String getLatestVersionHref() {
		return _parent.getLatestVersionHref();
	}

	/**
	 * A NO_HASH version of a collection with restricted collections waits for its visibility
	 * answer, so the version that carries it replaces this one (UnversionedReference.setLatest).
	 */
	@Override
	public boolean isShell() {
		// Example: the parent is not a shell and has a restricted-content map, and the id ends
		// with ID_SEPARATOR + NO_HASH. The result is true. The same id with a parent whose
		// restricted map is null gives false.
		return _parent.isShell() || (getId().endsWith(ID_SEPARATOR + NO_HASH) && _parent.getRestrictedContentMetadataMap() != null);
	}

	@Override
	public boolean isSideloaded() {
		return _parent.isSideloaded();
	}

	@Override
	public void revertToShell() {
		_parent.revertToShell();
	}

	@Override
	public UnversionedReference<Publication> getPublication() {
		return _parent.getPublication();
	}

	@Override
	public boolean isSame(EntityDescriptor descriptor) {
		// Requires both the parent's match and an identical generated id. The same collection with
		// a different visibility hash is therefore not the same filtered collection. The
		// descriptor is cast, so it must be a CollectionDescriptor.
		return _parent.isSame(descriptor) && getId().equals(generateId((CollectionDescriptor) descriptor));
	}

	@Override
	public boolean isSimilar(EntityDescriptor descriptor) {
		return _parent.isSimilar(descriptor);
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _parent.jsonToDescriptor(json);
	}

	/**
	 * Updates the parent; its changes reach this collection's listeners through the parent's
	 * signal.
	 */
	@Override
	public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
	                                                  boolean suppressChangeSignal) {
		// The returned changes are the parent's own, with the parent as their source.
		return _parent.updateWith(key, caller, desc, suppressChangeSignal);
	}

	/**
	 * Stores the parent and the filtered data.
	 */
	@Override
	public void persist() throws SQLException {
		// The parent is persisted first, then the filtered data.
		_parent.persist();
		_data.persist();
	}

	/**********************************
	 *  ContentElement, read through to the parent
	 **********************************/

	@Override
	public DynamicSizedImageHref getDynamicThumbnailHref() {
		return _parent.getDynamicThumbnailHref();
	}

	@Override
	public String getTitle() {
		return _parent.getTitle();
	}

	@Override
	public String getShortTitle() {
		return _parent.getShortTitle();
	}

	@Override
	public String getAbstract() {
		return _parent.getAbstract();
	}

	@Override
	public String getShortAbstract() {
		return _parent.getShortAbstract();
	}

	@Override
	public String getCategory() {
		return _parent.getCategory();
	}

	@Override
	public String getDepartment() {
		return _parent.getDepartment();
	}

	@Override
	public String getAuthor() {
		return _parent.getAuthor();
	}

	@Override
	public String getAdvertiser() {
		return _parent.getAdvertiser();
	}

	@Override
	public boolean isAd() {
		return _parent.isAd();
	}

	@Override
	public boolean isUpgradePending() {
		return _parent.isUpgradePending();
	}

	@Override
	public List<String> getProductIds() {
		return _parent.getProductIds();
	}

	@Override
	public String getImportance() {
		return _parent.getImportance();
	}

	/**********************************
	 *  Collection
	 **********************************/

	/**
	 * The parent's chunks without the hidden elements. When the parent replaces its chunk list,
	 * the filtered list is made again and a "chunks" change is dispatched.
	 */
	@Override
	public IChunkList getChunks() {
		// The parent's list is fetched outside the lock, and the rebuild check runs inside it.
		IChunkList parentChunks = _parent.getChunks();
		IChunkList result;
		IChunkList replaced = null;
		synchronized (_chunksLock) {
			// Rebuilt on first use, or when the parent returns a different list object than the
			// one last wrapped.
			if (_filteredChunks == null || _filteredChunksSource != parentChunks) {
				replaced = _filteredChunks;
				_filteredChunks = new FilteredCollectionChunks(parentChunks, _data.getVisibilityMap(), _signalFactory);
				_filteredChunksSource = parentChunks;
			}
			result = _filteredChunks;
		}
		// The "chunks" change goes out after the lock is released, and only when an existing list
		// was replaced. The first build never dispatches.
		if (replaced != null && _changedSignal != null) {
			_changedSignal.dispatch(PropertyChange.<Collection>createList(this, "chunks", replaced, result));
		}
		return result;
	}

	@Override
	public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
		_parent.loadAtSync(loadAtTarget);
		// Rechecks the parent's chunk list after loading, so a replaced list is rewrapped and
		// "chunks" is signalled.
		getChunks();
	}

	@Override
	public void setSideloadedCollectionElements(List<CollectionElement> elements) {
		_parent.setSideloadedCollectionElements(elements);
		// Same as loadAtSync: sideloading can replace the parent's chunk list.
		getChunks();
	}

	@Override
	public OpenTo getOpenTo() {
		return _parent.getOpenTo();
	}

	@Override
	public boolean getAllowDownload() {
		return _parent.getAllowDownload();
	}

	@Override
	public boolean isHorizontalNavigationEnabled() {
		return _parent.isHorizontalNavigationEnabled();
	}

	@Override
	public ReadingPosition getReadingPosition() {
		return _parent.getReadingPosition();
	}

	@Override
	public String getFindElementHref() {
		return _parent.getFindElementHref();
	}

	@Override
	public DynamicSizedImageHref getDynamicBackgroundHref() {
		return _parent.getDynamicBackgroundHref();
	}

	@Override
	public String getBackgroundHref() {
		return _parent.getBackgroundHref();
	}

	@Override
	public Layout getLayout() {
		return _parent.getLayout();
	}

	@Override
	public HashMap<String, String> getRestrictedContentMetadataMap() {
		return _parent.getRestrictedContentMetadataMap();
	}

	@Override
	public int incrementViewCount() {
		return _parent.incrementViewCount();
	}

	/**
	 * These return the parent's filtered collections, so calling them on a filtered view never
	 * nests one filtered collection inside another.
	 */
	@Override
	public boolean hasFilteredCollection(String hash) {
		return _parent.hasFilteredCollection(hash);
	}

	@Override
	public FilteredCollection getOrCreateFilteredCollection(String id) {
		return _parent.getOrCreateFilteredCollection(id);
	}

	@Override
	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc) {
		return _parent.getOrCreateFilteredCollection(desc);
	}

	@Override
	public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData data) {
		return _parent.getOrCreateFilteredCollection(data);
	}

	/**********************************
	 *  Pin and download state
	 **********************************/

	/**
	 * NONE asks whether no pin state is set; any other state whether it is the one set.
	 */
	public boolean isPinStateSet(PinState pinState) {
		int stored = _data.getPinState();
		// Example: stored 2 (PINNED). Asking for PINNED gives 2 & 2 != 0, which is true. Asking
		// for NONE gives false, because 2 != 0.
		return pinState == PinState.NONE ? stored == 0 : (stored & pinState.mask) != 0;
	}

	public void setPinState(ModificationKey modificationKey, Object caller, PinState pinState) {
		int oldState;
		_writeLock.lock();
		try {
			oldState = _data.getPinState();
			// The mask replaces the stored value rather than adding to it, so setting PINNED after
			// PIN_IN_PROGRESS leaves 2, not 3.
			_data.setPinState(pinState.mask);
		} finally {
			_writeLock.unlock();
		}
		// The dispatch happens outside the write lock, and only for a real change. Example: stored
		// 1 and set to PINNED dispatches "pinState" from 1 to 2, while setting PINNED again
		// dispatches nothing.
		if (oldState != pinState.mask && _changedSignal != null) {
			_changedSignal.dispatch(PropertyChange.<Collection>createList(this, "pinState", oldState, pinState.mask, caller));
		}
	}

	public boolean isDownloaded(DownloadPart part) {
		int flags = _data.getDownloadFlags();
		// NOTHING asks whether no flag is stored. Any other part asks whether its bit is set.
		return part == DownloadPart.NOTHING ? flags == 0 : (flags & part.mask) != 0;
	}

	public void setDownloaded(ModificationKey modificationKey, DownloadPart part) {
		_writeLock.lock();
		try {
			int flags = _data.getDownloadFlags();
			switch (part) {
				case NOTHING:
				case DOWNLOAD_INITIATED:
				case PURGE_IN_PROGRESS:
					flags = part.mask;
					break;
				default:
					// BROWSE_PAGE keeps the other bits but clears PURGE_IN_PROGRESS. Example:
					// stored 1 gives (1 & ~4) | 2 = 3, and stored 4 gives (4 & ~4) | 2 = 2.
					flags = (flags & ~DownloadPart.PURGE_IN_PROGRESS.mask) | part.mask;
					break;
			}
			_data.setDownloadFlags(flags);
		} finally {
			_writeLock.unlock();
		}
	}

	/**********************************
	 *  Storage (Purgeable)
	 **********************************/

	public File getRoot() {
		return _data.getRoot();
	}

	public File getTempRoot() {
		return _data.getTempRoot();
	}

	@Override
	public String getLocalStorageId() {
		return _data.getLocalStorageId();
	}

	@Override
	public long getLastAccessedTime() {
		return _data.getLastAccessedTime();
	}

	@Override
	public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime) {
		// The time is written straight to the data row, without taking _writeLock.
		_data.setLastAccessedTime(lastAccessedTime);
	}

	/**********************************
	 *  Pinning operations: the running one of a kind, else a new unstarted one
	 **********************************/

	private <O extends Operation<?>> O findOperation(Class<O> type) {
		// The state-changing operation is checked first, then the other current operations. The
		// first one of the asked type is returned.
		Operation<?> stateChanging = getCurrentStateChangingOperation();
		if (type.isInstance(stateChanging)) {
			return type.cast(stateChanging);
		}
		Map<String, Operation<?>> operations = getCurrentOperations();
		// The operation map is iterated under its own monitor so it is not changed during the
		// scan.
		synchronized (operations) {
			for (Operation<?> op : operations.values()) {
				if (type.isInstance(op)) {
					return type.cast(op);
				}
			}
		}
		return null;
	}

	public synchronized SetPinInProgressOperation getOrCreateSetPinInProgressOperation() {
		SetPinInProgressOperation op = findOperation(SetPinInProgressOperation.class);
		// A new operation comes from the factory and is returned unstarted. The same pattern
		// follows for each pinning operation type below.
		return op != null ? op : _operationFactory.createSetCollectionPinInProgressOperation(this);
	}

	public synchronized PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
		PinCollectionPagedChunksOperation op = findOperation(PinCollectionPagedChunksOperation.class);
		return op != null ? op : _operationFactory.createPinCollectionPagedChunksOperation(this);
	}

	public synchronized SetPinnedOperation getOrCreateSetPinnedOperation() {
		SetPinnedOperation op = findOperation(SetPinnedOperation.class);
		return op != null ? op : _operationFactory.createSetCollectionPinnedOperation(this);
	}

	public synchronized SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
		SetPinnedWithErrorOperation op = findOperation(SetPinnedWithErrorOperation.class);
		return op != null ? op : _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
	}

	public synchronized ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
		ClearPinFlagsOperation op = findOperation(ClearPinFlagsOperation.class);
		return op != null ? op : _operationFactory.createClearPinFlagsOperation(this);
	}

	public synchronized UnpinCollectionOperation getOrCreateUnpinOperation() {
		UnpinCollectionOperation op = findOperation(UnpinCollectionOperation.class);
		return op != null ? op : _operationFactory.createUnpinCollectionOperation(this);
	}
}
