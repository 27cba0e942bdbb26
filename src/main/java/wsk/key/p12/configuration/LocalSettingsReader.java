/*
 * Reads the Android section of the bundled application-settings XML into a flat map of settings.
 * getSettings opens the raw resource and hands it to AppSettingsXmlParser. The parser descends
 * through nested elements while keeping a slash-joined path: each element with text is stored
 * under that path, and repeated Rendition and pair-choice elements are gathered into lists. Read
 * and parse errors are logged rather than thrown, so callers get whatever was stored before the
 * failure, or an empty map.
 */
package wsk.key.p12.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.BaseXmlParser;

@Singleton
class LocalSettingsReader {

	private Context _context;

	@Inject
	public LocalSettingsReader(Context context) {
		_context = context;
	}

	/**
	 * Values are Strings for text leaves and the Marketplace choice, or Collections of Dimension
	 * or Pair for the list-valued keys.
	 */
	public Map<String, Object> getSettings() {
		Map<String, Object> settings = new HashMap<String, Object>();

		try {
			// raw resource holding application-settings.xml
			InputStream inputStream = _context.getResources().openRawResource(
					2131165185);
			AppSettingsXmlParser.parseAppSettingsXml(inputStream, settings);
		} catch (Resources.NotFoundException e) {
			DpsLog.e(DpsLogCategory.SETTINGS,
					"Failed to find the application-settings.xml file", e);
		} catch (XmlPullParserException e) {
			DpsLog.e(DpsLogCategory.SETTINGS,
					"Failed to parse the application-settings.xml file", e);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.SETTINGS,
					"Failed to parse the application-settings.xml file", e);
		}
		return settings;
	}

	private static class AppSettingsXmlParser extends BaseXmlParser {

		public static void parseAppSettingsXml(InputStream in,
				Map<String, Object> settings) throws XmlPullParserException,
				IOException {
			XmlPullParser parser = createParser(in);

			parser.nextTag();

			try {
				int eventType = parser.getEventType();
				// The loop passes over text events and the Settings start tag itself, so it
				// descends into Settings' children, and it ends at the next end tag it reaches at
				// this level, such as the closing Settings tag.
				while (eventType != XmlPullParser.END_TAG) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String tagName = parser.getName();
						if ("Settings".equals(tagName)) {
							// skip the settings tag but don't skip the sub tags
						} else if ("Android".equals(tagName)) {
							processAndroidTag(parser, settings);
						} else {
							skipTag(parser);
						}
					}
					eventType = parser.next();
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}

		private static void processAndroidTag(XmlPullParser parser,
				Map<String, Object> settings) throws XmlPullParserException,
				IOException {
			String currentPath = "";
			// Steps past the Android start tag so that processSubTag begins inside it with an
			// empty path; it returns at Android's end tag.
			parser.next();
			processSubTag(parser, settings, currentPath);
		}

		private static void processSubTag(XmlPullParser parser,
				Map<String, Object> settings, String currentPath)
				throws XmlPullParserException, IOException {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = parser.getName();

					// Inside these list sections the attributes are collected first, and the
					// element is still read below as text or children.
					if (currentPath.startsWith("SupportedRenditions")
							&& tagName.equals("Rendition")) {
						processRenditionTag(parser, settings);
					} else if (currentPath
							.startsWith("Backdoor/PublicationIdChoices")
							&& tagName.equals("PublicationIdChoice")) {
						processPairChoiceTag(parser, settings,
								"Backdoor/PublicationIdChoices");
					} else if (currentPath
							.startsWith("Backdoor/AuthEndpointsChoice")
							&& tagName.equals("AuthEndpointsChoice")) {
						processPairChoiceTag(parser, settings,
								"Backdoor/AuthEndpointsChoice");
					}

					// Trimming makes whitespace-only content count as empty, which sends the
					// element down the recursive branch.
					String tagText = readXmlTextNoFail(parser).trim();

					if (currentPath.startsWith("Marketplace")) {
						// the marketplace is selected by its tag name
						if (tagName.equals("GooglePlay")
								|| tagName.equals("Amazon")
								|| tagName.equals("Samsung")) {
							settings.put("Marketplace", tagName);
						}
					}

					if (!Strings.isNullOrEmpty(tagText)) {
						// Example: for Android › Backdoor › Foo with text x, Backdoor has no text,
						// so recursion runs with the path Backdoor/ and the leaf is stored as
						// Backdoor/Foo → x.
						settings.put(currentPath.concat(tagName), tagText);
					} else {
						processSubTag(parser, settings,
								currentPath.concat(tagName + "/"));
					}
				}
				eventType = parser.next();
			}
		}

		/**
		 * Process Rendition Tag
		 * 
		 * Render tags can appear multiple times and need to go into a list, not
		 * into a key/value structure.
		 * 
		 * @param parser
		 * @param settings
		 */
		@SuppressWarnings("unchecked")
		private static void processRenditionTag(XmlPullParser parser,
				Map<String, Object> settings) {
			String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
			String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
			if (shortEdgeStr == null || longEdgeStr == null) {
				// required values not found; this implementation needs to know
				// both ends of the rendition
				return;
			}

			// Ints.tryParse gives null for text such as 12px or for values beyond int range, so
			// such a rendition is dropped without logging.
			Integer shortEdge = Ints.tryParse(shortEdgeStr);
			Integer longEdge = Ints.tryParse(longEdgeStr);
			if (shortEdge == null || longEdge == null) {
				// one of these couldn't be parsed; not a valid rendition
				// description
				return;
			}

			// The list is created on the first valid rendition and shared by the later ones under
			// the fixed key SupportedRenditions.
			Collection<Dimension> renditions = (Collection<Dimension>) settings
					.get("SupportedRenditions");
			if (renditions == null) {
				renditions = new ArrayList<Dimension>();
				settings.put("SupportedRenditions", renditions);
			}

			try {
				// Dimension takes the long edge first: ShortEdge 768 and LongEdge 1024 give
				// Dimension(1024, 768); dimensions it rejects are logged and skipped.
				renditions.add(new Dimension(longEdge, shortEdge));
			} catch (IllegalArgumentException e) {
				// invalid dimension
				DpsLog.e(DpsLogCategory.SETTINGS, e);
			}
		}

		@SuppressWarnings("unchecked")
		private static void processPairChoiceTag(XmlPullParser parser,
				Map<String, Object> settings, String startTag) {
			String nameStr = parser.getAttributeValue(null, "Name");
			String valueStr = parser.getAttributeValue(null, "Value");
			if (nameStr == null || valueStr == null) {
				// required values not found; this implementation needs both
				// parts
				return;
			}

			// startTag doubles as the map key, so PublicationIdChoices and AuthEndpointsChoice
			// each get their own list of Name/Value pairs in document order.
			Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>) settings
					.get(startTag);
			if (pairChoices == null) {
				pairChoices = new ArrayList<Pair<String, String>>();
				settings.put(startTag, pairChoices);
			}

			try {
				pairChoices.add(new Pair<String, String>(nameStr, valueStr));
			} catch (IllegalArgumentException e) {
				// invalid pair; log it
				DpsLog.e(DpsLogCategory.SETTINGS, e);
			}
		}

	}
}
