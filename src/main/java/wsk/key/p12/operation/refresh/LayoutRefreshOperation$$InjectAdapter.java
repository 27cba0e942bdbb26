/*
 * Injects a LayoutRefreshOperation's entity factory and background executor, then passes the same
 * object to the EntityRefreshOperation binding for the inherited fields. Both classes declare a
 * field named _entityFactory, so the object ends up with two separately set references, the one
 * set here and the parent's hidden field set by the parent adapter.
 */
package wsk.key.p12.operation.refresh;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityRefreshOperation> supertype;

  public LayoutRefreshOperation$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.refresh.LayoutRefreshOperation", false, wsk.key.p12.operation.refresh.LayoutRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", wsk.key.p12.operation.refresh.LayoutRefreshOperation.class, getClass().getClassLoader());
    // The executor runs the refreshes that processDependencies starts for card templates that are
    // only shells.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", wsk.key.p12.operation.refresh.LayoutRefreshOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/wsk.key.p12.operation.refresh.EntityRefreshOperation", wsk.key.p12.operation.refresh.LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LayoutRefreshOperation object) {
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    // The parent adapter in turn delegates to the Operation binding, so this one call injects all
    // three class levels.
    supertype.injectMembers(object);
  }

}
