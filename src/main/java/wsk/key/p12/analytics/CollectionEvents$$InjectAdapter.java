package wsk.key.p12.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.metrics.ReferralMetrics;

/**
 * A binding that provides {@code CollectionEvents} instances and injects their members.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents> implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<AnalyticsTracker> _tracker;

  public CollectionEvents$$InjectAdapter() {
    // The first key provides whole instances and the second injects members. The true flag makes
    // the binding a singleton.
    super("wsk.key.p12.analytics.CollectionEvents", "members/wsk.key.p12.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are class names and must match the keys the other bindings provide.
    _tracker = (Binding<AnalyticsTracker>)linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("wsk.key.p12.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get a dependency graph for the object graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only field dependencies are listed, since the constructor takes no arguments.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract
   * for {@code Provider<CollectionEvents>}.
   */
  @Override
  public CollectionEvents get() {
    // The fields stay null until injectMembers runs.
    CollectionEvents result = new CollectionEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code javax.inject.Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<CollectionEvents>}.
   */
  @Override
  public void injectMembers(CollectionEvents object) {
    // The ReferralMetrics set here is the object that trackClick and trackScroll change.
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
