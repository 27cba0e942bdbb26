/*
 * Holds one named link of an entity: its href, optional image downsamples, and any further fields
 * kept untyped.
 */
package wsk.key.p12.model.vo;

import java.util.HashMap;

public class LinkDescriptor {
	public String name;
	public String href;
	public DownSamplesLinkDescriptor downSamplesDescriptor;
	/**
	 * Other link fields as text, e.g. "entityId"; for the "cardTemplates" link the list of
	 * CardTemplateDescriptor shells under that key.
	 */
	public HashMap<String, Object> otherData;
}
