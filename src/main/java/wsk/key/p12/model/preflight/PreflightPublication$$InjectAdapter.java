/*
 * Lets Dagger fill the EntityFactory and NetworkExecutor fields of an existing
 * PreflightPublication. attach resolves both bindings, getDependencies lists them as member
 * dependencies, and injectMembers copies one instance of each into the object. There is no get
 * method: publications are built by their five-argument constructor or by deserialization, and
 * both then ask the graph to inject them.
 */
package wsk.key.p12.model.preflight;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.utils.concurrent.NetworkExecutor;

/**
 * A binding for {@code wsk.key.p12.model.preflight.PreflightPublication}.
 *
 * @see PreflightPublication
 */
public final class PreflightPublication$$InjectAdapter extends Binding<PreflightPublication>
    implements MembersInjector<PreflightPublication> {

  private Binding<EntityFactory> _entityFactory;
  private Binding<NetworkExecutor> _netExecutor;

  public PreflightPublication$$InjectAdapter() {
    // The null provide key registers this binding only under the members key, so the graph can
    // inject an existing publication but cannot construct one through it.
    super(null, "members/wsk.key.p12.model.preflight.PreflightPublication",
        false, PreflightPublication.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", PreflightPublication.class, getClass().getClassLoader());
    _netExecutor = (Binding<NetworkExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.NetworkExecutor", PreflightPublication.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_netExecutor);
  }

  @Override public void injectMembers(PreflightPublication object) {
    object._entityFactory = _entityFactory.get();
    object._netExecutor = _netExecutor.get();
  }

}
