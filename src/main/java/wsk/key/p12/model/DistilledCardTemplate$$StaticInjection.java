/*
 * Supplies DistilledCardTemplate's static SignalFactory. attach resolves the binding and inject
 * writes it into the static field. inject must run before the first DistilledCardTemplate is
 * constructed, because the constructor calls the factory.
 */
package wsk.key.p12.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.signal.SignalFactory;

/**
 * Static Injection injector for {@link DistilledCardTemplate}
 */
public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {

        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());

    }

    @Override
    public void inject() {

        DistilledCardTemplate._signalFactory = _signalFactory.get();
    }
}
