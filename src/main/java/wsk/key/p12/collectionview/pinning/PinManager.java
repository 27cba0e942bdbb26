/*
 * Downloads ("pins") collections one at a time, tracked as a stack of CollectionToPin entries and
 * a map from each collection to its PinCollectionOperationList. pinCollection pushes a new entry
 * or moves an existing one to the top, pauses the previous top and creates and starts operations.
 * Each operation's removed-signal handler removes its entry and resumes the next one through
 * removeCollectionAndBeginNextPinInStack. A network reconnect, or a resumed CollectionActivity,
 * calls retryPinningIfNecessary, which pins a failed top entry again. At construction the manager
 * either resumes in-progress pins from the database or, in preflight with no stored account,
 * unpins everything.
 */
package wsk.key.p12.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.pinning.PinCollectionOperationList;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.ActivityLifecycleService;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.ExceptionUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Manages a stack of collections to pin. Only the pin operation at the top of the stack runs; the others
 * are paused until the operations above them finish or are removed.
 */
@Singleton
public class PinManager {

    private final OperationFactory _operationFactory;
    /**
     * Keyed by the collection through HashMap lookup, while stack searches compare references with
     * ==. A failed operation stays in this map so that a later retry can find it. getPinOperation
     * returns null once an entry is removed.
     */
    private final Map<Collection, PinCollectionOperationList> _pendingPinOperationsMap =
        new HashMap<Collection, PinCollectionOperationList>();
    /**
     * Stack extends Vector, so get(0) is the bottom and peek() is the entry whose operation is
     * meant to run. Entries below the top have been paused by pinCollection.
     */
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<CollectionToPin>();
    private final BackgroundExecutor _executor;
    /**
     * Dispatched with the collection each time pinCollection creates and stores a new operation.
     */
    private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;
    /**
     * Retries only on a change from no network, or a disconnected network, to a connected one. For
     * example, old null and new connected triggers a retry, while old connected and new connected
     * does nothing.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler =
        new Signal.Handler<PropertyChange<NetworkUtils>>() {
            @Override
            public void onDispatch(PropertyChange<NetworkUtils> networkUtilsPropertyChange) {
                NetworkInfo oldValue = (NetworkInfo) networkUtilsPropertyChange.getOldValue();
                NetworkInfo newValue = (NetworkInfo) networkUtilsPropertyChange.getNewValue();
                if ((oldValue == null || !oldValue.isConnected()) && newValue != null && newValue.isConnected()) {
                    DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                    retryPinningIfNecessary();
                }
            }
        };
    private final DatabaseUtils _databaseUtils;
    private final PreferencesService _preferenceService;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    /**
     * Only a resumed CollectionActivity triggers a retry; all other activities are ignored.
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }

        }
    };

    /**
     * Constructs a new PinManager and registers for network changes and activity resume events.
     */
    @Inject
    public PinManager(OperationFactory operationFactory, BackgroundExecutor executor, SignalFactory signalFactory,
                      NetworkUtils networkUtils, ActivityLifecycleService activityLifecycleService,
                      DatabaseUtils databaseUtils, PreferencesService preferenceService,
                      CollectionEvents collectionEvents, ExceptionUtils exceptionUtils) {

        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;

        // Both handlers are registered here, and nothing in this class removes them.
        networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferenceService;
        // In preflight with no stored account info, all pinned data is cleared instead of resuming
        // any pins. unpinAllCollections stores the account afterwards, so later constructions take
        // the resume path.
        if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null) {
            unpinAllCollections();
        } else {

            //Locate any collections that have a PIN state
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Asks the database for collections whose pin state is not NONE, passing
                    // "lastAccessedTime" and true as ordering arguments. This runs on the executor
                    // thread. pinCollection and unpinCollection take the manager's lock
                    // themselves.
                    List<FilteredCollection> collectionsWithPinStates =
                        _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE,
                                                                     "lastAccessedTime", true);

                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state",
                             collectionsWithPinStates.size());

                    // Each resumed collection is pushed in turn, so the last one in the list ends
                    // up on top and running, and each earlier one is paused by the next
                    // pinCollection call.
                    for (FilteredCollection collection : collectionsWithPinStates) {

                        // A collection that is no longer entitled is unpinned rather than resumed.
                        if(!collection.isEntitled()) {
                            unpinCollection(collection);
                            continue;
                        }

                        if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)) {

                            List<CollectionElement> collectionElements =
                                _databaseUtils.getCollectionElementsWithContentElement(collection);
                            // An element is needed to build the pin operation. When several exist,
                            // the first one is used.
                            if (collectionElements.isEmpty()) {
                                DpsLog.e(
                                    DpsLogCategory.PINNING,
                                    "Failed to find a CollectionElement containing a PIN_IN_PROGRESS Collection. " +
                                        "Unable to resume pinning. %s", collection.getId());
                            } else {
                                DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s",
                                         collection.getId());
                                pinCollection(collectionElements.get(0), collection);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Pauses the pin manager's active pin operation if any.
     */
    public synchronized void pauseDownloads() {
        // Only the top entry is paused, because pinCollection has already paused every entry below
        // it.
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);

            if (operation == null) {
                DpsLog.w(
                    DpsLogCategory.PINNING, "Unable to pause pin Operation. "
                        + "Could not locate operation for FilteredCollection %s",
                    collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s",
                         collectionToPin.collection.getId());
                operation.pause();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. " +
                "Nothing to pause in pin manager.");
        }
    }

    /**
     * Resumes the most recently active download.
     */
    public synchronized void resumeDownloads() {
        // Only the top entry is resumed, so entries lower in the stack stay paused.
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);

            if (operation == null) {
                DpsLog.w(
                    DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate " +
                    "operation for FilteredCollection %s",
                    collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s",
                         collectionToPin.collection.getId());
                operation.resume();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. " +
                "Nothing to resume in pin manager.");
        }
    }

    /**
     * Starts pinning the FilteredCollection by creating a PinCollectionOperationList which will be prioritized.
     *
     * @param collectionElement the CollectionElement of which the FilteredCollection is associated. This is needed
     * to obtain information needed to find assets associated with the Collection.
     * @param collection the collection to be pinned.
     * @return the newly created PinCollectionOperationList, or the existing matching operation if a new one was
     * not created.
     */
    public synchronized Operation pinCollection(final CollectionElement collectionElement, final FilteredCollection
        collection) {

        final String collectionId = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

        boolean startNewOperation = false;
        FilteredCollection collectionToPause = null;
        CollectionToPin matchingCollectionToPin = null;
        Operation returnedOperation = null;
        Operation matchingOperation = null;

        //Try and find a match in the pending stack, starting from the top
        for (int i = _pendingCollectionsStack.size() - 1; i >= 0; --i) {
            CollectionToPin currentCollectionToPin = _pendingCollectionsStack.get(i);
            if (currentCollectionToPin.collection == collection) {
                matchingCollectionToPin = currentCollectionToPin;
                matchingOperation = _pendingPinOperationsMap.get(matchingCollectionToPin.collection);

                DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for "
                    + "FilteredCollection %s", i, collectionId);

                // A stack entry with no operation fails the check below. The call then falls into
                // the new-entry branch, which pushes another CollectionToPin for the same
                // collection.
                if (matchingOperation == null) {
                    DpsLog.w(
                        DpsLogCategory.PINNING,
                        "Found a matching FilteredCollection but not a matching Operation when trying"
                            + " to pin FilteredCollection %s", collectionId);
                }
                break;
            }
        }

        //We found a matching collection and operation so check if it is at the top of the stack
        if (matchingCollectionToPin != null && matchingOperation != null) {
            // peek() cannot fail here, because a match was found in the stack.
            boolean isMatchAtTheTopOfTheStack = _pendingCollectionsStack.peek().collection == matchingCollectionToPin
                .collection;

            if (!isMatchAtTheTopOfTheStack) {
                collectionToPause = _pendingCollectionsStack.peek().collection;
            }

            // A failed operation is dropped from the map and rebuilt on the same CollectionToPin,
            // which keeps its current place in the stack. Any later removal from the old operation
            // is ignored, because the handler's identity check no longer matches.
            if (matchingOperation.getState() == OperationState.FAILED) {
                DpsLog.d(
                    DpsLogCategory.PINNING, "Matching Operation previously failed to pin. " +
                    "Creating a new Operation for collection %s",
                    collectionId);
                _pendingPinOperationsMap.remove(matchingCollectionToPin.collection);
                startNewOperation = true;
            } else if (!isMatchAtTheTopOfTheStack) {

                DpsLog.d(
                    DpsLogCategory.PINNING, "Resuming Operation with state %s and was "
                        + "not at the top of the stack for collection %s",
                    matchingOperation.getState(), collectionId);
                //Removed from the index and place it on top
                _pendingCollectionsStack.remove(matchingCollectionToPin);
                _pendingCollectionsStack.push(matchingCollectionToPin);

                //Resume operation
                matchingOperation.resume();
            }
            returnedOperation = matchingOperation;
        } else {
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting "
                + "a new pin Operation for collection %s", collectionId);

            //Pause if the stack was not empty
            if (!_pendingCollectionsStack.isEmpty()) {
                collectionToPause = _pendingCollectionsStack.peek().collection;
            }

            matchingCollectionToPin = new CollectionToPin(collectionElement, collection);
            _pendingCollectionsStack.push(matchingCollectionToPin);
            startNewOperation = true;
        }

        //Pause the last operation
        if (collectionToPause != null) {
            // The operation to pause is found through the map. A collection with no stored
            // operation only logs a warning.
            PinCollectionOperationList lastOperation = _pendingPinOperationsMap.get(collectionToPause);
            if (lastOperation != null) {
                DpsLog.d(DpsLogCategory
                             .PINNING, "Pausing pin Operation from collection %s", lastOperation
                    .getCollection().getId());
                lastOperation.pause();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation " +
                    "was not found for collection %s", collectionToPause.getId());
            }
        }

        //If desired, create a new operation and add it to the Map. Prioritize this operation.
        if (startNewOperation) {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new pin Operation for collection %s", collectionId);

            final FilteredCollection collection1 = collection;
            returnedOperation = _operationFactory.createPinCollectionOperationList(collectionElement, collection);
            matchingCollectionToPin.setOperation((PinCollectionOperationList) returnedOperation,
                                                 new Signal.Handler<Operation<OperationProgress>>() {
                                                     @Override
                                                     public void onDispatch(
                                                         Operation<OperationProgress> operation) {
                                                         // Takes the manager's lock because the handler
                                                         // changes the shared map and stack. The identity
                                                         // check ignores operations that have been replaced
                                                         // or removed, such as a failed operation that was
                                                         // rebuilt on retry or one removed by
                                                         // unpinCollection.
                                                         synchronized (PinManager.this) {
                                                             if (_pendingPinOperationsMap.get(collection1) ==
                                                                 operation) {
                                                                 OperationState state = operation.getState();
                                                                 // A FAILED operation stays in the stack and map for
                                                                 // retry unless the collection has PINNED_WITH_ERROR
                                                                 // set; every other outcome removes the entry and
                                                                 // starts the next one. For example, COMPLETED
                                                                 // removes the entry, resumes the next one and tracks
                                                                 // the download.
                                                                 if (state == OperationState.FAILED
                                                                     && !collection1.isPinStateSet(
                                                                     FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                                                                     DpsLog.d(
                                                                         DpsLogCategory.PINNING,
                                                                         "Pin Operation failed. "
                                                                             + "Keeping Operation to retry later for collection %s",
                                                                         collectionId);
                                                                 } else {
                                                                     DpsLog.d(DpsLogCategory.PINNING, "Pin " +
                                                                         "Operation " +
                                                                         "completed with state %s for " +
                                                                         "collection %s", state,
                                                                         collectionId);
                                                                     removeCollectionAndBeginNextPinInStack(
                                                                         collection1);
                                                                 }

                                                                 if (state == OperationState.COMPLETED) {
                                                                     _collectionEvents
                                                                         .trackDownloadCompleteByPinning(
                                                                             collection1);
                                                                 } else if (state == OperationState.FAILED) {
                                                                     ExceptionUtils.DownloadFailureType failureType =
                                                                         _exceptionUtils
                                                                             .getDownloadFailureType(
                                                                                 operation
                                                                                     .getThrowable());

                                                                     // NETWORK failures send no analytics event,
                                                                     // FULL_DISK reports that storage ran out and OTHER
                                                                     // reports a general error.
                                                                     switch (failureType) {
                                                                         case NETWORK:
                                                                             break;
                                                                         case FULL_DISK:
                                                                             _collectionEvents
                                                                                 .trackDownloadTerminatedByNoStorage(
                                                                                     collection1);
                                                                             break;
                                                                         case OTHER:
                                                                             _collectionEvents
                                                                                 .trackDownloadTerminatedByError(
                                                                                     collection1);
                                                                             break;
                                                                         default:
                                                                             DpsLog.e(
                                                                                 DpsLogCategory.PINNING,
                                                                                 "Unhandled failure type " +
                                                                                     failureType);
                                                                             break;
                                                                     }
                                                                 }
                                                             } else {
                                                                 DpsLog.w(
                                                                     DpsLogCategory.PINNING,
                                                                     "Operation completed but was not " +
                                                                         "found in the pending Operations map. %s",
                                                                     collectionId);
                                                             }
                                                         }
                                                     }
                                                 });

            // The operation is stored before start() so that the handler's identity check matches
            // even if the operation finishes right away. This also replaces any earlier entry for
            // the collection.
            _pendingPinOperationsMap.put(collection, (PinCollectionOperationList) returnedOperation);

            _operationAddedSignal.dispatch(collection);

            try {
                // A freshly created operation should never be started twice, so this case is only
                // logged.
                returnedOperation.start();
            } catch (Operation.DoubleStartException e) {
                DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
            }
        }

        return returnedOperation;
    }

    /**
     * Unpins a collection.
     *
     * @param collection
     *            the collection to unpin.
     * @return the resumed operation that unpins the collection.
     */
    public Operation unpinCollection(final FilteredCollection collection) {
        // Only the map and stack changes run under the lock. The unpin operation is fetched and
        // resumed even when no pin was pending.
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());
        synchronized (this) {
            if (_pendingPinOperationsMap.containsKey(collection)) {
                PinCollectionOperationList o = _pendingPinOperationsMap.get(collection);
                o.cancel();
                // Removing the cancelled entry also resumes the next operation in the stack, if
                // there is one.
                removeCollectionAndBeginNextPinInStack(collection);
            }
        }
        Operation op = collection.getOrCreateUnpinOperation();
        op.resume();
        return op;
    }

    /**
     * Unpins all collections that have a pin state.
     */
    public void unpinAllCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");
        // The stored account is cleared before the background unpin and written again only at its
        // end. If the work stops early, or no user profile exists, the preference stays null and
        // the next construction repeats this clear-out.
        _preferenceService.setString("PreflightAccountInfo", null);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                List<FilteredCollection> allCollections = _databaseUtils.getCollectionsWithoutPinState(
                    FilteredCollection.PinState.NONE,
                    "lastAccessedTime",
                    true);
                for (FilteredCollection collection : allCollections) {
                    // Remove any previously pinned collection data.
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        unpinCollection(collection);
                    }
                }
                if(MainApplication.isPreflight()) {
                    // Stores the Adobe ID of the signed-in user as the preflight account, the
                    // value the constructor checks on the next start.
                    AdobeAuthUserProfile userProfile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
                    if(userProfile != null) {
                        String adobeId = userProfile.getAdobeID();
                        _preferenceService.setString("PreflightAccountInfo", adobeId);
                    }
                }
            }
        });
    }

    /**
     * Unpins, on the executor thread, every collection with a pin state whose entitlement has been
     * lost. Entitled collections keep their pin state and operations.
     */
    public void unpinNonEntitledCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                List<FilteredCollection> allCollections = _databaseUtils.getCollectionsWithoutPinState(
                        FilteredCollection.PinState.NONE,
                        "lastAccessedTime",
                        true);
                for (FilteredCollection collection : allCollections) {
                    // Remove any previously pinned collection data.
                   if(!collection.isEntitled()) {
                       unpinCollection(collection);
                   }
                }
            }
        });
    }

    /**
     * Called from the operation handler and from unpinCollection, both of which already hold the
     * lock; the lock is reentrant, so the nested acquire succeeds.
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(FilteredCollection collection) {

        //Remove the completed operation and the collection from the index and stack if it is found.
        _pendingPinOperationsMap.remove(collection);

        // Walks up from the bottom and removes only the first entry that matches by reference.
        for (int i = 0; i <= _pendingCollectionsStack.size() - 1; ++i) {
            CollectionToPin currentCollectionToPin = _pendingCollectionsStack.get(i);
            if (currentCollectionToPin.collection == collection) {
                _pendingCollectionsStack.remove(currentCollectionToPin);
                break;
            }
        }

        // The new top is resumed unless it has failed. For example, with A (failed) below B, when
        // B completes, A becomes the top but stays idle until retryPinningIfNecessary builds a new
        // operation for it.
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin nextCollectionToPin = _pendingCollectionsStack.peek();
            Operation nextOperation = _pendingPinOperationsMap.get(nextCollectionToPin.collection);
            if (nextOperation != null) {
                //If the collection that we currently looking at as the next pin operation failed
                //then do not resume it.
                if (nextOperation.getState() != OperationState.FAILED) {
                    nextOperation.resume();
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming next pin operation in the stack for " +
                        "collection %s", nextCollectionToPin.collection.getId());
                } else {
                    DpsLog.d(
                        DpsLogCategory.PINNING, "Not resuming next pin operation in the stack "
                            + "because it failed - collection %s",
                        nextCollectionToPin.collection.getId());
                }
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match"
                             + " an existing Operation - collection %s",
                         nextCollectionToPin.collection.getId());
            }
        } else {
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    /**
     * Listeners receive the collection each time pinCollection starts a new pin operation.
     */
    public Signal<FilteredCollection> getOperationAddedSignal() {
        return _operationAddedSignal;
    }

    /**
     * Gets an existing PinCollectionOperationList for the given collection in the Pin Stack.  If no Operation is found,
     * return null
     * @param collection the collection to look for.
     * @return PinCollectionOperationList
     */
    public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection) {
        // Returns failed operations too, since those are kept in the map for retry.
        return _pendingPinOperationsMap.get(collection);
    }

    /**
     * Meant to be called when the network comes back online or the activity has resumed.
     */
    private synchronized void retryPinningIfNecessary() {
        // Only the top entry is checked. A failed entry lower in the stack waits until it reaches
        // the top.
        if (!_pendingCollectionsStack.isEmpty()) {
            CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            Operation op = _pendingPinOperationsMap.get(collectionToPin.collection);
            if (op != null && op.getState() == OperationState.FAILED) {
                // Re-pinning a failed top goes through the FAILED branch of pinCollection, which
                // builds and starts a new operation in place.
                pinCollection(collectionToPin.collectionElement, collectionToPin.collection);
            }
        }
    }

    /**
     * Pairs a collection with the element needed to rebuild its pin operation on retry. It does
     * not override equals, so stack searches and Stack.remove match only the exact instance.
     */
    private static class CollectionToPin {

        public final CollectionElement collectionElement;
        public final FilteredCollection collection;
        private PinCollectionOperationList _operation = null;
        private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;

        public CollectionToPin(CollectionElement ce, FilteredCollection c) {
            collectionElement = ce;
            collection = c;
        }

        public void setOperation(PinCollectionOperationList operation,
                                 Signal.Handler<Operation<OperationProgress>> removedHandler) {
            _operation = operation;
            _removedHandler = removedHandler;

            // Each call attaches a new handler to the given operation's removed signal. After a
            // retry replaces the operation, the old handler stays on the old operation but is
            // ignored through the identity check.
            _operation.getRemovedSignal().add(_removedHandler);
        }
    }
}
