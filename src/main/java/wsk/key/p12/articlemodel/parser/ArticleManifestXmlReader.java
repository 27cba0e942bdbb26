/*
 * Parses a manifest XML stream into an ArticleManifestDescriptor: the root element's index
 * attributes, a map of resources keyed by href, and an array of shared resources.
 * readArticleManifestXml walks the root's children with nextTag and hands each resources or
 * sharedResources element to readResources. readResources collects one Resource per resource child
 * and returns with the parser on the list's end tag, so the outer loop can go on to the next
 * sibling. Parser creation and skipTag come from BaseXmlParser.
 */
package wsk.key.p12.articlemodel.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import wsk.key.p12.model.vo.ArticleManifestDescriptor;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.utils.BaseXmlParser;

/**
 * Reads an article's manifest.xml:
 *
 * <pre>
 * &lt;manifest indexType="text/html" indexHRef="index.html"&gt;      (both attributes optional)
 *   &lt;resources&gt;
 *     &lt;resource href="Article.xml" md5="(base64 of the raw md5)" length="(bytes)"/&gt;
 *   &lt;/resources&gt;
 *   &lt;sharedResources&gt;                                           (optional)
 *     &lt;resource href="..." md5="..." length="..."/&gt;
 *   &lt;/sharedResources&gt;
 * &lt;/manifest&gt;
 * </pre>
 *
 * Resource hrefs are relative to the article root and are the keys of the resources map exactly as
 * written. Unknown elements are skipped.
 */
@Singleton
public class ArticleManifestXmlReader extends BaseXmlParser
{
	@Inject
	public ArticleManifestXmlReader()
	{
	}

	/**
	 * Reads the manifest and closes the stream.
	 */
	public ArticleManifestDescriptor readArticleManifestXml(InputStream in) throws Exception
	{
		try
		{
			XmlPullParser parser = createParser(in);
			ArticleManifestDescriptor manifest = new ArticleManifestDescriptor();
			// The map is created before parsing, so a manifest without a resources element still
			// yields an empty map; sharedResources is left as the descriptor's default when that
			// element is absent.
			manifest.resources = new HashMap<String, Resource>();

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "manifest");
			manifest.indexType = parser.getAttributeValue(null, "indexType");
			manifest.indexHRef = parser.getAttributeValue(null, "indexHRef");

			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if ("resources".equals(name))
				{
					for (Resource resource : readResources(parser))
					{
						// A later resource with the same href replaces the earlier one in the map.
						manifest.resources.put(resource.href, resource);
					}
				}
				else if ("sharedResources".equals(name))
				{
					List<Resource> shared = readResources(parser);
					// A second sharedResources element replaces the array built from the first.
					manifest.sharedResources = shared.toArray(new Resource[shared.size()]);
				}
				else
				{
					skipTag(parser);
				}
			}
			return manifest;
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads the resource children of the current element, leaving the parser on its end tag.
	 */
	private static List<Resource> readResources(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		List<Resource> resources = new ArrayList<Resource>();
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if ("resource".equals(parser.getName()))
			{
				Resource resource = new Resource();
				resource.href = parser.getAttributeValue(null, "href");
				resource.md5 = parser.getAttributeValue(null, "md5");
				String length = parser.getAttributeValue(null, "length");
				// A missing length counts as 0, and a non-numeric one throws NumberFormatException
				// out of the read.
				resource.length = length == null ? 0 : Long.parseLong(length.trim());
				// Entries without an href are dropped from both lists.
				if (resource.href != null)
				{
					resources.add(resource);
				}
			}
			// Called for every child, resource or not, so nested content is passed over before the
			// next nextTag call.
			skipTag(parser);
		}
		return resources;
	}
}
