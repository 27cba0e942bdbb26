/*
 * Three constants, WEBVIEW, CENTRAL and UNKNOWN, with no fields or behavior.
 */
package wsk.key.p12.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN;
}
