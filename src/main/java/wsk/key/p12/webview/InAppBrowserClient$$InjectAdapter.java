/*
 * Dagger members-injection binding for InAppBrowserClient's two injected fields. attach resolves
 * both bindings by key through the linker, getDependencies lists them, and injectMembers assigns
 * each binding's instance. attach must run first or get() has nothing to call.
 */
package wsk.key.p12.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.SharedResourceUtils;

/**
 * Dagger members injector for {@link wsk.key.p12.webview.InAppBrowserClient}.
 */
public final class InAppBrowserClient$$InjectAdapter extends Binding<InAppBrowserClient>
        implements MembersInjector<InAppBrowserClient> {
    private Binding<NetworkUtils>        _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public InAppBrowserClient$$InjectAdapter() {
        // The null provide key means this binding only injects members, and it builds a new result
        // for each request rather than a shared one.
        super(null, "members/wsk.key.p12.webview.InAppBrowserClient", NOT_SINGLETON, InAppBrowserClient.class);
    }

    @Override
    public void attach(Linker linker) {
        // The client class is the requester, and this adapter's class loader loads the binding.
        _networkUtils        = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", InAppBrowserClient.class, this.getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("wsk.key.p12.utils.SharedResourceUtils", InAppBrowserClient.class, this.getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    @Override
    public void injectMembers(InAppBrowserClient object) {
        // The assignments follow the order in which the bindings were requested.
        object._networkUtils        = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
