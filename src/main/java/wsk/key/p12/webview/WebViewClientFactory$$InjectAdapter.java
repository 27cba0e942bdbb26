/*
 * Dagger binding that supplies WebViewClientFactory by calling its no-argument constructor
 * directly, with nothing injected.
 */
package wsk.key.p12.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code WebViewClientFactory}.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory>
        implements Provider<WebViewClientFactory> {
    /**
     * Constructs a new binding.
     */
    public WebViewClientFactory$$InjectAdapter() {
        // The two keys name the provided type and its members-injection key, and true marks the
        // binding as a singleton.
        super("wsk.key.p12.webview.WebViewClientFactory", "members/wsk.key.p12.webview.WebViewClientFactory", true,
                WebViewClientFactory.class);
    }

    /**
     * Return a new instance.
     */
    @Override public WebViewClientFactory get() {
        WebViewClientFactory result = new WebViewClientFactory();
        return result;
    }
}
