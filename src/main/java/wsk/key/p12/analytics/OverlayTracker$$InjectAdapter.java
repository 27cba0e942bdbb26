package wsk.key.p12.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of classes that do not have injectable constructors, but which do
 * have injectable members. Only used for types that are not instantiated directly in the object
 * graph.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    // A null provide key means the graph never creates an OverlayTracker. It only injects members
    // into one that already exists, and false makes it unscoped.
    super(null, "members/wsk.key.p12.analytics.OverlayTracker", false, OverlayTracker.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>)linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", OverlayTracker.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get a dependency graph for the object graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  /**
   * Injects any {@code javax.inject.Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<OverlayTracker>}.
   */
  @Override
  public void injectMembers(OverlayTracker object) {
    // Only _tracker is set here. The constructor assigns every other field after this runs.
    object._tracker = _tracker.get();
  }

}
