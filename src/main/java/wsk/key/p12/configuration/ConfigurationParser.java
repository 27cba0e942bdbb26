/*
 * Turns the XML reply of the configuration request into a map from endpoint name to endpoint text.
 * parseViewerRoles walks the children of the root result element, hands each endpoints element to
 * parseEndpoints and skips all others, turning pull-parser errors into IOException and closing the
 * input stream whether or not parsing succeeds.
 */
package wsk.key.p12.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.BaseXmlParser;

@Singleton
class ConfigurationParser extends BaseXmlParser {

	@Inject
	public ConfigurationParser() {
	}

	public Map<String, String> parseViewerRoles(InputStream in)
			throws IOException {
		Map<String, String> endpoints = new HashMap<String, String>();

		try {
			XmlPullParser parser = createParser(in);
			// The first tag must be the result root; otherwise require throws
			// XmlPullParserException, which the catch below rethrows as IOException.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "result");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					if (tagName.equals("apis")) {
						skipTag(parser);
					} else if (tagName.equals("endpoints")) {
						// Several endpoints elements are merged into one map; a name seen again
						// replaces the earlier value.
						endpoints.putAll(parseEndpoints(parser));
					} else {
						DpsLog.e(DpsLogCategory.CONFIG,
								"Skipping unexpected start tag [%s] while parsing viewer roles.",
								tagName);
						skipTag(parser);
					}
				}
			}
		} catch (XmlPullParserException ex) {
			throw new IOException(ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		return endpoints;
	}

	private Map<String, String> parseEndpoints(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Map<String, String> endpoints = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, "endpoints");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				// Example: an endpoints element holding an auth child with text x yields the entry
				// auth → x, and a repeated child name keeps only the last value.
				endpoints.put(parser.getName(), readXmlTextNoFail(parser));
			}
		}
		return endpoints;
	}

}
