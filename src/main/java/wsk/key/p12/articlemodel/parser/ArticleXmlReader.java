/*
 * Parses an article layout XML into a ParsedArticle: the root's size, layout and orientation
 * attributes, then one TileData per tile element. Each tile's bounds come from its x, y, width and
 * height. readTileChildren collects the tile's content, thumbnail and overlay children, and
 * overlays go through readOverlay, which gathers the main source and any asset children as local
 * Assets. The static helpers are also called by FolioXmlReader, so changing them changes both
 * formats. Each reading step leaves the parser on the end tag of the element it consumed, which
 * the nextTag loops rely on.
 */
package wsk.key.p12.articlemodel.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.graphics.Rect;
import android.net.Uri;

import wsk.key.p12.articlemodel.Asset;
import wsk.key.p12.articlemodel.AudioOverlay;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.HtmlAsset;
import wsk.key.p12.articlemodel.LayoutType;
import wsk.key.p12.articlemodel.Overlay;
import wsk.key.p12.articlemodel.SupportedOrientations;
import wsk.key.p12.articlemodel.TileData;
import wsk.key.p12.articlemodel.VideoOverlay;
import wsk.key.p12.articlemodel.WebviewOverlay;
import wsk.key.p12.utils.BaseXmlParser;

/**
 * Reads an article's Article.xml into its size, layout, orientations and tiles:
 *
 * <pre>
 * &lt;article width="1024" height="1536" layout="vertical|horizontal" orientation="portrait|landscape|both"&gt;
 *   &lt;tile x="0" y="0" width="1024" height="768"&gt;
 *     &lt;content src="tile0.jpg" type="image|html" width="1024" height="768"/&gt;
 *     &lt;thumbnail src="thumb0.jpg" width="256" height="192"/&gt;                (optional)
 *     &lt;webview id="w1" src="web/index.html" autoStart="true" autoStartDelay="0" scaleContentToFit="true"
 *              transparentBackground="false" userInteractionEnabled="true" trusted="false"
 *              contentDescription="..."&gt;
 *       &lt;asset src="web/style.css"/&gt;                                           (further local files)
 *     &lt;/webview&gt;
 *     &lt;video id="v1" src="movie.mp4" autoStart="false"/&gt;
 *     &lt;audio id="a1" src="sound.mp3" autoStart="false"/&gt;
 *   &lt;/tile&gt;
 * &lt;/article&gt;
 * </pre>
 *
 * Sources are relative to the article root; a source with a scheme ("http://...") is remote and is
 * not downloaded. Unknown elements are skipped.
 */
@Singleton
public class ArticleXmlReader extends BaseXmlParser
{
	/**
	 * The parsed form of an article's layout file.
	 */
	public static class ParsedArticle
	{
		public Dimension dimension;
		/**
		 * These defaults hold only until readArticleXml overwrites them from the root attributes;
		 * a missing or unrecognised value maps to the same defaults.
		 */
		public LayoutType layoutType = LayoutType.VERTICAL;
		public SupportedOrientations supportedOrientations = SupportedOrientations.BOTH;
		/**
		 * Tiles are kept in document order.
		 */
		public final List<TileData> tiles = new ArrayList<TileData>();
	}

	@Inject
	public ArticleXmlReader()
	{
	}

	/**
	 * Reads the article XML and closes the stream.
	 *
	 * @param articleRoot the folder the sources are relative to
	 */
	public ParsedArticle readArticleXml(InputStream in, File articleRoot) throws Exception
	{
		try
		{
			XmlPullParser parser = createParser(in);
			ParsedArticle article = new ParsedArticle();

			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "article");
			// A missing width or height gives 0, and a non-numeric one throws
			// NumberFormatException.
			article.dimension = new Dimension(intAttribute(parser, "width", 0), intAttribute(parser, "height", 0));
			article.layoutType = readLayoutType(parser.getAttributeValue(null, "layout"));
			article.supportedOrientations = readOrientations(parser.getAttributeValue(null, "orientation"));

			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				if ("tile".equals(parser.getName()))
				{
					// The Rect starts from x and y, and right and bottom are offsets from them:
					// x=0, y=768, width=1024, height=768 gives (0, 768, 1024, 1536).
					Rect bounds = new Rect(intAttribute(parser, "x", 0), intAttribute(parser, "y", 0), 0, 0);
					bounds.right = bounds.left + intAttribute(parser, "width", 0);
					bounds.bottom = bounds.top + intAttribute(parser, "height", 0);
					// No default content or thumbnail is passed, so a tile without those children
					// gets null ones.
					article.tiles.add(readTileChildren(parser, bounds, articleRoot, null, null));
				}
				else
				{
					skipTag(parser);
				}
			}
			return article;
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads the content, thumbnail and overlay children of the current element, leaving the parser
	 * on its end tag. The given content and thumbnail are used when no child names them.
	 */
	static TileData readTileChildren(XmlPullParser parser, Rect bounds, File articleRoot, Asset content, Asset thumbnail)
			throws XmlPullParserException, IOException
	{
		List<Overlay> overlays = new ArrayList<Overlay>();
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			String name = parser.getName();
			if ("content".equals(name))
			{
				// The type is matched ignoring case, and anything but html, including no type,
				// gives a plain Asset. A remote or missing src yields null, which replaces any
				// default the caller passed in.
				content = readAsset(parser, articleRoot, "html".equalsIgnoreCase(parser.getAttributeValue(null, "type")));
				// readAsset only reads attributes, so the element's body still has to be skipped.
				skipTag(parser);
			}
			else if ("thumbnail".equals(name))
			{
				thumbnail = readAsset(parser, articleRoot, false);
				skipTag(parser);
			}
			else
			{
				// Element names are matched ignoring case. application is known to the enum, but
				// readOverlay returns null for it, so it is skipped like an unknown element.
				OverlayType type = OverlayType.fromElementName(name);
				Overlay overlay = type == null ? null : readOverlay(parser, type, articleRoot);
				if (overlay != null)
				{
					overlays.add(overlay);
				}
				else
				{
					skipTag(parser);
				}
			}
		}
		return new TileData(bounds, content, thumbnail, overlays);
	}

	/**
	 * Reads an overlay element including its asset children, leaving the parser on its end tag.
	 * Returns null, with the parser still on the start tag, for a type that has no overlay class.
	 */
	private static Overlay readOverlay(XmlPullParser parser, OverlayType type, File articleRoot)
			throws XmlPullParserException, IOException
	{
		// Returning before reading anything leaves the parser on the start tag, so the caller can
		// skip the element.
		if (type != OverlayType.WEBVIEW && type != OverlayType.VIDEO && type != OverlayType.AUDIO)
		{
			return null;
		}
		final String id = parser.getAttributeValue(null, "id");
		final String src = parser.getAttributeValue(null, "src");
		final boolean autoStart = booleanAttribute(parser, "autoStart", false);
		// Defaults differ per attribute: scaleContentToFit and userInteractionEnabled are true
		// when absent, the others false. Boolean.parseBoolean turns any value other than a
		// case-insensitive "true" into false.
		final boolean scaleContentToFit = booleanAttribute(parser, "scaleContentToFit", true);
		final boolean transparentBackground = booleanAttribute(parser, "transparentBackground", false);
		final boolean userInteractionEnabled = booleanAttribute(parser, "userInteractionEnabled", true);
		final boolean trusted = booleanAttribute(parser, "trusted", false);
		final int autoStartDelay = intAttribute(parser, "autoStartDelay", 0);
		final String contentDescription = parser.getAttributeValue(null, "contentDescription");

		List<Asset> assets = new ArrayList<Asset>();
		Uri uri = null;
		// A remote src becomes the overlay's URI but no asset. A local src becomes both the first
		// asset and, as a file URI under articleRoot, the URI.
		if (src != null)
		{
			if (isRemote(src))
			{
				uri = Uri.parse(src);
			}
			else
			{
				Asset main = new Asset(src, null, localUri(articleRoot, src));
				assets.add(main);
				uri = main.uri;
			}
		}
		// Asset children follow the main source in the list; remote or src-less ones are left out.
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if ("asset".equals(parser.getName()))
			{
				Asset asset = readAsset(parser, articleRoot, false);
				if (asset != null)
				{
					assets.add(asset);
				}
			}
			skipTag(parser);
		}

		switch (type)
		{
			case WEBVIEW:
				return new WebviewOverlay(id, assets, uri, scaleContentToFit, transparentBackground, userInteractionEnabled,
						autoStart, autoStartDelay, trusted, contentDescription);
			case VIDEO:
				return new VideoOverlay(id, assets, uri, autoStart);
			// Only AUDIO reaches this branch, because the check at the top returned for every type
			// other than these three.
			default:
				return new AudioOverlay(id, assets, uri, autoStart);
		}
	}

	/**
	 * Reads the src, width and height attributes of the current element. Null without a local src.
	 */
	static Asset readAsset(XmlPullParser parser, File articleRoot, boolean html)
	{
		String src = parser.getAttributeValue(null, "src");
		if (src == null || isRemote(src))
		{
			return null;
		}
		int width = intAttribute(parser, "width", -1);
		int height = intAttribute(parser, "height", -1);
		// The size is kept only when both width and height are present and non-negative. A missing
		// one defaults to -1 and drops the size.
		Dimension size = (width >= 0 && height >= 0) ? new Dimension(width, height) : null;
		Uri uri = localUri(articleRoot, src);
		return html ? new HtmlAsset(src, size, uri) : new Asset(src, size, uri);
	}

	static Uri localUri(File articleRoot, String source)
	{
		return Uri.fromFile(new File(articleRoot, source));
	}

	private static boolean isRemote(String source)
	{
		// Any colon counts as a scheme, so a relative path containing a colon is treated as remote
		// too.
		return source.contains(":");
	}

	static LayoutType readLayoutType(String value)
	{
		// Only "horizontal", in any case, gives HORIZONTAL; a missing or different value gives
		// VERTICAL.
		return "horizontal".equalsIgnoreCase(value) ? LayoutType.HORIZONTAL : LayoutType.VERTICAL;
	}

	static SupportedOrientations readOrientations(String value)
	{
		if ("landscape".equalsIgnoreCase(value))
		{
			return SupportedOrientations.LANDSCAPE_ONLY;
		}
		if ("portrait".equalsIgnoreCase(value))
		{
			return SupportedOrientations.PORTRAIT_ONLY;
		}
		// Null and unrecognised values fall through to BOTH.
		return SupportedOrientations.BOTH;
	}

	static int intAttribute(XmlPullParser parser, String name, int defaultValue)
	{
		String value = parser.getAttributeValue(null, name);
		// Whitespace is trimmed before parsing, and a non-numeric value throws
		// NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	static boolean booleanAttribute(XmlPullParser parser, String name, boolean defaultValue)
	{
		String value = parser.getAttributeValue(null, name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
