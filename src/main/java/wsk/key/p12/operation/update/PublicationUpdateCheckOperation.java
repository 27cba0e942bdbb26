/*
 * Runs the generic update check for a publication and, before the new publication entity is built,
 * brings its top-level collection up to date. processDependencies gets the top-level collection
 * descriptor from the new publication descriptor, then gets or creates that filtered collection
 * and its unversioned reference. If that collection is not the one the current publication points
 * at, it blocks until the collection is refreshed or update-checked.
 */
package wsk.key.p12.operation.update;

import wsk.key.p12.model.Collection;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.PublicationDescriptor;

public class PublicationUpdateCheckOperation extends EntityUpdateCheckOperation {

	private UnversionedReference<Publication> _publication;

	public PublicationUpdateCheckOperation(UnversionedReference<Publication> entity)
	{
		super(entity);

		_publication = entity;
	}

	@Override
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
		PublicationDescriptor desc = (PublicationDescriptor) newDesc;

		CollectionDescriptor topLevelContentDescriptor = Publication.getTopLevelContentDescriptor(desc);
		if (topLevelContentDescriptor == null)
			throw new Exception("No top level collection in the publication descriptor");

		Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection(topLevelContentDescriptor);
		UnversionedReference<Collection> reference = _entityFactory.getOrCreateUnversionedReference(topLevelContentDescriptor.entityId, topLevelCollection);

		// Matching entity ids mean the current publication already uses this collection, so
		// nothing more is done.
		if (!_publication.getCurrent().getTopLevelContent().getContentElement().getEntityId().equals(topLevelCollection.getEntityId()))
		{
			// A shell is refreshed, anything else gets an update check; waitForCompletion keeps
			// either step synchronous, so the publication is stored only afterwards.
			if (reference.getCurrent().isShell())
				reference.getCurrent().refresh().waitForCompletion();
			else
				reference.checkForUpdate(true, false).waitForCompletion();
		}
	}
}
