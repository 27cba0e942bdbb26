/*
 * Parses a folio XML into the same ParsedArticle the article reader produces, turning each page
 * element into one tile. readFolioXml moves a running offset through the pages, down the column
 * for vertical layout or across for horizontal. It reuses ArticleXmlReader's static helpers for
 * attributes, assets and each page's overlay children. The article dimension is set only after all
 * pages are read, from the final offset.
 */
package wsk.key.p12.articlemodel.parser;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;

import android.graphics.Rect;

import wsk.key.p12.articlemodel.Asset;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.LayoutType;
import wsk.key.p12.utils.BaseXmlParser;

/**
 * Reads the Folio.xml of a legacy article. A folio is a stack of pages, each as wide as the folio,
 * laid out one below the other (or side by side with layout="horizontal"); every page becomes a
 * tile:
 *
 * <pre>
 * &lt;folio width="768" height="1024" layout="vertical" orientation="portrait|landscape|both"&gt;
 *   &lt;page src="page0.jpg" thumb="thumb0.jpg" height="1024"&gt;
 *     (overlay elements as in Article.xml)
 *   &lt;/page&gt;
 * &lt;/folio&gt;
 * </pre>
 *
 * A page without a height takes the folio height. The article size is the size of the whole stack.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser
{
	@Inject
	public FolioXmlReader()
	{
	}

	/**
	 * Reads the folio XML and closes the stream.
	 *
	 * @param articleRoot the folder the sources are relative to
	 */
	public ArticleXmlReader.ParsedArticle readFolioXml(InputStream in, File articleRoot) throws Exception
	{
		try
		{
			XmlPullParser parser = createParser(in);
			ArticleXmlReader.ParsedArticle article = new ArticleXmlReader.ParsedArticle();

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "folio");
			final int pageWidth = ArticleXmlReader.intAttribute(parser, "width", 0);
			final int pageHeight = ArticleXmlReader.intAttribute(parser, "height", 0);
			article.layoutType = ArticleXmlReader.readLayoutType(parser.getAttributeValue(null, "layout"));
			article.supportedOrientations = ArticleXmlReader.readOrientations(parser.getAttributeValue(null, "orientation"));
			final boolean horizontal = article.layoutType == LayoutType.HORIZONTAL;

			int offset = 0;
			int maxHeight = 0;
			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				if ("page".equals(parser.getName()))
				{
					// A page's own height overrides the folio height, which serves as the default.
					int height = ArticleXmlReader.intAttribute(parser, "height", pageHeight);
					// Example, vertical with width 768: pages of height 1024 and 512 get bounds
					// (0,0,768,1024) and (0,1024,768,1536), and the offset ends at 1536. In
					// horizontal layout every page is pageWidth wide.
					Rect bounds = horizontal
							? new Rect(offset, 0, offset + pageWidth, height)
							: new Rect(0, offset, pageWidth, offset + height);
					offset += horizontal ? pageWidth : height;
					// Used only for horizontal layout, where the stack is as tall as its tallest
					// page.
					maxHeight = Math.max(maxHeight, height);

					Asset content = ArticleXmlReader.readAsset(parser, articleRoot, false);
					String thumb = parser.getAttributeValue(null, "thumb");
					// The thumb is resolved as a local file even if it has a scheme, whereas
					// readAsset drops a remote src and leaves content null.
					Asset thumbnail = thumb == null ? null : new Asset(thumb, null, ArticleXmlReader.localUri(articleRoot, thumb));
					article.tiles.add(ArticleXmlReader.readTileChildren(parser, bounds, articleRoot, content, thumbnail));
				}
				else
				{
					skipTag(parser);
				}
			}
			// With no pages the offset stays 0, giving a height of 0 (vertical) or a width of 0
			// (horizontal).
			article.dimension = horizontal ? new Dimension(offset, maxHeight) : new Dimension(pageWidth, offset);
			return article;
		}
		finally
		{
			in.close();
		}
	}
}
