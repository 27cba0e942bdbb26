/*
 * Single-method interface whose implementers report one boolean viewer-navigation flag.
 */
package wsk.key.p12.webview;

public interface  IHtmlContract {
    boolean          isViewerNavigationEnabled();
}
