/*
 * Adds a collection's first elements page, layout, card templates, navigation and download
 * settings to the shared content fields. It also holds restricted-collection and visibility data.
 */
package wsk.key.p12.model.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import wsk.key.p12.entitlement.ContentVisibilityResponse;

public class CollectionDescriptor extends ContentDescriptor {
	public List<String> keywords;
	public ElementsDescriptor elements;
	public Boolean isIssue;
	public String openTo;
	/**
	 * Null when the service gives no limit.
	 */
	public Integer maxSize;
	public Boolean horizontalNavigation;
	public String readingPosition;
	public Boolean allowDownload;
	public LayoutDescriptor layout;
	public ArrayList<CardTemplateDescriptor> cardTemplates;
	/** entityId to metadata, from restrictedCollectionsIndex.index. */
	public HashMap<String, String> restrictedCollectionMap;
	/** Set in code from the entitlement server's visibility answer. */
	public ContentVisibilityResponse contentVisibilityResponse;
}
