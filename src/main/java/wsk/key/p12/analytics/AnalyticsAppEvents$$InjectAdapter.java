/*
 * Lets Dagger create and inject AnalyticsAppEvents without reflection. attach runs first and
 * requests a binding for each of the three injected fields by its type key, and getDependencies
 * reports those bindings as members-injection dependencies. get builds an instance with the
 * no-argument constructor and then calls injectMembers, which copies each binding's value into the
 * matching package-private field.
 */
package wsk.key.p12.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.ActivityLifecycleService;

/**
 * Dagger JIT Injection Adapter
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<AnalyticsTracker> _tracker;
  private Binding<SettingsService> _settingsService;

  public AnalyticsAppEvents$$InjectAdapter() {
    // The first key identifies what this binding provides and the second its members injection;
    // true marks it as a singleton, matching the class's @Singleton annotation.
    super("wsk.key.p12.analytics.AnalyticsAppEvents", "members/wsk.key.p12.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }
  /**
   * Must run before get or injectMembers, since both dereference the binding fields filled in
   * here.
   */
  @Override public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("wsk.key.p12.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }
  @Override public AnalyticsAppEvents get() {
    // The constructor runs before injectMembers, so values from this adapter are not yet in the
    // fields while it executes.
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(AnalyticsAppEvents object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }
}
