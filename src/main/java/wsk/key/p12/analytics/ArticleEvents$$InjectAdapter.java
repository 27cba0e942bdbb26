/*
 * Lets Dagger supply ArticleEvents. attach resolves bindings for the tracker, CollectionEvents and
 * ReferralMetrics, and get constructs the object and fills those three fields through
 * injectMembers. attach has to come first, because the binding fields stay null until it runs.
 */
package wsk.key.p12.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.metrics.ReferralMetrics;

/**
 * A {@code Binding} for {@link ArticleEvents}.
 *
 * NOTE: THIS IS AUTO-GENERATED CODE. DO NOT MODIFY. For changes to take
 * effect, you must first clean your project and then re-build.
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements MembersInjector<ArticleEvents>, Provider<ArticleEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;

  public ArticleEvents$$InjectAdapter() {
    // The true flag makes this a singleton binding, so every consumer shares one ArticleEvents and
    // with it one ReferralMetrics field.
    super("wsk.key.p12.analytics.ArticleEvents", "members/wsk.key.p12.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("wsk.key.p12.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("wsk.key.p12.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
  }

  /**
   * All three go into injectMembersBindings, since the no-argument constructor needs none of them.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  @Override
  public ArticleEvents get() {
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Until this runs an ArticleEvents holds null fields, and any track call on it would fail at its
   * first dereference.
   */
  @Override
  public void injectMembers(ArticleEvents object) {
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }
}
