/*
 * Dagger members-injection binding that fills DpsWebViewClient's three injected fields. The linker
 * calls attach first to resolve each dependency by its key. getDependencies then reports those
 * bindings as members-injection dependencies. injectMembers copies each binding's current instance
 * into the target's package-private fields, so it only works after attach has run.
 */
package wsk.key.p12.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.SharedResourceUtils;

/**
 * Dagger members injector for {@link wsk.key.p12.webview.DpsWebViewClient}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient>
        implements MembersInjector<DpsWebViewClient> {
    private Binding<NetworkUtils>        _networkUtils;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<FileUtils>           _fileUtils;

    public DpsWebViewClient$$InjectAdapter() {
        // The null provide key means this binding only injects members. It is keyed by the
        // "members/" name and builds a new result for each request, not a shared one.
        super(null, "members/wsk.key.p12.webview.DpsWebViewClient", NOT_SINGLETON, DpsWebViewClient.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request uses the client class as the requester and this adapter's class loader to
        // load the binding.
        _networkUtils        = (Binding<NetworkUtils>)        linker.requestBinding("wsk.key.p12.utils.NetworkUtils", DpsWebViewClient.class, this.getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("wsk.key.p12.utils.SharedResourceUtils", DpsWebViewClient.class, this.getClass().getClassLoader());
        _fileUtils           = (Binding<FileUtils>)           linker.requestBinding("wsk.key.p12.utils.FileUtils", DpsWebViewClient.class, this.getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public void injectMembers(DpsWebViewClient object) {
        // Each get() yields the instance the bound dependency supplies at this moment; the fields
        // are assigned in the same order as attach requests them.
        object._networkUtils        = _networkUtils.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        object._fileUtils           = _fileUtils.get();
    }
}
