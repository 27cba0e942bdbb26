/*
 * Holds the identity, version, timestamps and links common to every delivery-service entity.
 * Subclasses add the fields for their own type.
 */
package wsk.key.p12.model.vo;

import java.util.Date;
import java.util.Map;

/**
 * Plain holder for the fields every delivery-service entity carries. Filled by hand by
 * EntityDeliveryServiceParser, or built in code for shells and sideloaded content.
 */
public class EntityDescriptor {
	public String name;
	public String entityId;
	public String version;
	public String publicationId;
	public String url;
	public Date published;
	public Date created;
	public Date modified;
	/**
	 * Keyed by link name, such as "self" or "browsePage". selfHref is derived from these links.
	 */
	public Map<String, LinkDescriptor> links;
	/**
	 * The "browsePage" link if present, else the "self" link. It names this exact version and keys
	 * the entity id.
	 */
	public String selfHref;
	public String sortValue;
	/**
	 * Marks a descriptor that stands for an entity whose full fields have not been filled.
	 */
	public boolean isShell;
	/**
	 * Set in code for content read from local folders; never parsed.
	 */
	public boolean isSideloaded;
}
