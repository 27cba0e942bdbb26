/*
 * Dagger members-injection binding for HtmlAssetView. attach asks the linker for the three
 * injected dependencies and for the members binding of DpsAbstractWebView, and getDependencies
 * reports all four as members-injection dependencies. injectMembers copies the three values into
 * the view's fields and then runs the supertype binding so that the inherited fields are filled as
 * well. attach must run before injectMembers, because every binding field is null until then.
 */
package wsk.key.p12.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.content.delegates.ContentLifecycleDelegateFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.webview.DpsAbstractWebView;

public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<DpsAbstractWebView> supertype;

    public HtmlAssetView$$InjectAdapter() {
        // The provide key is null, so this binding cannot construct an HtmlAssetView. It only
        // injects an instance that already exists, and it is not a singleton.
        super(null, "members/wsk.key.p12.content.HtmlAssetView", false, HtmlAssetView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("wsk.key.p12.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", HtmlAssetView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", HtmlAssetView.class, getClass().getClassLoader());
        // This uses the "members/" key, so the binding injects fields into the given object
        // instead of providing a new web view.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/wsk.key.p12.webview.DpsAbstractWebView", HtmlAssetView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(HtmlAssetView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        object._threadUtils = _threadUtils.get();
        object._deviceUtils = _deviceUtils.get();
        // Runs after the subclass fields are set, so the inherited fields are filled last.
        supertype.injectMembers(object);
    }

}
