/*
 * A view over one wrapped chunk that hides every element whose entity id maps to false in the
 * visibility map. Ids missing from the map are kept, and a null map keeps everything. The filtered
 * lists are built lazily from the wrapped chunk's elements. New pages signalled by the wrapped
 * chunk extend them, and each page is re-signalled holding only its visible elements. Id, paging,
 * completeness and operation tracking are passed on to the wrapped chunk.
 */
package wsk.key.p12.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.ModificationKey;

public class FilteredPagedChunk
	implements ISignalingPagedChunk {

	private boolean _hasFiltered = false;
	private LinkedList<CollectionElement> _filteredElements = new LinkedList<>();
	private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<>();
	private final ISignalingPagedChunk _unfilteredChunk;
	private final Map<String, Boolean> _visibilityMap;
	private final SignalFactory.SignalImpl<List<CollectionElement>> _pageAddedSignal;

	/**
	 * Takes the locks in the same order as filterChunk, so the two paths cannot deadlock.
	 * Listeners get the filtered page even when the initial filtering has not happened yet.
	 */
	private Signal.Handler<List<CollectionElement>> _pageAddedHandler = new Signal.Handler<List<CollectionElement>>() {
		@Override
		public void onDispatch( List<CollectionElement> data )
		{
			synchronized( _filteredElements ) {
				synchronized( _filteredViewableElements ) {
					List<CollectionElement> added = addElements( data );
					if( !_hasFiltered ) {
						// The initial filtering will pick up this page from the wrapped chunk.
						_filteredElements.clear();
						_filteredViewableElements.clear();
					}
					_pageAddedSignal.dispatch( added );
				}
			}
		}
	};

	public FilteredPagedChunk( ISignalingPagedChunk chunk, Map<String, Boolean> visibilityMap,
		SignalFactory signalFactory )
	{
		_unfilteredChunk = chunk;
		_visibilityMap = visibilityMap;
		_pageAddedSignal = signalFactory.createSignal();
		_unfilteredChunk.getPageAddedSignal().add( _pageAddedHandler );
	}

	/**
	 * Builds both filtered lists from the wrapped chunk's current elements the first time any
	 * reader needs them.
	 */
	private void filterChunk()
	{
		synchronized( _filteredElements ) {
			synchronized( _filteredViewableElements ) {
				if( !_hasFiltered ) {
					_hasFiltered = true;
					addElements( _unfilteredChunk.getElements() );
				}
			}

		}
	}

	/**
	 * Callers hold both list locks. Returns only the accepted batch and also appends it to the
	 * running lists. Example: map {a:true, b:false}, elements a, b, c gives a and c, and only
	 * those that are viewable also enter the viewable list.
	 */
	private List<CollectionElement> addElements( List<CollectionElement> elements )
	{
		List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
		for( CollectionElement element : elements ) {
			String entityId = element.getContentElement().getEntityId();
			if( _visibilityMap != null && _visibilityMap.containsKey( entityId ) ) {
				if( !_visibilityMap.get( entityId ) ) {
					continue;
				}
			}
			filteredElements.add( element );
			_filteredElements.add( element );
			if( element.isViewable() ) {
				_filteredViewableElements.add( element );
			}
		}

		return filteredElements;
	}


	@Override
	public boolean isEmpty()
	{
		// Reflects the wrapped chunk, so this can be false even when every element is hidden.
		return _unfilteredChunk.isEmpty();
	}

	@Override
	public boolean isComplete()
	{
		return _unfilteredChunk.isComplete();
	}

	@Override
	public int totalSize()
	{
		// Depending on whether this chunk is complete or not, we need to return either the total size of the entire
		// list, or the total size of the current filtered elements.
		filterChunk();
		// Once complete, the filtered count is final: 100 loaded elements with 5 hidden gives 95.
		// Before that, the unfiltered total is returned, and it still counts hidden elements.
		if( isComplete() ) {
			synchronized( _filteredElements ) {
				return _filteredElements.size();
			}
		}
		else {
			return _unfilteredChunk.totalSize();
		}
	}

	@Override
	public int pageSize()
	{
		// The page size will match the unfiltered one.
		return _unfilteredChunk.pageSize();
	}

	@Override
	public int currentSize()
	{
		// The current size will be the _filteredElement list size.
		filterChunk();
		synchronized( _filteredElements ) {
			return _filteredElements.size();
		}
	}

	@Override
	public int currentViewableSize()
	{
		filterChunk();
		synchronized( _filteredViewableElements ) {
			return _filteredViewableElements.size();
		}
	}

	@Override
	public void loadMore( ModificationKey modificationKey, ISignalingPagedChunk.LoadMoreOption loadMoreOption )
		throws DistributionException
	{
		// Returns nothing; the loaded page arrives through the page-added handler, which filters
		// it.
		_unfilteredChunk.loadMore( modificationKey, loadMoreOption );
	}

	@Override
	public int getId()
	{
		return _unfilteredChunk.getId();
	}

	@Override
	public CollectionElement getViewableElement( int index )
	{
		filterChunk();
		synchronized( _filteredViewableElements ) {
			// The index counts visible, viewable elements only; an index out of range throws
			// IndexOutOfBoundsException.
			return _filteredViewableElements.get( index );
		}
	}

	@Override
	public LinkedList<CollectionElement> getElements()
	{
		filterChunk();
		synchronized( _filteredElements ) {
			// Returns a copy taken under the lock, so later pages do not change what the caller
			// holds.
			return new LinkedList<CollectionElement>( _filteredElements );
		}
	}

	@Override
	public List<CollectionElement> getElementsClone()
	{
		// No need to do any copies. FilteredPagedChunks don't (and should never) touch the elements of their unfiltered
		// versions, they should be identical.
		return getElements();
	}

	@Override
	public LinkedList<CollectionElement> getViewableElements()
	{
		filterChunk();
		synchronized( _filteredViewableElements ) {
			return new LinkedList<CollectionElement>( _filteredViewableElements );
		}
	}

	@Override
	public Signal<List<CollectionElement>> getPageAddedSignal()
	{
		return _pageAddedSignal;
	}

	@Override
	public String getPrevPage()
	{
		return _unfilteredChunk.getPrevPage();
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation()
	{
		return _unfilteredChunk.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation( Operation<?> operation )
	{
		_unfilteredChunk.registerOperation( operation );
	}

	@Override
	public void operationComplete( Operation<?> operation )
	{
		_unfilteredChunk.operationComplete( operation );
	}

	@Override
	public boolean validateKey( ModificationKey key )
	{
		return _unfilteredChunk.validateKey( key );
	}
}
