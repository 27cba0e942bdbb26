/*
 * Holds the publication-level fields, with the top-level collection for each device class.
 */
package wsk.key.p12.model.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicationDescriptor extends EntityDescriptor {
	public String title;
	public List<String> productIds;
	public Boolean socialSharingEnabled;
	/**
	 * Keyed "topLevelContent", "topLevelTabletContent" or "topLevelPhoneContent". Never null.
	 */
	public Map<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
}
