/*
 * Declares a paged chunk of collection elements: counts for the total, a page, what is loaded and
 * what is viewable, and loadMore to fetch the first, previous or next page under a
 * ModificationKey. It also gives access to the loaded and viewable elements. Each added page is
 * announced through the page-added signal, and getPrevPage gives the previous page as a string.
 */
package wsk.key.p12.signal.collection;

import java.util.LinkedList;
import java.util.List;

import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.OperationOwner;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.ModificationKey;

/**
 * A chunk of consecutive collection elements that grows page by page and signals each page it
 * adds. The viewable elements are the elements that are shown.
 */
public interface ISignalingPagedChunk extends OperationOwner {

	/**
	 * Which page to load: the first one, the one before the chunk or the one after it.
	 */
	public enum LoadMoreOption {
		INIT, PREV, NEXT
	}

	boolean isEmpty();

	boolean isComplete();

	int totalSize();

	int pageSize();

	int currentSize();

	int currentViewableSize();

	void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException;

	int getId();

	CollectionElement getViewableElement(int index);

	LinkedList<CollectionElement> getElements();

	List<CollectionElement> getElementsClone();

	LinkedList<CollectionElement> getViewableElements();

	Signal<List<CollectionElement>> getPageAddedSignal();

	String getPrevPage();
}
