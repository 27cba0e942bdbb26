/*
 * Singleton factory that builds a new InAppBrowserClient for each given Article, so injection can
 * share one factory.
 */
package wsk.key.p12.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.model.Article;

@Singleton
public class WebViewClientFactory {

    @Inject public WebViewClientFactory() {
    }

    public InAppBrowserClient createInAppBrowserClient(Article article) {
        return new InAppBrowserClient(article);
    }
}
