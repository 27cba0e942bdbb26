/*
 * Maps model entities to versioned media-type strings. getMimeType tests the entity against six
 * model types in turn and returns the matching static constant. Any other entity, including null,
 * logs an error and returns null. The class is a singleton with an empty injectable constructor,
 * so it can be injected wherever this lookup is needed.
 */
package wsk.key.p12.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Banner;
import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.Entity;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.Publication;

@Singleton
public class VersionedEntityMimeTypes {
	@Inject
	public VersionedEntityMimeTypes() {
		
	}
	public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
	public static String VIEW = "application/vnd.adobe.view+json; version=1";
	public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=1";
	public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
	public static String ARTICLE = "application/vnd.adobe.article+json; version=1";
	public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
	public static String BANNER = "application/vnd.adobe.banner+json; version=1";
	public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
	
	public String getMimeType(Entity entity) {
		String entityMimeType = null;
		// The checks run in order and the first match wins, so an entity that is an instance of
		// more than one listed type gets the earlier constant; for example, a Collection returns
		// VIEW.
		if (entity instanceof Publication)
			entityMimeType = VersionedEntityMimeTypes.PUBLICATION;
		else if (entity instanceof Collection)
			entityMimeType = VersionedEntityMimeTypes.VIEW;
		else if (entity instanceof Layout)
			entityMimeType = VersionedEntityMimeTypes.LAYOUT;
		else if (entity instanceof Article)
			entityMimeType = VersionedEntityMimeTypes.ARTICLE;
		else if (entity instanceof Banner)
			entityMimeType = VersionedEntityMimeTypes.BANNER;
		else if (entity instanceof CardTemplate)
			entityMimeType = VersionedEntityMimeTypes.CARD_TEMPLATE;
		else
			DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found");
		// Callers must handle null, which is returned for unmatched entities after the error has
		// been logged.
		return entityMimeType;
	}
}
