package wsk.key.p12.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.metrics.ReferralMetrics;

/**
 * A binding that provides {@code BannerEvents} instances and injects their members.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents> implements MembersInjector<BannerEvents>, Provider<BannerEvents> {
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<AnalyticsTracker> _tracker;

  public BannerEvents$$InjectAdapter() {
    // The first key provides whole instances and the second injects members. The true flag makes
    // the binding a singleton, matching @Singleton on BannerEvents.
    super("wsk.key.p12.analytics.BannerEvents", "members/wsk.key.p12.analytics.BannerEvents", true, BannerEvents.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the keys the other bindings provide.
    _tracker = (Binding<AnalyticsTracker>)linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("wsk.key.p12.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("wsk.key.p12.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
  }

  /**
   * Used internally to get a dependency graph for the object graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member dependencies because the constructor takes no arguments, so nothing is
    // added to getBindings.
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract
   * for {@code Provider<BannerEvents>}.
   */
  @Override
  public BannerEvents get() {
    BannerEvents result = new BannerEvents();
    // The constructor runs first, so the injected fields stay null until this call.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code javax.inject.Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<BannerEvents>}.
   */
  @Override
  public void injectMembers(BannerEvents object) {
    // Each get() follows the scope of its own binding, so the singleton CollectionEvents is the
    // same instance every time.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
