/*
 * Injects six collaborators into a DpsAbstractWebView's fields through Dagger's runtime binding
 * model. attach must run first: it asks the Linker for each binding by the fully qualified class
 * name, passing DpsAbstractWebView as the requesting type and this adapter's class loader.
 * getDependencies then reports those same bindings as members-injection dependencies.
 * injectMembers reads each binding with get() and writes the result into the matching field of the
 * instance.
 */
package wsk.key.p12.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.collectionview.gesture.DpsGestureDetector;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.web.WebViewUtils;

/**
 * Dagger members injector for {@link DpsAbstractWebView}. It requests the bindings for the
 * injected fields and sets them on the instance.
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
    /**
     * Each field holds the binding that attach resolved and is null until attach runs, so attach
     * must come before getDependencies and injectMembers.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<DpsGestureDetector> _centralGestureDetector;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<WebViewUtils> _webViewUtils;

    public DpsAbstractWebView$$InjectAdapter() {
        // No provider key is given because this adapter only injects members; the members/ key
        // names the class, and NOT_SINGLETON keeps the framework from caching one shared instance.
        super(null, "members/wsk.key.p12.webview.DpsAbstractWebView", NOT_SINGLETON, DpsAbstractWebView.class);
    }

    /**
     * Requests the bindings for the injected members by the names of their classes.
     * @param linker the linker that resolves the bindings
     */
    @Override public void attach(Linker linker) {
        // The casts are unchecked because the binding is looked up by a string, so each string
        // must name exactly the type of the field it fills.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
        _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("wsk.key.p12.collectionview.gesture.DpsGestureDetector", DpsAbstractWebView.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", DpsAbstractWebView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", DpsAbstractWebView.class, getClass().getClassLoader());
        _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("wsk.key.p12.web.WebViewUtils", DpsAbstractWebView.class, getClass().getClassLoader());
    }

    /**
     * Declares the bindings the members injection depends on.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members set is filled and getBindings is left untouched, since all six bindings
        // are used only by injectMembers.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_centralGestureDetector);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_webViewUtils);
    }

    /**
     * Sets the injected members of the given instance from their bindings.
     */
    @Override public void injectMembers(DpsAbstractWebView object) {
        // Fields are assigned in the same order as attach requested them, and no assignment reads
        // another injected field.
        object._signalFactory = _signalFactory.get();
        object._centralGestureDetector = _centralGestureDetector.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
        object._webViewUtils = _webViewUtils.get();
    }
}
