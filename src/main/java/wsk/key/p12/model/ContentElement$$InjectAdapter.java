/*
 * Lets Dagger create and fill ContentElement instances. attach must run first: it resolves the
 * EntitlementService binding and the members injector for Entity, and both fields stay null until
 * then. get builds a fresh element through the package-private no-arg constructor on every call,
 * because the binding is not a singleton. It then runs injectMembers, which sets the instance
 * field and hands the same object to the Entity injector for the inherited fields.
 */
package wsk.key.p12.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.entitlement.EntitlementService;

/**
 * Injection adapter for {@link ContentElement}<T>
 */
public final class ContentElement$$InjectAdapter extends Binding<ContentElement>
        implements MembersInjector<ContentElement>, Provider<ContentElement> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Entity> supertype;

    public ContentElement$$InjectAdapter() {
        super("wsk.key.p12.model.ContentElement<T>", "members/wsk.key.p12.model.ContentElement", false, ContentElement.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
        // The members/ key asks for Entity's members injector rather than a provider, so only
        // injectMembers is ever called on it.
        supertype = (Binding<Entity>) linker.requestBinding("members/wsk.key.p12.model.Entity", ContentElement.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ContentElement get() {
        ContentElement result = new ContentElement<>();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ContentElement object) {
        object._entitlementService = _entitlementService.get();
        supertype.injectMembers(object);
    }

}
