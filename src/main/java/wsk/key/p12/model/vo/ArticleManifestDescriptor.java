/*
 * Holds an article manifest's file map, shared resources and index page, and tells whether that
 * index is an HTML page.
 */
package wsk.key.p12.model.vo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The parsed manifest.xml of an article. Stored with the article row, hence Serializable.
 */
public class ArticleManifestDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String HTML_INDEX_TYPE = "text/html";

	/** Keyed by href, exactly as the asset sources name the files. */
	public HashMap<String, Resource> resources;
	public Resource[] sharedResources;
	public String indexType;
	/** Index page, relative to the article root. */
	public String indexHRef;

	/**
	 * Calls equals on the constant, so a null indexType gives false rather than throwing.
	 */
	public boolean isHtmlIndexType() {
		return HTML_INDEX_TYPE.equals(indexType);
	}
}
