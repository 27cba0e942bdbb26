package wsk.key.p12.collectionview.controller;

import java.util.ArrayList;
import java.util.List;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.IChunkList;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

/**
 * Handles the scroll position of a collection fragment.
 */
public class CollectionScrollPositionManager {
    /**
     * Dispatched as a PropertyChange named "scrollPosition" whenever this manager replaces
     * _scrollPosition.
     */
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>>
        _scrollChangedSignal;
    private final CollectionElement _collectionElement;
    /**
     * Set in the constructor and afterwards only swapped for new objects. The setters read and
     * swap it while synchronized on this instance.
     */
    private CollectionScrollPosition _scrollPosition = null;
    private final ScrollPositionManagerMode _managerMode;

    /**
     * In COLLECTION_FRAGMENT mode this manager owns the position and writes it to the element. In
     * PINNING mode it only mirrors the element's position, and every setter throws.
     */
    public static enum ScrollPositionManagerMode {
        COLLECTION_FRAGMENT,
        PINNING
    }

    /**
     * CollectionScrollPositionManager constructor.
     *
     * @param collectionElement The {@link wsk.key.p12.model.joins.CollectionElement} for which this
     *                          manager will handle scroll positions.
     * @param parentCollection The parent {@link wsk.key.p12.model.Collection} used
     *                         to initialize the scroll position manager.
     * @param managerMode The {@link wsk.key.p12.collectionview.controller
     *                                CollectionScrollPositionManager.ScrollPositionManagerMode}
     *                    used to determine what mode this scroll position manager will operate in.
     * @param signalFactory The {@link wsk.key.p12.signal.SignalFactory} which
     *                      creates the scroll position signal.
     * @param isExecutingView Whether or not a view is being opened to.
     */
    public CollectionScrollPositionManager(final CollectionElement collectionElement,
                                           final Collection parentCollection,
                                           final ScrollPositionManagerMode managerMode,
                                           SignalFactory signalFactory,
                                           final boolean isExecutingView) {

        _collectionElement = collectionElement;
        _managerMode = managerMode;

        _scrollChangedSignal = signalFactory.createSignal();

        IChunkList chunkList = parentCollection.getChunks();
        // onDestroy removes this handler through the element's content element, so that content
        // element must lead to this same chunk list.
        chunkList.getChunkMergedSignal().add(_chunkMergedHandler);

        ISignalingPagedChunk foundChunk = null;
        ArrayList<CollectionElement> viewableElements = null;
        int position = 0;
        String contentElementName = null;

        // The saved focus name is only used when the stored position is a
        // CollectionScrollPosition. Otherwise the lookup is skipped and the leading chunk is used.
        if(_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
            contentElementName =
                    ((CollectionScrollPosition) _collectionElement.getScrollPosition())
                            .getFocusEntityName();
        }

        if(_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT) {
            // A RESET reading position, or an element with no collection, clears the stored
            // position of every element in every chunk. The descriptor names this manager as the
            // source of that change.
            if(Collection.ReadingPosition.RESET.equals(parentCollection.getReadingPosition())
                    || _collectionElement.getCollection() == null) {
                for(ISignalingPagedChunk chunk : chunkList.getChunks()) {
                    for(CollectionElement element : chunk.getElementsClone()) {
                        element.setScrollPosition(null,
                                new NavigationController.ScrollDescriptor(this, false), false);
                    }
                }

                // Clear the content element name unless a view is being opened to.
                if (!collectionElement.isTopLevelCollection()
                        && parentCollection != null &&
                        parentCollection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW
                        && !isExecutingView) {
                    contentElementName = null;
                }
            }
        }

        if(contentElementName != null) {
            // The first chunk in list order that holds the name wins. The position is an index
            // within that chunk's viewable list, not across chunks. Element names must be
            // non-null, or equals throws.
            outerloop:
            for (ISignalingPagedChunk chunk : chunkList.getChunks()) {
                // A copy is taken so that later page additions do not alter the list the scroll
                // position refers to.
                ArrayList<CollectionElement> chunkElements = new ArrayList<CollectionElement>(chunk.getViewableElements());
                for (int i = 0; i < chunkElements.size(); i++) {
                    if (chunkElements.get(i).getContentElement().getName().equals(contentElementName)) {
                        foundChunk = chunk;
                        position = i;
                        viewableElements = chunkElements;
                        break outerloop;
                    }
                }
            }
        }

        // This path is also taken when the name was cleared above. If the leading chunk is empty,
        // the name is left as it was, either null or the unmatched name.
        if(foundChunk == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                    "Setting scroll position to beginning for content name %s and collection %s",
                    contentElementName, parentCollection.getId());
            // Didn't find viewable element openTo by content element name... Default back to the
            // leading chunk.
            position = 0;
            foundChunk = parentCollection.getLeadingChunk();
            viewableElements = new ArrayList<CollectionElement>(foundChunk.getViewableElements());

            if(foundChunk.currentViewableSize() > 0) {
                contentElementName = foundChunk.getViewableElement(0).getContentElement()
                    .getName();
            }
        }

        // Only the chunk holding the focus is watched. _chunkMergedHandler moves this listener
        // when that chunk is replaced.
        foundChunk.getPageAddedSignal().add(_pageAddedHandler);

        // Initialize the CollectionScrollPosition
        _scrollPosition = new CollectionScrollPosition(position, position, position,
                contentElementName, foundChunk, viewableElements);

        // Check if anything was added to the chunk and fill in the extra elements if needed.
        if(foundChunk.getViewableElements().size() > viewableElements.size()) {
            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, foundChunk,
                    new ArrayList<CollectionElement>(foundChunk.getViewableElements()));
        }

        // In PINNING mode the element's own position drives this manager. Otherwise the manager
        // writes its position into the element and persists it in the background.
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            //Add listener for CollectionElement scroll positions to monitor these changes.
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        } else {
            // Update this to the CollectionElement and persist it.
           _collectionElement.setScrollPosition(_scrollPosition,
               new NavigationController.ScrollDescriptor(this, false), false);
           _collectionElement.backgroundPersist();
        }
    }

    /**
     * Sets the scroll position to given position.
     *
     * @param position     The {@link wsk.key.p12.model.CollectionScrollPosition}
     *                     position that is used to set.
     * @param scrollDescriptor A {@link wsk.key.p12.collectionview.controller.NavigationController
     *                         .ScrollDescriptor} that is used to by-pass
     *                         subscribers to this property change.
     * @param forceDispatch Force a signal out even if the scroll position hasn't changed.
     */
    public void setScrollPosition(CollectionScrollPosition position,
                                  NavigationController.ScrollDescriptor scrollDescriptor,
                                  boolean forceDispatch) {

        if(_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in " +
                    "pinning mode.");
        }

        CollectionScrollPosition oldPosition;
        CollectionScrollPosition newPosition = position;
        boolean areScrollPositionsDifferent = false;

        // Synchronize when we access the _scrollPosition.
        synchronized (this){
            oldPosition = _scrollPosition;
            // This compares by identity. A position built from a different list instance, even one
            // with equal contents, is remapped by focus name onto the current chunk and list.
            if (oldPosition.getViewableElements() != position.getViewableElements()) {
                // Attempted set a scroll position using a position that doesn't line up
                // to what is in the current scroll position.
                // Update the position sent in to match the most up-to-date scroll position.
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                        "Attempted to set a scroll position using an old set of viewable elements.");
                newPosition = getUpdatedScrollPositionWithFocusEntityName(
                        position, oldPosition.getChunk(), oldPosition.getViewableElements());
            }

            // _scrollPosition is replaced whenever the positions are unequal. The element and
            // listeners are only told when the index window differs or forceDispatch is set.
            if(!oldPosition.equals(newPosition)) {
                // The scroll positions are different...
                // Check to see if scroll positions may only differ in their view window.
                areScrollPositionsDifferent = !oldPosition.equalsIntervalIndexWindow(newPosition);
                _scrollPosition = newPosition;
            }
        }

        // This runs outside the lock, so the element and listeners are never called while this
        // manager's monitor is held.
        if (areScrollPositionsDifferent || forceDispatch) {
            _collectionElement.setScrollPosition(newPosition, null, forceDispatch);
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                this, "scrollPosition", oldPosition, _scrollPosition, scrollDescriptor));
        }
    }

    /**
     * Get the _scrollPosition instance that this CollectionScrollPositionManager utilizes.
     *
     * @return CollectionScrollPosition
     */
    public synchronized CollectionScrollPosition getScrollPosition() {
        return _scrollPosition;
    }

    /**
     * Sets the scroll position object to the element with the given name.
     *
     * @param index The name of the element to scroll to.
     * @param scrollDescriptor A {@link wsk.key.p12.collectionview.controller.NavigationController
     *                         .ScrollDescriptor} that is used to by-pass
     *                         subscribers to this property change.
     */
    public void setScrollPosition(String index, NavigationController.ScrollDescriptor scrollDescriptor) {
        if(_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in " +
                    "pinning mode.");
        }

        CollectionScrollPosition sp = null;
        CollectionScrollPosition oldSp = null;

        // Synchronize when we access the _scrollPosition.
        synchronized (this){
            oldSp = _scrollPosition;

            // The name is looked up in the current viewable elements. -1 leaves the position
            // untouched and sends no signal.
            int relativeIndex = oldSp.getViewablePosition(index);
            if(relativeIndex == -1) {
                //Unable to find index element in the viewable elements.
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                        "Failed to scroll to element. Element not found %s", index);
                return;
            }

            // The window collapses to the single focused index. For example, a name at index 4
            // gives left, right and focus all equal to 4.
            _scrollPosition = new CollectionScrollPosition(
                    relativeIndex, relativeIndex, relativeIndex, index, oldSp.getChunk(),
                    oldSp.getViewableElements());

            sp = _scrollPosition;
        }

        // sp is always a new object at this point, so once the name is found the element is
        // updated and the signal fires even if the focus did not move.
        if(oldSp != sp) {
            _collectionElement.setScrollPosition(sp, null, false);
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                this, "scrollPosition", oldSp, sp, scrollDescriptor));
        }
    }

    /**
     * Sets the scroll position object to position of set {@link wsk.key.p12.model.joins.CollectionElement}.
     *
     * @param element The {@link wsk.key.p12.model.joins.CollectionElement} whose
     *                location/index in the underlying data that is used to set.
     * @param scrollDescriptor A {@link wsk.key.p12.collectionview.controller.NavigationController
     *                         .ScrollDescriptor} that is used to by-pass
     *                         subscribers to this property change.
     * @param forceSignalDispatch Whether or not to dispatch a change signal even if the scroll
     *                            position hasn't changed.
     */
    public void setScrollPosition(CollectionElement element, NavigationController
            .ScrollDescriptor scrollDescriptor, boolean forceSignalDispatch) {
        if(_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in " +
                    "pinning mode.");
        }

        String elementName = element.getContentElement().getName();
        // A null name falls back on the element's index, used as an index into the current
        // viewable elements. The named path below ignores forceSignalDispatch.
        if(elementName == null) {
            // Fall back on the index of the element if name is null
            int elementIndex = element.getIndex();
            CollectionScrollPosition oldSp, newSp;
            // Synchronize when we access the _scrollPosition.
            synchronized (this){
                oldSp = _scrollPosition;
                newSp = new CollectionScrollPosition(
                    elementIndex, elementIndex, elementIndex, null, oldSp.getChunk(),
                    oldSp.getViewableElements());
            }
            // Called outside the lock. The general setter takes the lock again and applies its own
            // equality check.
            setScrollPosition(newSp, scrollDescriptor, forceSignalDispatch);
        } else {
            // Rely on the name of the element in the two-way binding implementation.
            setScrollPosition(elementName, scrollDescriptor);
        }
    }

    /**
     * Get the signal dispatched when the position of the articles change.
     *
     * @return A {@link wsk.key.p12.signal.Signal} which is dispatched
     * every time the underlying property changes.
     */
    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
        return this._scrollChangedSignal;
    }


    /**
     * Take a list of Collection Elements and see if the currently focused element exists. If it
     * does, update the indexes to point to the same element in the new list. If it does not,
     * reset the scroll position to the first element.
     * @param oldScrollPosition - The old scroll position which has the focus element name.
     * @param chunk - Must be provided to create a new scroll position at the end.
     * @param viewableElements - The new list of viewable elements.
     * @return - A new scroll position after shifting the focus index to point to the same entity
     * if possible.
     */
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(
            CollectionScrollPosition oldScrollPosition, ISignalingPagedChunk chunk,
            List<CollectionElement> viewableElements) {

        CollectionScrollPosition sp = null;

        // The focus name is the only link between the old and new lists, so indices are recomputed
        // from it rather than reused.
        String contentElementName = oldScrollPosition.getFocusEntityName();

        if(contentElementName == null) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                    "Previous scroll position did not contain a content element id. Resetting " +
                    "scroll position.");
            // With no name, every later recompute also resets to 0 until a setter stores a name.
            sp = new CollectionScrollPosition(0, 0, 0, null, chunk, viewableElements);
        } else {
            // Find the CE in the new list and update the scroll position accordingly.
            int viewablePosition = getViewablePosition(contentElementName, viewableElements);

            // Not finding the name also drops it, so the next recompute resets again.
            if(viewablePosition < 0 || viewablePosition >= viewableElements.size()) {
                // If item not found or is outside of the boundaries of the current chunk, reset
                // the scroll position:
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                         "Viewable position is outside the bounds of the chunk. Resetting " +
                         "scroll position.");
                viewablePosition = 0;
                sp = new CollectionScrollPosition(0, 0, viewablePosition, null, chunk,
                        viewableElements);
            } else {
                // This keeps the window's shape around the focus. Old left 3, focus 5, right 8
                // give deltas of 2 and 3. If the name is now at 10, the result is left 8, right
                // 12, focus 10. The edges are not clamped: the name at 1 with a left delta of 2
                // gives left -1.
                int leftFocusDelta = oldScrollPosition.getFocusIndex() -
                        oldScrollPosition.getLeftIndex();
                int rightFocusDelta = oldScrollPosition.getRightIndex() -
                        oldScrollPosition.getFocusIndex();
                sp = new CollectionScrollPosition( viewablePosition  - leftFocusDelta,
                        viewablePosition + rightFocusDelta, viewablePosition,
                        oldScrollPosition.getFocusEntityName(), chunk, viewableElements);
            }
        }
        return sp;
    }

    /**
     * Get the viewable position given an element name and a list of viewable elements.
     *
     * @param contentElementName The name of the element searched for.
     * @param viewableElements The viewable elements list to search.
     * @return int representing the index where the element was located, or -1 if not found.
     */
    protected int getViewablePosition(String contentElementName,
                                      List<CollectionElement> viewableElements) {

        // The first match wins. Elements without a name never match.
        int position = 0;
        boolean elementFound = false;

        for(CollectionElement element : viewableElements) {
            if(contentElementName.equals(element.getContentElement().getName())) {
                elementFound = true;
                break;
            }
            position++;
        }

        if(!elementFound) {
            position = -1;
        }

        return position;
    }

    /**
     * {@link wsk.key.p12.signal.Signal.Handler} which handles new pages being
     * added to the current {@link wsk.key.p12.signal.collection.ISignalingPagedChunk
     * ISignalingPagedChunk}.
     */
    private final Signal.Handler<List<CollectionElement>> _pageAddedHandler = new Signal
            .Handler<List<CollectionElement>>() {
        @Override
        public void onDispatch(List<CollectionElement> collectionElements) {
            CollectionScrollPosition oldsp, sp;

            synchronized (CollectionScrollPositionManager.this) {
                oldsp = _scrollPosition;

                // Recomputed against a fresh copy of the chunk's viewable elements, so the focus
                // follows its named element as pages are appended. The signal fires even when the
                // result equals the old position.
                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldsp, oldsp.getChunk(),
                        new ArrayList<CollectionElement>(oldsp.getChunk().getViewableElements()));
            }

            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                    "Paged added. Updating scroll position from %s <<< TO >>> %s.",
                    oldsp, _scrollPosition);

            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                CollectionScrollPositionManager.this, "scrollPosition", oldsp,
                    _scrollPosition, new NavigationController.ScrollDescriptor(
                    CollectionScrollPositionManager.this, false)));
        }
    };

    /**
     * {@link wsk.key.p12.signal.Signal.Handler} which handles new chunks being
     * merged in to the given {@link wsk.key.p12.model.Collection
     * Collection}.
     */
    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal
            .Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> chunksUpdatedPropertyChange) {

            // The merge change carries the replaced chunk as the old value and its replacement as
            // the new value.
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) chunksUpdatedPropertyChange.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) chunksUpdatedPropertyChange.getNewValue();

            CollectionScrollPosition oldsp;

            boolean scrollPositionUpdated = false;

            synchronized (CollectionScrollPositionManager.this) {

                oldsp = _scrollPosition;

                // The page listener is moved only when this position sits on the replaced chunk.
                // If the position already sits on the new chunk, nothing is re-added, which avoids
                // a second registration.
                if(oldsp.getChunk() == oldChunk && oldsp.getChunk() != newChunk) {
                    // Cleanup old chunk events...
                    oldsp.getChunk().getPageAddedSignal().remove(_pageAddedHandler);
                    // Listen to the new chunk's events...
                    newChunk.getPageAddedSignal().add(_pageAddedHandler);
                }

                // A position on an unrelated chunk is left untouched and no signal is sent.
                if(oldsp.getChunk() == oldChunk || oldsp.getChunk() == newChunk) {
                    // Base the new scroll position off of the old position and swap in the
                    // new chunk.
                    scrollPositionUpdated = true;
                    _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(
                            oldsp, newChunk, new ArrayList<CollectionElement>(
                            newChunk.getViewableElements()));
                }
            }

            if(scrollPositionUpdated) {
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                         "Chunks merged. Updating scroll position from %s <<< TO >>> %s.",
                         oldsp, _scrollPosition);

                _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                    CollectionScrollPositionManager.this, "scrollPosition", oldsp,
                        _scrollPosition, new NavigationController.ScrollDescriptor(
                        CollectionScrollPositionManager.this, false)));
            }
        }
    };

    /**
     * {@link wsk.key.p12.signal.Signal.Handler} which handles scroll position
     * changes of set {@link wsk.key.p12.model.joins.CollectionElement}.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>>
            _scrollPositionChangeHandler = new Signal
            .Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> collectionElements) {
            // This handler is only registered in PINNING mode.
            for (PropertyChange<CollectionElement> collectionElementPropertyChange :
                    collectionElements) {
                //Check to verify that this is collectionElement's has scroll position.
                if ("scrollPosition"
                        .equals(collectionElementPropertyChange.getPropertyName())) {

                    CollectionScrollPosition newScrollPosition =
                        (CollectionScrollPosition) collectionElementPropertyChange.getNewValue();

                    /*
                     Only update this object if the scrollPosition has viewable elements used,
                     otherwise ignore it assuming the CollectionElement is clearing it's
                     scrollPosition.
                     */
                    if (newScrollPosition.getViewableElements() == null) {
                        // return ends the whole handler, so any later changes in the same batch
                        // are not processed.
                        return;
                    }

                    CollectionScrollPosition oldScrollPosition, sp;

                    // Update the scroll position and notify others.
                    // Synchronize when we access the _scrollPosition.
                    synchronized (CollectionScrollPositionManager.this){
                        oldScrollPosition = _scrollPosition;
                        // The element's position is adopted as is, without remapping by name.
                        _scrollPosition = newScrollPosition;
                        sp = _scrollPosition;
                    }

                    _scrollChangedSignal.dispatch(new
                    PropertyChange<CollectionScrollPositionManager>(
                        CollectionScrollPositionManager.this,
                        "scrollPosition",
                        oldScrollPosition, sp,
                        new NavigationController.ScrollDescriptor(
                        CollectionScrollPositionManager.this, false)));
                }
            }
        }
    };

    /**
     * Casts the element's content element to Collection and throws ClassCastException if it is
     * anything else. Removes the listeners this manager registered. The page listener is taken
     * from whichever chunk the current position refers to.
     */
    public synchronized void onDestroy() {
        Collection collection =
                (Collection) _collectionElement.getContentElement();
        collection.getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);

        _scrollPosition.getChunk().getPageAddedSignal().remove(_pageAddedHandler);

        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            _collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
        }
    }
}
