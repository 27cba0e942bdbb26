/*
 * Exposes each chunk of an unfiltered chunk list through a FilteredPagedChunk that shares one
 * visibility map. A wrapper is created for a chunk the first time the list is read, or when a
 * chunk is loaded or merged. Two maps keyed by chunk id hold the wrapper and the wrapped chunk for
 * each id, and a list keeps the wrappers in the order they were added. Loading and merging are
 * passed on to the unfiltered list. Merge signals coming back from that list are re-sent with the
 * matching wrappers in place of the raw chunks.
 */
package wsk.key.p12.model;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsk.key.p12.collectionview.controller.LoadAtTarget;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

public class FilteredCollectionChunks
	implements IChunkList {

	private Map<Integer, ISignalingPagedChunk> _filteredChunkIdMap = new HashMap<>();
	private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<>();
	private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<>();
	private boolean _hasFiltered = false;
	private final IChunkList _unfilteredList;

	private final Map<String, Boolean> _visibilityMap;
	private final SignalFactory _signalFactory;

	private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
	/**
	 * Makes sure the surviving chunk has a wrapper before both wrappers are looked up. Both
	 * lookups happen before removeChunk drops the removed id, so the re-sent change carries the
	 * removed chunk's wrapper as old value (null if it was never wrapped) and the survivor's
	 * wrapper as new value.
	 */
	private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
		@Override
		public void onDispatch( PropertyChange<IChunkList> data )
		{
			ISignalingPagedChunk removedChunk = (ISignalingPagedChunk) data.getOldValue();
			ISignalingPagedChunk updatedChunk = (ISignalingPagedChunk) data.getNewValue();
			if( !_filteredChunkIdMap.containsKey( updatedChunk.getId() ) ) {
				addNewChunk( updatedChunk );
			}
			ISignalingPagedChunk oldValue = _filteredChunkIdMap.get( removedChunk.getId() );
			ISignalingPagedChunk newValue = _filteredChunkIdMap.get( updatedChunk.getId() );
			removeChunk( removedChunk );

			_chunkMergedSignal.dispatch( new PropertyChange<IChunkList>(
				FilteredCollectionChunks.this, "chunkMerge", oldValue, newValue, FilteredCollectionChunks.this ) );
		}
	};

	public FilteredCollectionChunks( IChunkList chunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory )
	{
		_unfilteredList = chunks;
		_visibilityMap = visibilityMap;
		_signalFactory = signalFactory;
		_chunkMergedSignal = signalFactory.createSignal();
		_unfilteredList.getChunkMergedSignal().add( _chunkMergedHandler );
	}

	/**
	 * Runs its body only once. After that, later chunks of the unfiltered list enter only through
	 * loadAt, the merge handler or mergeChunkIfOverlapped. Ids already wrapped by those paths are
	 * skipped, so the first read adds no duplicate.
	 */
	private void filterChunks()
	{
		synchronized( _filteredChunks ) {
			if( !_hasFiltered ) {
				_hasFiltered = true;
				List<ISignalingPagedChunk> chunkList = _unfilteredList.getChunks();
				for( ISignalingPagedChunk chunk : chunkList ) {
					if( !_filteredChunkIdMap.containsKey( Integer.valueOf( chunk.getId() ) ) ) {
						addNewChunk( chunk );
					}
				}
			}
		}
	}

	/**
	 * Does not check for an existing id, so every caller checks the map first. A second call for
	 * the same id would append a second wrapper to the list and replace both map entries.
	 */
	private ISignalingPagedChunk addNewChunk( ISignalingPagedChunk chunk )
	{
		synchronized( _filteredChunks ) {
			FilteredPagedChunk filteredChunk = new FilteredPagedChunk( chunk, _visibilityMap, _signalFactory );
			_filteredChunks.add( filteredChunk );
			_filteredChunkIdMap.put( Integer.valueOf( filteredChunk.getId() ), filteredChunk );
			_unfilteredChunkIdMap.put( Integer.valueOf( chunk.getId() ), chunk );
			return filteredChunk;
		}
	}

	/**
	 * Does nothing for an id that has no wrapper. Otherwise it removes the wrapper from the list
	 * and the id from both maps.
	 */
	private void removeChunk( ISignalingPagedChunk chunk )
	{
		if( _filteredChunkIdMap.containsKey( Integer.valueOf( chunk.getId() ) ) ) {
			ISignalingPagedChunk filteredChunk = _filteredChunkIdMap.get( Integer.valueOf( chunk.getId() ) );
			_filteredChunks.remove( filteredChunk );
			_filteredChunkIdMap.remove( Integer.valueOf( chunk.getId() ) );
			_unfilteredChunkIdMap.remove( Integer.valueOf( chunk.getId() ) );
		}
	}

	private ArrayList<ISignalingPagedChunk> getChunksInternal()
	{
		filterChunks();
		return _filteredChunks;
	}

	@Override
	public List<ISignalingPagedChunk> getChunks()
	{
		synchronized( _filteredChunks ) {
			// Returns a copy, so callers can iterate after the lock is released while merges
			// change the internal list.
			return new ArrayList<>( getChunksInternal() );
		}
	}

	@Override
	public ISignalingPagedChunk getLeadingChunk()
	{
		synchronized( _filteredChunks ) {
			// The leading chunk is the one without a previous page.
			for( ISignalingPagedChunk chunk : getChunksInternal() ) {
				if( chunk.getPrevPage() == null ) {
					return chunk;
				}
			}
			// Returns null when no chunks exist or when every chunk has a previous page.
			return null;
		}
	}

	@Override
	public ISignalingPagedChunk loadAt( LoadAtTarget loadAtTarget )
		throws Throwable
	{
		ISignalingPagedChunk chunk = _unfilteredList.loadAt( loadAtTarget );
		if( chunk == null ) {
			return null;
		}

		// Reuses the wrapper already stored for the loaded chunk's id; otherwise it wraps the
		// chunk and appends it.
		return _filteredChunkIdMap.containsKey( Integer.valueOf( chunk.getId() ) ) ? _filteredChunkIdMap.get(
			Integer.valueOf( chunk.getId() ) ) : addNewChunk( chunk );
	}

	@Override
	public void mergeChunkIfOverlapped( ISignalingPagedChunk chunk,
		ISignalingPagedChunk.LoadMoreOption loadMoreOption )
	{
		try {
			if( !_filteredChunkIdMap.containsKey( chunk.getId() ) ) {
				addNewChunk( chunk );
			}

			// The given chunk may be a wrapper, so the unfiltered PagedChunk is re-read by id (as
			// a string key) for the unfiltered list to merge. On an SQLException the merge is
			// skipped and only logged.
			PagedChunk unfilteredChunk = PagedChunk.getDao().queryForId( chunk.getId() + "" );
			_unfilteredList.mergeChunkIfOverlapped( unfilteredChunk, loadMoreOption );
		} catch( SQLException e ) {
			DpsLog.e( DpsLogCategory.DATABASE, e, "Could not find unfliltered version of PagedChunk" );
		}
	}

	@Override
	public Signal<PropertyChange<IChunkList>> getChunkMergedSignal()
	{
		return _chunkMergedSignal;
	}
}
