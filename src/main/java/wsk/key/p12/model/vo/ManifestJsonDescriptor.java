/*
 * Holds a manifest.json's files and shared resources, plus the join rows that tie the article to
 * each shared resource.
 */
package wsk.key.p12.model.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsk.key.p12.model.joins.ArticleSharedResource;

/**
 * The parsed manifest.json of an article or of a shared resource.
 */
public class ManifestJsonDescriptor {
	public List<Resource> sharedResources;
	public Map<String, Resource> resources;
	/** Filled while the article's shared resources are resolved. Never null. */
	public Map<Resource, ArticleSharedResource> articleSharedResources = new HashMap<Resource, ArticleSharedResource>();
}
