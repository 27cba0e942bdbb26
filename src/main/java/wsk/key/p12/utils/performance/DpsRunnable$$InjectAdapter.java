/*
 * Injects ThreadUtils into DpsRunnable instances. It only does field injection and never
 * constructs a DpsRunnable, so each instance must be passed to injectMembers after attach.
 */
package wsk.key.p12.utils.performance;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A {@code dagger.internal.Binding<DpsRunnable>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields
 * </ul>
 */
public final class DpsRunnable$$InjectAdapter extends Binding<DpsRunnable>
  implements MembersInjector<DpsRunnable> {
  private Binding<ThreadUtils> _threadUtils;

  public DpsRunnable$$InjectAdapter() {
    // The null provide key and the false singleton flag mean DpsRunnable cannot be requested from
    // the graph, only injected into.
    super(null, "members/wsk.key.p12.utils.performance.DpsRunnable", false, DpsRunnable.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", DpsRunnable.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DpsRunnable object) {
    object._threadUtils = _threadUtils.get();
  }

}
