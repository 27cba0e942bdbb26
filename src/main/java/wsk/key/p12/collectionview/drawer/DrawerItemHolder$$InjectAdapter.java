/*
 * Dagger 1 members-injection binding for DrawerItemHolder: attach gets the ThreadUtils binding
 * from the linker, getDependencies reports it as a members dependency, and injectMembers writes
 * its instance into the holder's package-visible _threadUtils field. attach must run before
 * injectMembers.
 */
package wsk.key.p12.collectionview.drawer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Injects the members of {@link DrawerItemHolder}.
 */
public final class DrawerItemHolder$$InjectAdapter extends Binding<DrawerItemHolder> implements MembersInjector<DrawerItemHolder> {
  private Binding<ThreadUtils> _threadUtils;

  public DrawerItemHolder$$InjectAdapter() {
    super(null, "members/wsk.key.p12.collectionview.drawer.DrawerItemHolder", NOT_SINGLETON, DrawerItemHolder.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", DrawerItemHolder.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DrawerItemHolder object) {
    object._threadUtils = _threadUtils.get();
  }
}
