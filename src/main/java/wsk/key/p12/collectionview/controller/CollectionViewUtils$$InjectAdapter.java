/*
 * Supplies CollectionViewUtils instances to the Dagger object graph and fills their two injected
 * fields. The linker first calls attach to resolve the EntityFactory and SettingsService bindings
 * by key. getDependencies then reports both as members-injection dependencies. get builds an
 * instance with the no-argument constructor and passes it to injectMembers, which assigns both
 * fields, so attach must run before get or injectMembers.
 */
package wsk.key.p12.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.model.factory.EntityFactory;

public final class CollectionViewUtils$$InjectAdapter extends Binding<CollectionViewUtils>
        implements MembersInjector<CollectionViewUtils>, Provider<CollectionViewUtils> {
    private Binding<EntityFactory> _entityFactory;
    private Binding<SettingsService> _settingsService;

    public CollectionViewUtils$$InjectAdapter() {
        // The first key is the provide key and the second is the "members/" key for the same type;
        // the true flag marks the binding as a singleton, matching the class's @Singleton
        // annotation.
        super("wsk.key.p12.collectionview.controller.CollectionViewUtils", "members/wsk.key.p12.collectionview.controller.CollectionViewUtils", true, CollectionViewUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", CollectionViewUtils.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", CollectionViewUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public CollectionViewUtils get() {
        CollectionViewUtils result = new CollectionViewUtils();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CollectionViewUtils object) {
        object._entityFactory = _entityFactory.get();
        object._settingsService = _settingsService.get();
    }
}
