/*
 * Lets the dagger object graph build a CollectionElement and fill its three injected fields.
 * attach looks up the SignalFactory, BackgroundExecutor and EntityFactory bindings by key, and
 * getDependencies reports them as members-injection dependencies. get builds an instance through
 * the package-private no-argument constructor, and injectMembers then copies the resolved values
 * into it. attach must run before get or injectMembers, because both read the bindings it looked
 * up.
 */
package wsk.key.p12.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement> implements MembersInjector<CollectionElement>, Provider<CollectionElement> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityFactory> _entityFactory;

  public CollectionElement$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key; false marks the
    // binding as not a singleton, so each get returns a new instance.
    super("wsk.key.p12.model.joins.CollectionElement", "members/wsk.key.p12.model.joins.CollectionElement", false, CollectionElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
  }

  @Override
  public CollectionElement get() {
    // Instances made here bypass the public constructor, so their load flags start false and they
    // count as already persisted.
    CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionElement object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
  }

}
