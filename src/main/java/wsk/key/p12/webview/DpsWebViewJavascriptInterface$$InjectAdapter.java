/*
 * Dagger members-injection binding for DpsWebViewJavascriptInterface's two injected fields. The
 * linker calls attach to resolve the bindings by key, getDependencies reports them, and
 * injectMembers assigns each binding's instance to the target. The target's fields stay unset
 * unless attach has run first.
 */
package wsk.key.p12.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.ExternalIntentHandler;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Dagger members injector for {@link wsk.key.p12.webview.DpsWebViewJavascriptInterface}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter
        extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<ThreadUtils>           _threadUtils;

    public DpsWebViewJavascriptInterface$$InjectAdapter() {
        // The null provide key means this binding only injects members, and it builds a new result
        // for each request rather than a shared one.
        super(null, "members/wsk.key.p12.webview.DpsWebViewJavascriptInterface", NOT_SINGLETON, DpsWebViewJavascriptInterface.class);
    }

    @Override
    public void attach(Linker linker) {
        // The interface class is the requester, and this adapter's class loader loads the
        // bindings.
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("wsk.key.p12.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class, this.getClass().getClassLoader());
        _threadUtils           = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class, this.getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(DpsWebViewJavascriptInterface object) {
        // Fields are filled in the same order the bindings were requested.
        object._externalIntentHandler = _externalIntentHandler.get();
        object._threadUtils           = _threadUtils.get();
    }
}
