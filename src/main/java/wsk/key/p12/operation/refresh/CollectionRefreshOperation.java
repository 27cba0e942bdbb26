/*
 * Refreshes a collection as any entity is refreshed, but first has the injected helper update the
 * dependencies of the fetched collection descriptor.
 */
package wsk.key.p12.operation.refresh;

import javax.inject.Inject;

import wsk.key.p12.model.Collection;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.operation.helpers.CollectionDependencyHelper;

public class CollectionRefreshOperation extends EntityRefreshOperation {

	@Inject
	CollectionDependencyHelper _helper;

	//Fields

	private final Collection _collection;

	//Constructors

	public CollectionRefreshOperation(final Collection collection) {
		super(collection);
		_collection = collection;
	}

	//Overrides

	@Override
	protected void processDependencies(final EntityDescriptor newDesc)
		throws Throwable {
		// The cast assumes every refreshed descriptor here is a CollectionDescriptor; any other
		// type throws ClassCastException before the helper runs.
		final CollectionDescriptor cd = (CollectionDescriptor)newDesc;
		// The last flag is true when either contentVisibilityResponse or its contentVisibilityMap
		// is null.
		_helper.updateDependencies(
			(CollectionDescriptor)newDesc,
			false,
			(cd.contentVisibilityResponse == null ||
			cd.contentVisibilityResponse.contentVisibilityMap == null)
		);
	}

	//Interface methods

	@Override
	public String getThreadDescription() {
		return _collection.toString();
	}
}
