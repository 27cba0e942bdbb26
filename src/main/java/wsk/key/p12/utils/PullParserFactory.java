/*
 * Lazily creates one PullParserFactory and, on its first buildParser call, one
 * XmlPullParserFactory that every later parser comes from. Both steps are synchronized, so threads
 * making the first calls at the same time still share one factory.
 */
package wsk.key.p12.utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds XML pull parsers from one shared XmlPullParserFactory.
 */
public final class PullParserFactory {

	private static PullParserFactory _instance = null;

	private XmlPullParserFactory _factory = null;

	private PullParserFactory() {
	}

	public static synchronized PullParserFactory getInstance() {
		if (_instance == null) {
			_instance = new PullParserFactory();
		}
		return _instance;
	}

	public synchronized XmlPullParser buildParser() throws XmlPullParserException {
		if (_factory == null) {
			// If this throws, _factory stays null and the next call tries again.
			_factory = XmlPullParserFactory.newInstance();
		}
		return _factory.newPullParser();
	}
}
