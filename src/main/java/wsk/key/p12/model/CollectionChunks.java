/*
 * Keeps an ordered list of paged chunks for one collection, each chunk a run of collection
 * elements ordered by sort value. The list is loaded lazily from the database on first access.
 * loadAt then grows it, either by reusing a chunk that already holds a target or by building a new
 * chunk from a download or the local store. When a chunk loads more pages, mergeChunkIfOverlapped
 * checks its neighbours and stitches overlapping chunks into one, rewriting element indexes and
 * database rows and firing a merge signal. The chunk list is read and changed under _chunksLock,
 * and only the collection id survives serialization.
 */
package wsk.key.p12.model;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.controller.LoadAtTarget;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.vo.ArticleDescriptor;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.ElementsDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.operation.helpers.CollectionDependencyHelper;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ExceptionUtils;
import wsk.key.p12.utils.HttpUtils;

public class CollectionChunks implements Serializable, IChunkList {
	/**
	 * Also written as a leading value by writeObject, which readObject reads and discards.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Static fields are set once by the static injection and shared by all instances; the others
	 * are set per object by member injection.
	 */
	@Inject static HttpUtils _httpUtils;
    @Inject EntityFactory _entityFactory;
    @Inject DatabaseUtils _databaseUtils;
    @Inject static EntityDeliveryServiceParser _entityParser;
    @Inject static SettingsService _settingsService;
    @Inject ExceptionUtils _exceptionUtils;
	@Inject CollectionDependencyHelper _helper;
	@Inject static SignalFactory _signalFactory;

    /**
     * After deserialization _collection is null, and getCollection reloads it by this id.
     */
    private String _collectionId = null;
    private Collection _collection = null;
    /**
     * Ordered by the sort value of each chunk's first element, as maintained by addChunkSorted.
     */
    private LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<ISignalingPagedChunk>();
    /**
     * Serves as the load-once flag; _chunksLock is the monitor guarding the lazy load.
     */
    private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);
    /**
     * Recreated in readObject, because custom serialization writes only the collection id.
     */
    private Object _chunksLock = new Object();
    /**
     * Runs during construction, so the static signal factory must already be injected or this
     * throws a NullPointerException.
     */
    private SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal = _signalFactory.createSignal();

    /**
     * The collection must not be null, since its id is read immediately.
     */
    public CollectionChunks(Collection collection) {
        _collection = collection;
        _collectionId = collection.getId();
    }

    /**
     * A chunk whose first sort value equals an existing chunk's is not inserted by addChunkSorted,
     * yet it is still returned to the caller.
     */
    public PagedChunk createPagedChunk(ElementsDescriptor elementDescriptor) {
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, elementDescriptor);
        addChunkSorted(chunk);
        return chunk;
    }

    public PagedChunk createPagedChunk(List<CollectionElement> collectionElements) {
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElements);
        addChunkSorted(chunk);
        return chunk;
    }

    /**
     * Loads the persisted chunks on first use and returns the live list. Locks are taken in this
     * order: _chunksLock, Collection.DATABASE_LOCK, PagedChunk.DATABASE_LOCK, then
     * _chunksLock again inside addChunkSorted.
     */
    private LinkedList<ISignalingPagedChunk> getChunksInternal() {

        synchronized (_chunksLock) {
            // The flag is flipped before loading, so the nested addChunkSorted calls that reenter
            // this method see it set and do not start a second load.
            if (!_hasLoadedChunks.getAndSet(true)) {
                synchronized (Collection.DATABASE_LOCK) {
                    synchronized (PagedChunk.DATABASE_LOCK) {
                        try {
                            // Rows come back ordered by id, but addChunkSorted places each chunk
                            // by its first sort value, so the id order does not decide the final
                            // order.
                            List<PagedChunk> chunks = PagedChunk.getDao().queryBuilder().orderBy("id", true).where().eq("collectionId", this.getCollection()).query();
                            if (chunks != null) {
                                for (PagedChunk chunk : chunks) {
                                    addChunkSorted(chunk);
                                }
                            }

                        } catch (SQLException e) {
                            // The flag stays set after a failure, so the load is not retried and
                            // the list keeps whatever was added before the error.
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: "+_collectionId);
                        }
                    }
                }
            }
        }

        // This is the live list, so callers must hold _chunksLock while they use it.
        return _chunks;
    }

    @Override
	public List<ISignalingPagedChunk> getChunks() {
        synchronized (_chunksLock) {
            // A copy lets callers iterate without the lock while the live list keeps changing.
            LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
            return new ArrayList<ISignalingPagedChunk>(chunks);
        }
	}


    @Override
	public ISignalingPagedChunk getLeadingChunk() {

        synchronized (_chunksLock) {
            // The leading chunk is the first one without a previous page; null is returned if none
            // qualifies, including for an empty list.
            Iterator<ISignalingPagedChunk> chunkIterator = getChunksInternal().iterator();

            while (chunkIterator.hasNext()) {
                ISignalingPagedChunk chunk = chunkIterator.next();
                if (chunk.getPrevPage() == null) {
                    return chunk;
                }
            }
        }

		return null;
	}

	public Collection getCollection() {
		// If the query fails or finds nothing, null is returned and the next call queries again.
		if (_collection == null) {
			synchronized (Collection.DATABASE_LOCK) {
				try {
					_collection = Collection.getDao().queryForId(_collectionId);
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: "+_collectionId);
				}
			}
		}
		return _collection;
	}


    /**
	 * Loads the chunk that holds the target entity.
     * With findElement, an existing chunk holding the target is returned; otherwise the findElement URL is
     * prepared from the collection's findElement link template by substituting "{entityType}" and "{entityName}".
     * With getEntity, the URL is prepared the same way from the publication's getEntity link template.
     * With the local cache, the latest stored article or collection of that name is used.
	 * @param loadAtTarget - wraps target entity information
	 *
	 * @return A chunk holding the target, or null if it could not be loaded
	 */
	@Override
	public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable {
        ISignalingPagedChunk chunk = null;
        if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type) {
            // A chunk already holding an article or view with the target's name is reused without
            // any download.
            chunk = findChunk(loadAtTarget.target);

            if (chunk == null) // if Target was found in existing cache, we just return it
            {
                String findElementTemplate = getCollection().getFindElementHref(); // This is the raw template HREF we take from the Collection
                if (findElementTemplate == null) {
                    throw new IllegalArgumentException("findElementHref is not provided in Collection " + _collectionId);
                }
                // Quoting makes the braces literal in the pattern. For example, the template
                // "/find/{entityType}/{entityName}" with type name "article" and name "intro"
                // becomes "/find/article/intro".
                String entityTypeToken = Pattern.quote("{entityType}");
                String entityNameToken = Pattern.quote("{entityName}");

                String findElement = findElementTemplate.replaceAll(entityTypeToken, loadAtTarget.target.type.name)
                        .replaceAll(entityNameToken, loadAtTarget.target.name);

                // Download the entity.
                ElementsDescriptor elementsDescriptor = PagedChunk.loadAt(findElement);
                // A null descriptor leaves chunk null, so the caller receives null.
                if (elementsDescriptor != null) {
                    chunk = createPagedChunk(elementsDescriptor);
                }
            }
        } else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type) {
            // This template comes from the current publication, not from this collection.
            Publication publication = MainApplication.getPublication().getCurrent();
            String getEntityHref = publication.getGetEntityHref();
            String entityTypeToken = Pattern.quote("{entityType}");
            String entityNameToken = Pattern.quote("{entityName}");

            String entityPath = getEntityHref.replaceAll(entityTypeToken, loadAtTarget.target.type.name)
                    .replaceAll(entityNameToken, loadAtTarget.target.name);

            if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
                // Collections are requested with the embed=all query, appended after substitution.
                entityPath += "?embed=all";
            }

            // Download the entity.
            EntityDescriptor entityDescriptor = getEntity(entityPath, loadAtTarget);
            // getEntity throws on HTTP failure, so null here means the target was neither a
            // collection nor an article target.
            if (entityDescriptor != null) {
                chunk = createPagedChunk(entityDescriptor);
            }
        } else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type) {
            // This path throws a NOT_FOUND DistributionException rather than returning null.
            chunk = loadFromLocalCache(loadAtTarget);
        }
        // Null when the type matches none of the three branches or nothing could be built.
        return chunk;
    }


	@Override
	public void mergeChunkIfOverlapped(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {

		ISignalingPagedChunk prevChunk = null;
		ISignalingPagedChunk currChunk = null;
		ISignalingPagedChunk nextChunk = null;

        // The first pass finds the chunk and its neighbours in the current order; if the chunk is
        // absent, prevChunk ends as the second-to-last chunk and nextChunk stays null.
        synchronized (_chunksLock) {
            boolean inList = false;
            ListIterator<ISignalingPagedChunk> it = _chunks.listIterator();
            while (it.hasNext()) {
                prevChunk = currChunk;
                currChunk = it.next();
                if (currChunk == chunk) {
                    inList = true;
                    if (it.hasNext()) {
                        nextChunk = it.next();
                    } else {
                        nextChunk = null;
                    }
                    break;
                }
            }

            // For INIT the chunk's first page may have changed its position, so its neighbours are
            // recomputed.
            if (ISignalingPagedChunk.LoadMoreOption.INIT == option) {
                if (inList) {
                    //  The chunk is already in the list and we need to re-position it
                    _chunks.remove(chunk);
                    // Removing and reinserting places the chunk by its current first sort value;
                    // the second scan then reads its new neighbours.
                    addChunkSorted(chunk);
                    it = _chunks.listIterator();
                    prevChunk = null;
                    currChunk = null;
                    nextChunk = null;
                    while (it.hasNext()) {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        if (currChunk == chunk) {
                            if (it.hasNext()) {
                                nextChunk = it.next();
                            } else {
                                nextChunk = null;
                            }
                            break;
                        }
                    }
                } else {
                    //  The chunk is a new entry; find its place by the sort value of the first element
                    String firstSortValueInNewChunk = chunk.getElements().getFirst().getSortValue();
                    it = _chunks.listIterator();
                    prevChunk = null;
                    currChunk = null;
                    nextChunk = null;
                    // Stops at the first chunk whose first sort value is greater. For example,
                    // chunks starting "0001" and "0010" with a new chunk at "0005" give prev
                    // "0001" and next "0010".
                    while (it.hasNext()) {
                        prevChunk = currChunk;
                        currChunk = it.next();
                        String firstSortValueInCurrentChunk = currChunk.getElements().getFirst().getSortValue();
                        if (firstSortValueInCurrentChunk != null && firstSortValueInNewChunk != null
                                && firstSortValueInCurrentChunk.compareTo(firstSortValueInNewChunk) > 0) {
                            nextChunk = currChunk;
                            break;
                        }
                    }
                    // No chunk starts after the new one, so the last chunk scanned is its previous
                    // neighbour.
                    if (nextChunk == null) {
                        prevChunk = currChunk;
                    }
                }
            }

            // PREV loads only check the left neighbour, NEXT loads only the right, and INIT checks
            // both.
            if (prevChunk != null && (ISignalingPagedChunk.LoadMoreOption.PREV == option || ISignalingPagedChunk.LoadMoreOption.INIT == option)) {
                String lastSortValueInPrevChunk = prevChunk.getElements().getLast().getSortValue();
                String firstSortValueInCurrentChunk = chunk.getElements().getFirst().getSortValue();
                // Overlap means the previous chunk ends at or after the point where this one
                // starts. For example, a previous chunk ending at "0005" overlaps this chunk if it
                // starts at "0003". A null sort value on either side never merges.
                if ((lastSortValueInPrevChunk != null) && (firstSortValueInCurrentChunk != null) && (lastSortValueInPrevChunk.compareTo(firstSortValueInCurrentChunk) >= 0)) {
                    mergePreviousChunkIntoNextChunk(prevChunk, chunk);
                }
            }

            // Sort values compare as strings, so "10" sorts before "9". For example, if this chunk
            // ends at "0008" and the next starts at "0007", the next chunk is folded into this
            // one.
            if (nextChunk != null && (ISignalingPagedChunk.LoadMoreOption.NEXT == option || ISignalingPagedChunk.LoadMoreOption.INIT == option)) {
                String firstSortValueInNextChunk = nextChunk.getElements().getFirst().getSortValue();
                String lastSortValueInCurrentChunk = chunk.getElements().getLast().getSortValue();
                if ((firstSortValueInNextChunk != null) && (lastSortValueInCurrentChunk != null) && (firstSortValueInNextChunk.compareTo(lastSortValueInCurrentChunk) <= 0)) {
                    mergeNextChunkIntoPreviousChunk(nextChunk, chunk);
                }
            }
        }
	}

    /**
     * previousChunk is folded into nextChunk: nextChunk keeps its id and gains previousChunk's
     * elements in front, and previousChunk is deleted.
     */
    private void mergePreviousChunkIntoNextChunk(ISignalingPagedChunk previousChunk, ISignalingPagedChunk nextChunk) {
        synchronized (_chunksLock) {
            boolean stitchElementFound = false;
            // The stitch point is the element of nextChunk whose sort value equals previousChunk's
            // last one; without an exact match the method returns, nothing changes and no signal
            // fires.
            String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();

            LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
            ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
            while (nextElementsIt.hasNext()) {
                CollectionElement element = nextElementsIt.next();
                // Every element scanned here needs a non-null sort value.
                if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
                    stitchElementFound = true;
                    break;
                }
            }

            if (!stitchElementFound) {
                return;
            }

            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            // Walking back from the stitch element removes it and everything before it in
            // nextChunk. For example, previous [1,2,3] and next [2,3,4,5] stitch at 3, leaving
            // next as [4,5] before the prepend.
            while (nextElementsIt.hasPrevious()) {
                CollectionElement element = nextElementsIt.previous();
                overlappedElementList.add(element);
                nextElementsIt.remove();
            }
            // Rows of the removed elements are deleted before the merged list is saved.
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

            LinkedList<CollectionElement> previousElementList = previousChunk.getElements();

            // Reading previousChunk from last to first and adding each element at the front keeps
            // its order, so the example becomes [1,2,3,4,5].
            Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();
            while (prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                nextElementList.addFirst(element);
            }

            // Elements are renumbered from zero and reassigned to nextChunk's id, so stored rows
            // match the merged order.
            int index = 0;
            for (CollectionElement element : nextElementList) {
                element.setChunkId(nextChunk.getId());
                element.setIndex(index++);
            }
            ((PagedChunk) nextChunk).updateViewableElementsList();

            ((PagedChunk) nextChunk).setPrevPage(previousChunk.getPrevPage());

            // Runs after nextChunk takes previousChunk's backward page link, so paging toward
            // earlier elements continues where previousChunk left off.
            _databaseUtils.persistCollectionElementsInBatch(nextElementList);

            // Remove the previous chunk from the list of chunks.
            _chunks.remove(previousChunk);

            // The chunk leaves the in-memory list before its row is deleted; a delete failure is
            // only logged.
            try {
                ((PagedChunk) previousChunk).unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", previousChunk.getId());
            }
        }

        // Fires after the lock is released, with the property name chunkMerge and both chunks.
        _chunkMergedSignal.dispatch(new PropertyChange<IChunkList> (this, "chunkMerge", previousChunk, nextChunk, this));
    }

    /**
     * This mirrors the method above: previousChunk survives and gains nextChunk's elements at its
     * end, and nextChunk is deleted.
     */
    private void mergeNextChunkIntoPreviousChunk(ISignalingPagedChunk nextChunk, ISignalingPagedChunk previousChunk) {
        synchronized (_chunksLock) {
            boolean stitchElementFound = false;
            // The stitch point is the element of previousChunk whose sort value equals nextChunk's
            // first one.
            String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();

            LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
            ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
            while (prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                if (element.getSortValue().compareTo(sortValueToMatch) == 0) {
                    stitchElementFound = true;
                    break;
                }
            }

            if (!stitchElementFound) {
                return;
            }

            List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
            // Stepping back once makes the stitch element the first one removed. For example,
            // previous [1,2,3,4] and next [3,4,5] stitch at 3, leaving previous as [1,2] and then,
            // after the append, [1,2,3,4,5].
            prevElementsIt.previous();
            while (prevElementsIt.hasNext()) {
                CollectionElement element = prevElementsIt.next();
                overlappedElementList.add(element);
                prevElementsIt.remove();
            }
            _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

            LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
            Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
            while (nextElementsIt.hasNext()) {
                CollectionElement element = nextElementsIt.next();
                // Elements are appended in their existing order.
                prevElementList.addLast(element);
            }

            int index = 0;
            for (CollectionElement element : prevElementList) {
                element.setChunkId(previousChunk.getId());
                element.setIndex(index++);
            }
            ((PagedChunk) previousChunk).updateViewableElementsList();

            ((PagedChunk) previousChunk).setNextPage(((PagedChunk) nextChunk).getNextPage());

            // Runs after previousChunk takes nextChunk's forward page link, so paging onward
            // continues where nextChunk ended.
            _databaseUtils.persistCollectionElementsInBatch(prevElementList);

            // Remove the next chunk from the list of chunks.
            _chunks.remove(nextChunk);

            try {
                ((PagedChunk) nextChunk).unpersist();
            } catch (SQLException e) {
                // The in-memory list is already updated, so a failed delete is only logged.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", nextChunk.getId());
            }
        }

        // Like the other merge, this fires outside the lock with both chunks.
        _chunkMergedSignal.dispatch(new PropertyChange<IChunkList> (this, "chunkMerge", nextChunk, previousChunk, this));
    }


    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    /**
	 * Helpers for de/serialisation - we save the collection id and restore the collection from that.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(serialVersionUID);
		// Chunks are not written; they are reloaded from the database on first access after
		// reading.
		out.writeObject(_collectionId);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		in.readLong();
		// The remaining state is rebuilt empty; injected instance fields are not set by this
		// method.
		_collectionId = (String) in.readObject();
		_chunks = new LinkedList<ISignalingPagedChunk>();
		// A cleared flag makes the next access reload chunks from the database.
		_hasLoadedChunks = new AtomicBoolean(false);
        _chunksLock = new Object();
        
        // Requires the static injection to have run, as in construction.
        _chunkMergedSignal = _signalFactory.createSignal();
    }

    private void addChunkSorted(ISignalingPagedChunk newChunk) {
        synchronized (_chunksLock) {
            // This call may run the initial load, which itself calls back into this method. The
            // monitor is reentrant, so the nested call proceeds.
            if (getChunksInternal().contains(newChunk)) {
                // A chunk already present, by equals, keeps its position.
                return;
            }

            if (!getChunksInternal().isEmpty()) {
                int i = 0;
                boolean added = false;
                // newChunk must hold at least one element; empty chunks in the list are skipped
                // and not counted in i.
                String newSortValue = newChunk.getElements().getFirst().getSortValue();
                for (ISignalingPagedChunk chunk : getChunksInternal()) {
                    LinkedList<CollectionElement> elements = chunk.getElements();
                    if (!elements.isEmpty()) {
                        String currentSortValue = elements.getFirst().getSortValue();
                        // A null on either side counts as less, so the scan moves past that chunk.
                        // For example, existing starts "0001" and "0010" with new "0005" give -1
                        // and then a positive value, so the chunk is inserted at index 1.
                        int val = (currentSortValue == null || newSortValue == null) ? -1 : currentSortValue.compareTo(newSortValue);
                        if (val > 0) {
                            getChunksInternal().add(i, newChunk);
                            added = true;
                            break;
                        } else if (val == 0) {
                            DpsLog.w(DpsLogCategory.ARTICLE_PROCESSING, "Chunk is already added");
                            added = true;
                            break;
                        }

                        i++;

                    }
                }

                // No chunk starts later, so newChunk goes after the last chunk counted.
                if (!added) {
                    getChunksInternal().add(i, newChunk);
                }

            } else {
                // An empty list simply takes the chunk as its only entry.
                getChunksInternal().add(newChunk);
            }
        }
    }

    /**
     * Scans every element of every chunk, matching ARTICLE targets to articles and VIEW targets to
     * collections by exact name; the first chunk in list order wins.
     */
    private ISignalingPagedChunk findChunk(LoadAt.Target target) {

        synchronized (_chunksLock) {
            Iterator<ISignalingPagedChunk> iterator = getChunksInternal().iterator();

            while (iterator.hasNext()) {
                ISignalingPagedChunk chunk = iterator.next();
                LinkedList<CollectionElement> list = chunk.getElements();
                Iterator<CollectionElement> i = list.iterator();
                while (i.hasNext()) {
                    CollectionElement element = i.next();
                    ContentElement<?> content = element.getContentElement();
                    // if the chunk contains target, we return that chunk
                    if (((target.type == LoadAt.TargetType.ARTICLE) && (content instanceof Article)) || ((target.type == LoadAt.TargetType.VIEW)
                            && (content instanceof Collection))) {
                        if ((content.getName() != null) && (content.getName().equals(target.name))) {
                            return chunk;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches the entity from the delivery URL built from entityPath and parses it as a collection
     * or an article according to the target kind; for any other kind a successful response yields
     * null.
     */
    private EntityDescriptor getEntity(String entityPath, LoadAtTarget entityTarget) throws Throwable {
        EntityDescriptor entityDesc = null;
        URL url = null;
        Request request = null;
        try {
            // execute blocks the calling thread until the response arrives.
            request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(entityPath)).build();
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                if (entityTarget.target instanceof LoadAt.CollectionTarget) {
                    entityDesc = _entityParser.parseCollection(response.body().byteStream());
                } else if (entityTarget.target instanceof LoadAt.ArticleTarget) {
                    entityDesc = _entityParser.parseArticle(response.body().byteStream());
                }
            } else {
                // A 404 becomes NOT_FOUND and any other non-2xx status becomes BAD_RESPONSE; both
                // carry the status code.
                if (response.code() == 404) {
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(),
                            request != null ? request.url() : url, response.code());
                } else {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(),
                            request != null ? request.url() : url, response.code());
                }
            }
        } catch (IOException e) {
            //  Convert the top level IOException into a more specific subclass.
            throw _exceptionUtils.convertIOException(e);
        } catch (EntityDeliveryServiceParserException e) {
            // Parse failures report -1 as the status code, because the HTTP call itself succeeded.
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
                    "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, request.url(), -1);
        }
        return entityDesc;
    }

    /**
     * Wraps one downloaded entity in a chunk of one element at index 0 that carries the
     * descriptor's sort value; the chunk is then inserted and saved.
     */
    private PagedChunk createPagedChunk(EntityDescriptor desc) {
        PagedChunk chunk = null;
        ContentElement contentElement;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        if (desc instanceof CollectionDescriptor) {
            try {
            	// Failures while updating dependencies are logged and do not stop the chunk from
            	// being built.
            	_helper.updateDependencies((CollectionDescriptor) desc, false, true);
            } catch (Throwable t) {
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, t, "Failed to update Collection dependencies.");
            }
            contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) desc);
        } else if (desc instanceof ArticleDescriptor) {
            contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor) desc);
        } else {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, "CollectionChunks.createPagedChunk: invalid EntityDescriptor");
            // Other descriptor types produce null.
            return chunk;
        }
        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, desc.sortValue, null);
        try {
            collectionElement.persist();
        } catch (Exception ex) {
        }
        collectionElementsAdded.add(collectionElement);
        chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        // The chunk joins the list before it is saved, so a failed save still leaves it in memory.
        addChunkSorted(chunk);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }

    /**
     * Builds the same one-element chunk from the newest stored article or collection but with a
     * null sort value, so addChunkSorted places it after every non-empty chunk and overlap checks
     * never merge it.
     */
    private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable {
        ContentElement contentElement = null;
        List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();

        if (loadAtTarget.target instanceof LoadAt.ArticleTarget) {
            contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
        } else if (loadAtTarget.target instanceof LoadAt.CollectionTarget) {
            contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
        } else {
            // An unknown target type is logged and then fails as NOT_FOUND below, since
            // contentElement stays null.
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, "CollectionChunks.loadFromLocalCache: invalid load target type");
        }
        if (contentElement == null) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1);
        }

        CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement, 0, 0, null, null);
        try {
            collectionElement.persist();
        } catch (Exception ex) {
        }
        collectionElementsAdded.add(collectionElement);
        PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
        addChunkSorted(chunk);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
        }
        return chunk;
    }

}
