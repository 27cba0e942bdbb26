/*
 * Dagger binding that both builds and fills InAppBrowserFragment. attach looks up a binding for
 * each of its three injected types through the linker. getDependencies reports them as
 * members-injection dependencies so the graph can check them. get makes a fragment with the no-arg
 * constructor and passes it to injectMembers, which copies one instance from each binding into the
 * fragment's fields. attach must run before get or injectMembers, because until then the three
 * binding fields are null.
 */
package wsk.key.p12.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.ExternalIntentHandler;
import wsk.key.p12.web.WebViewUtils;

/**
 * A {@code dagger.MembersInjector} implementation for {@link InAppBrowserFragment}.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<WebViewClientFactory> _webViewClientFactory;

  public InAppBrowserFragment$$InjectAdapter() {
    // The provide key is the class name and the members key adds the members/ prefix. The false
    // flag marks the binding as not a singleton, so every get returns a new fragment.
    super("wsk.key.p12.webview.InAppBrowserFragment", "members/wsk.key.p12.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
  }

  /** {@inheritDoc} */
  @Override public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("wsk.key.p12.web.WebViewUtils", InAppBrowserFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("wsk.key.p12.utils.ExternalIntentHandler", InAppBrowserFragment.class, getClass().getClassLoader());
    _webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("wsk.key.p12.webview.WebViewClientFactory", InAppBrowserFragment.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_webViewClientFactory);
  }

  /** {@inheritDoc} */
  @Override public InAppBrowserFragment get() {
    InAppBrowserFragment result = new InAppBrowserFragment();
    injectMembers(result);
    return result;
  }

  /** {@inheritDoc} */
  @Override public void injectMembers(InAppBrowserFragment object) {
    // The fields are assigned directly, so the fragment's injected fields must stay visible to
    // this package.
    object._webViewUtils = _webViewUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._webViewClientFactory = _webViewClientFactory.get();
  }
}
