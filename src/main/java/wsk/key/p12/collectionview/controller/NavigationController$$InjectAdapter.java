/*
 * Dagger members injector for NavigationController. attach resolves bindings for ThreadUtils and
 * BackgroundExecutor through the linker. getDependencies reports both as members-injection
 * dependencies, and injectMembers copies their current values into the controller's
 * package-visible fields. attach must run before injectMembers, because both binding fields stay
 * null until then.
 */
package wsk.key.p12.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Members injector for {@link NavigationController}.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<wsk.key.p12.collectionview.controller.NavigationController> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;

    public NavigationController$$InjectAdapter() {
        // The provide key is null and only a members key is given, so this binding fills fields of
        // an existing controller and does not construct one.
        super(null, "members/wsk.key.p12.collectionview.controller.NavigationController", false, NavigationController.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Both requests name NavigationController as the requiring class and use this adapter's
        // class loader to resolve the key.
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", NavigationController.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", NavigationController.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
    }

    @Override
    public void injectMembers(NavigationController object) {
        // Each get() asks the resolved binding for a value at the moment of injection.
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
    }
}
