/*
 * Fills the instance dependencies of an existing CollectionChunks object through Dagger's binding
 * model. attach looks up one binding per dependency by its class-name key. getDependencies reports
 * those four bindings as member-injection dependencies so the graph resolves them. injectMembers
 * then takes a value from each binding and assigns it to the matching package-visible field.
 * attach must run first, since the binding fields stay null until then.
 */
package wsk.key.p12.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.operation.helpers.CollectionDependencyHelper;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.ExceptionUtils;

/**
 * Injection for model.CollectionChunks
 */
public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks>
        implements MembersInjector<CollectionChunks> {
    private Binding<EntityFactory> _entityFactory;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<ExceptionUtils> _exceptionUtils;
    private Binding<CollectionDependencyHelper> _helper;

    public CollectionChunks$$InjectAdapter() {
        // The null provides-key and the members/ key register this binding only for injecting
        // fields into objects created elsewhere, not for creating them.
        super(null, "members/wsk.key.p12.model.CollectionChunks", false, CollectionChunks.class);
    }

    @Override
    public void attach(Linker linker) {
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", CollectionChunks.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("wsk.key.p12.utils.DatabaseUtils", CollectionChunks.class, getClass().getClassLoader());
        _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("wsk.key.p12.utils.ExceptionUtils", CollectionChunks.class, getClass().getClassLoader());
        _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("wsk.key.p12.operation.helpers.CollectionDependencyHelper", CollectionChunks.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_exceptionUtils);
        injectMembersBindings.add(_helper);
    }

    @Override
    public void injectMembers(CollectionChunks object) {
        object._entityFactory = _entityFactory.get();
        object._databaseUtils = _databaseUtils.get();
        object._exceptionUtils = _exceptionUtils.get();
        object._helper = _helper.get();
    }

}
