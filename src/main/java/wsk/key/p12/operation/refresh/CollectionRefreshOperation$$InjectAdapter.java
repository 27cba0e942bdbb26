/*
 * Fills the injected field of a CollectionRefreshOperation through Dagger 1's runtime linking.
 * attach resolves the helper binding and the parent class's members binding. getDependencies
 * reports both to the linker. injectMembers sets the helper and then hands the object to the
 * parent binding for the inherited fields. attach must run before injectMembers, or both bindings
 * are still null.
 */
package wsk.key.p12.operation.refresh;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.helpers.CollectionDependencyHelper;

public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityRefreshOperation> supertype;

  public CollectionRefreshOperation$$InjectAdapter() {
    // The null provide key and the "members/" key make this binding inject fields only, never
    // construct instances; false marks it as not a singleton.
    super(null, "members/wsk.key.p12.operation.refresh.CollectionRefreshOperation", false, wsk.key.p12.operation.refresh.CollectionRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("wsk.key.p12.operation.helpers.CollectionDependencyHelper", wsk.key.p12.operation.refresh.CollectionRefreshOperation.class, getClass().getClassLoader());
    // The trailing false lets the parent binding resolve even if that class declared no injected
    // fields.
    supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/wsk.key.p12.operation.refresh.EntityRefreshOperation", wsk.key.p12.operation.refresh.CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionRefreshOperation object) {
    object._helper = _helper.get();
    supertype.injectMembers(object);
  }

}
