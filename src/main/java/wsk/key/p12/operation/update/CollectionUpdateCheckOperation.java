/*
 * Checks a filtered collection for a newer version and attaches content visibility data before
 * storing it. doWork gets the latest descriptor through the inherited getLatestVersion. It then
 * either reuses the visibility map and hash of the stored latest entity, or asks the injected
 * helper for a fresh visibility response and records that response's expiry on the reference.
 * Dependencies go to the helper only when the entity factory has no filtered collection for the
 * descriptor. Unlike the parent doWork, the factory's entity is set as latest even when the
 * descriptor matches the current one.
 */
package wsk.key.p12.operation.update;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.ContentVisibilityResponse;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollectionData;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.operation.helpers.CollectionDependencyHelper;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation {

	@Inject
	CollectionDependencyHelper					_helper;

	/**
	 * Passed unchanged to the helper's updateDependencies.
	 */
	private boolean 							_isTopLevelCollection;
	/**
	 * When true, the cached visibility data is never reused and the helper is always asked.
	 */
	private boolean                             _forceVisibilityCheck;
	/**
	 * The same reference the parent holds, typed as FilteredCollection so the visibility expiry
	 * and auto-update flags can be reached without casts.
	 */
	private UnversionedReference<FilteredCollection>	_collection;

	public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceVisibilityCheck) {
		super(collection);

		_collection = collection;
		_isTopLevelCollection = isTopLevelCollection;
		_forceVisibilityCheck = forceVisibilityCheck;
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_collection.getCurrent()));

		// The cast relies on the reference's entity parsing into a CollectionDescriptor; any other
		// descriptor type throws ClassCastException here.
		CollectionDescriptor desc = (CollectionDescriptor) getLatestVersion();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_collection.getCurrent()));

		// The parent tolerates a null descriptor by doing nothing, but this path needs one, so it
		// fails the operation instead.
		if(desc == null) {
            throw new Throwable("Get latest version did not produce a new descriptor.");
        }

        //check to see if we have an unexpired visibility response to use
        if(!_forceVisibilityCheck && _collection.getLatest().getEdsCollection().isSame(desc) && _collection.getVisibilityExpireTimestamp() > System.currentTimeMillis()
            && !_collection.shouldForceAutoUpdate() && !_collection.shouldTryAutoUpdate()) {
            // Reached only when all five conditions hold, e.g. an expiry of 65000 with a current
            // time of 60000 and no auto-update flag set; if the stored data is null, the
            // descriptor's visibility response is left as parsed.
            FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();

            if (previousData != null) {
                desc.contentVisibilityResponse = new ContentVisibilityResponse();
                desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
            }
        }
        else {
            desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);

            if (desc.contentVisibilityResponse != null) {
                // The expiry is timestamp plus duration, e.g. 5000 + 60000 gives 65000; a null
                // response leaves the previous expiry in place.
                _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
            }
        }

        if ( !_entityFactory.hasFilteredCollection(desc)) {
            processDependencies(desc);
        }

        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();
        _collection.setLatest(latestEntity);


		// Completion is marked before the reference is persisted so the stored state includes it.
		_collection.updateCompleted();
		_collection.persist();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_collection.getCurrent()));
	}

	/**
	 * The third argument is true when there is no visibility map, either because no response
	 * exists or because its map is null.
	 */
	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
		CollectionDescriptor cd = (CollectionDescriptor) newDesc;
		_helper.updateDependencies((CollectionDescriptor) newDesc, _isTopLevelCollection, cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
	}

	@Override
	public String getThreadDescription() {
		return _collection.toString();
	}

}
