package wsk.key.p12.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {

	// SimpleDateFormat is not thread safe, so every use is synchronized on it
	private static final DateFormat _dateParser =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
				// SimpleDateFormat doesn't like the Z (zulu) suffix, nor does it like the :00 suffix
				@Override
				public java.util.Date parse(String string, ParsePosition position) {
					if (string.endsWith("Z")) {
						// A trailing Z is replaced by GMT, which the Z pattern letter accepts when
						// parsing: "...05Z" becomes "...05GMT".
						return super.parse(string.substring(0, string.length() - 1) + "GMT", position);
					}
					// Drops the colon in a trailing offset, so "+01:00" becomes "+0100", the form
					// the Z pattern reads.
					return super.parse(string.replaceFirst(":(?=[0-9]{2}$)",""), position);
				}
			};
	
	protected static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
		XmlPullParser parser;
		parser = PullParserFactory.getInstance().buildParser();
		// With namespaces off, tag names are reported exactly as written, prefix included.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect it from the XML declaration.
		parser.setInput(in, null);        
		return parser;
	}
	
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String text = null;
		// Advances one event. If it is not text, as in an empty element, the method returns null
		// and leaves the parser on that event.
		if (parser.next() == XmlPullParser.TEXT) {
			text = parser.getText();
			parser.nextTag();
		}
		return text;
	}

	/**
	 * Same as {@link BaseXmlParser#readXmlText}, except returns an empty string if
	 * the parser fails to read text rather than returning null
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String result = readXmlText(parser);
		if (result == null) {
			result = "";
		}
		return result;
	}
	
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Must start with the parser on a START_TAG, which is counted as depth 1. Returns on the
		// matching END_TAG.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.START_TAG:
				depth++;
				break;

			case XmlPullParser.END_TAG:
				depth--;
				break;
			}
		}
	}
	
	public static Date parseDateString(String dateString) throws ParseException {
		Date date = null;
		// Null or empty input returns null rather than throwing ParseException.
		if (dateString != null && !dateString.isEmpty()) {
			synchronized(_dateParser) {
				date = _dateParser.parse(dateString);
			}
		}
		return date;
	}
	
}
