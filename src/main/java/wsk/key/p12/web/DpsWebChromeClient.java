/*
 * Routes every console message of the web content to the WEBVIEW log category, at error level for
 * ERROR messages and debug level for the rest, with source id and line number.
 */
package wsk.key.p12.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Sends the web content's console messages to the log.
 */
public class DpsWebChromeClient extends WebChromeClient {

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Console: %s (%s:%d)", consoleMessage.message(),
					consoleMessage.sourceId(), consoleMessage.lineNumber());
		} else {
			DpsLog.d(DpsLogCategory.WEBVIEW, "Console: %s (%s:%d)", consoleMessage.message(),
					consoleMessage.sourceId(), consoleMessage.lineNumber());
		}
		// Returning true marks the message as handled by this client.
		return true;
	}
}
