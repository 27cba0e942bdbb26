/*
 * Supplies ActivityLifecycleService to Dagger through constructor injection. The linker first
 * calls attach to look up the MainApplication and SignalFactory bindings. getDependencies reports
 * both as get-time dependencies so the graph can check and order them. get then passes their
 * values to the constructor, so it relies on attach having filled both fields first.
 */
package wsk.key.p12.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.MainApplication;
import wsk.key.p12.signal.SignalFactory;

/**
 * A Dagger InjectAdapter class for {@link wsk.key.p12.utils.ActivityLifecycleService}
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class, so the
    // graph hands out one shared instance.
    super("wsk.key.p12.utils.ActivityLifecycleService", "members/wsk.key.p12.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("wsk.key.p12.MainApplication", ActivityLifecycleService.class, getClass().getClassLoader());
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", ActivityLifecycleService.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }
  @Override
  public ActivityLifecycleService get() {
    ActivityLifecycleService result = new ActivityLifecycleService(app.get(), signalFactory.get());
    return result;
  }
}
