/*
 * Parses a manifest JSON stream with Jackson into a ManifestJsonDescriptor. Resources go into a
 * map keyed by href, and shared resources go into a list in array order. Both collections are
 * always created, so missing arrays give empty ones.
 */
package wsk.key.p12.articlemodel.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import wsk.key.p12.model.vo.ManifestJsonDescriptor;
import wsk.key.p12.model.vo.Resource;

/**
 * Reads the manifest.json of an article or of a shared resource:
 *
 * <pre>
 * {
 *   "resources":       [ {"href": "...", "md5": "(base64 of the raw md5)", "length": 123}, ... ],
 *   "sharedResources": [ {"href": "(delivery href of a shared-resource descriptor)"}, ... ]
 * }
 * </pre>
 *
 * Both arrays are optional. For a shared resource the resource hrefs are delivery hrefs that start
 * with the shared resource's manifest href; for an article they are relative to the article.
 */
@Singleton
public class ManifestJsonReader
{
	private final ObjectMapper _objectMapper = new ObjectMapper();

	@Inject
	public ManifestJsonReader()
	{
	}

	/**
	 * Reads the manifest and closes the stream.
	 */
	public ManifestJsonDescriptor readManifestJson(InputStream in) throws Exception
	{
		try
		{
			JsonNode root = _objectMapper.readTree(in);
			ManifestJsonDescriptor descriptor = new ManifestJsonDescriptor();
			descriptor.resources = new HashMap<String, Resource>();
			descriptor.sharedResources = new ArrayList<Resource>();

			// path returns a missing node for an absent key, and a missing node iterates as empty,
			// so no null check is needed. A later duplicate href replaces the earlier entry.
			for (JsonNode node : root.path("resources"))
			{
				Resource resource = readResource(node);
				if (resource.href != null)
				{
					descriptor.resources.put(resource.href, resource);
				}
			}
			// Shared entries are not deduplicated, so duplicate hrefs stay in the list.
			for (JsonNode node : root.path("sharedResources"))
			{
				Resource resource = readResource(node);
				if (resource.href != null)
				{
					descriptor.sharedResources.add(resource);
				}
			}
			return descriptor;
		}
		finally
		{
			in.close();
		}
	}

	private static Resource readResource(JsonNode node)
	{
		Resource resource = new Resource();
		// textValue is null unless the field is a JSON string, so a numeric or absent href makes
		// the caller drop the entry.
		resource.href = node.path("href").textValue();
		resource.md5 = node.path("md5").textValue();
		// asLong(0) gives 0 when length is absent and also converts a numeric string such as
		// "123".
		resource.length = node.path("length").asLong(0);
		return resource;
	}
}
