/*
 * Holds one page of child content together with the total item count across all pages.
 */
package wsk.key.p12.model.vo;

import java.util.List;

/**
 * One page of a collection's elements, with its "next"/"prev" links.
 */
public class ElementsDescriptor extends EntityDescriptor {
	public Integer totalNumberOfItems;
	public List<ContentDescriptor> elements;
}
