/*
 * Works out an element's kind by class test, and toString gives back the type name used to load
 * that kind of element.
 */
package wsk.key.p12.model.enums;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.Banner;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;

/**
 * Kind of content a collection element points at. The constant names are stored in the database;
 * toString gives the type names ContentElement.queryById understands.
 */
public enum EntityType {
	ARTICLE("Article"), BANNER("Banner"), VIEW("Collection"), FILTERED_COLLECTION("FilteredCollection");

	private final String _typeName;

	EntityType(String typeName) {
		_typeName = typeName;
	}

	/**
	 * The checks go from the most specific class to the least; any other kind of element, and
	 * null, give null.
	 */
	public static EntityType parse(ContentElement<?> element) {
		if (element instanceof Article) return ARTICLE;
		if (element instanceof Banner) return BANNER;
		// A filtered collection is also a Collection, so it is tested first.
		if (element instanceof FilteredCollection) return FILTERED_COLLECTION;
		if (element instanceof Collection) return VIEW;
		return null;
	}

	@Override
	public String toString() {
		return _typeName;
	}
}
