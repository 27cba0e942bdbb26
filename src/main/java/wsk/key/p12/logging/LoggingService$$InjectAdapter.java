/*
 * Dagger binding that creates LoggingService and fills its five injected fields. The Linker calls
 * attach first, which looks up one binding per dependency. getDependencies then reports those
 * bindings. get builds the service with its no-argument constructor and passes it to
 * injectMembers, which copies each binding's value into the matching field; the binding fields
 * stay null until attach has run.
 */
package wsk.key.p12.logging;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@code LoggingService}
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {

  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The two keys name the provided type and its members-injection form; true marks the binding a
    // singleton, matching LoggingService's @Singleton.
    super("wsk.key.p12.logging.LoggingService", "members/wsk.key.p12.logging.LoggingService", true, LoggingService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each request names LoggingService as the requirer and loads the dependency through this
    // adapter's class loader.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", LoggingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", LoggingService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils", LoggingService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", LoggingService.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", LoggingService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go to members injection, not get bindings, because they fill fields rather than
    // constructor arguments.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public LoggingService get() {
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LoggingService object) {
    // Direct assignment works because the target fields are package-private in this same package.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
