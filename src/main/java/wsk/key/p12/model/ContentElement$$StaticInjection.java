/*
 * Fills ContentElement's static ModelObjectCache field through Dagger static injection. attach
 * resolves the binding and inject copies its value into the static field. Until inject runs, a
 * cache lookup for any of the four known element types throws NullPointerException.
 */
package wsk.key.p12.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.persistence.ModelObjectCache;

/**
 * Static Injection injector for {@link ContentElement}
 */
public final class ContentElement$$StaticInjection extends StaticInjection {

    private Binding<ModelObjectCache> _modelObjectCache;

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("wsk.key.p12.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        ContentElement._modelObjectCache = _modelObjectCache.get();
    }
}
