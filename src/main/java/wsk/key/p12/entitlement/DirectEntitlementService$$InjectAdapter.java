/*
 * Dagger binding that creates DirectEntitlementService through its empty constructor and fills its
 * five injected fields from bindings. attach looks up each binding by its fully qualified type
 * name, getDependencies reports all of them as members dependencies, and injectMembers copies one
 * instance from each into the service. Calls must come in that order, because every binding field
 * stays null until attach has run.
 */
package wsk.key.p12.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.HttpUtils;

/**
 * A {@code Binding<DirectEntitlementService>} implementation which satisfies JIT
 * bindings to {@link DirectEntitlementService}
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements MembersInjector<DirectEntitlementService>, Provider<DirectEntitlementService> {
  /**
   * One binding per injected field of the service; each type here must match its field's type
   * there, because injectMembers assigns directly.
   */
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementParser> _xmlParser;
  private Binding<AnalyticsTracker> _analyticsTracker;

  public DirectEntitlementService$$InjectAdapter() {
    super("wsk.key.p12.entitlement.DirectEntitlementService", "members/wsk.key.p12.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding(
        "wsk.key.p12.utils.HttpUtils", DirectEntitlementService.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "wsk.key.p12.configuration.SettingsService", DirectEntitlementService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "wsk.key.p12.utils.DeviceUtils", DirectEntitlementService.class, getClass().getClassLoader());
    // Requests the same-package parser by its provider key, which DirectEntitlementParser's own
    // adapter satisfies.
    _xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding(
        "wsk.key.p12.entitlement.DirectEntitlementParser", DirectEntitlementService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding(
        "wsk.key.p12.analytics.AnalyticsTracker", DirectEntitlementService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_xmlParser);
    injectMembersBindings.add(_analyticsTracker);
  }

  @Override
  public DirectEntitlementService get() {
    // The constructor does nothing, so every field of result is null until injectMembers runs.
    DirectEntitlementService result = new DirectEntitlementService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementService object) {
    // Assignment order does not matter, since each value comes independently from its own binding.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._xmlParser = _xmlParser.get();
    object._analyticsTracker = _analyticsTracker.get();
  }
}
