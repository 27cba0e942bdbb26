/*
 * Lets the Dagger framework build and fill an EntitlementService. attach asks the Linker for one
 * binding per dependency, and getDependencies reports those bindings. get constructs the service
 * from the three constructor bindings and then calls injectMembers to assign the nine field
 * bindings. attach must run before get or injectMembers, because every binding field stays null
 * until then.
 */
package wsk.key.p12.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.purchasing.PurchasingService;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.SharedPreferencesFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Acts as binding, members injector and provider for EntitlementService at once, so the same
 * object can both construct the service and inject an existing instance.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements MembersInjector<EntitlementService>, Provider<EntitlementService> {
  /**
   * Each field holds the linked binding for one dependency; all twelve are assigned in attach and
   * read in get or injectMembers.
   */
  private Binding<AnalyticsTracker> analyticsTrackerBinding;
  private Binding<BackgroundExecutor> backgroundExecutorBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<DirectEntitlementService> directEntitlementServiceBinding;
  private Binding<EntitlementParser> entitlementParserBinding;
  private Binding<EntityFactory> entityFactoryBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<PurchasingService> purchasingServiceBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<NetworkUtils> networkUtilsBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<SignalFactory> signalFactoryBinding;

  public EntitlementService$$InjectAdapter() {
    super("wsk.key.p12.entitlement.EntitlementService", "members/wsk.key.p12.entitlement.EntitlementService", true, EntitlementService.class);
  }

  /**
   * Requests a binding for each dependency by its fully qualified type name, naming
   * EntitlementService as the requiring class and loading through this adapter's class loader.
   */
  @Override
  public void attach(Linker linker) {
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", EntitlementService.class, getClass().getClassLoader());
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("wsk.key.p12.utils.SharedPreferencesFactory", EntitlementService.class, getClass().getClassLoader());
    networkUtilsBinding = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", EntitlementService.class, getClass().getClassLoader());
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils", EntitlementService.class, getClass().getClassLoader());
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", EntitlementService.class, getClass().getClassLoader());
    entitlementParserBinding = (Binding<EntitlementParser>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementParser", EntitlementService.class, getClass().getClassLoader());
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", EntitlementService.class, getClass().getClassLoader());
    directEntitlementServiceBinding = (Binding<DirectEntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.DirectEntitlementService", EntitlementService.class, getClass().getClassLoader());
    backgroundExecutorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", EntitlementService.class, getClass().getClassLoader());
    entityFactoryBinding = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", EntitlementService.class, getClass().getClassLoader());
    purchasingServiceBinding = (Binding<PurchasingService>) linker.requestBinding("wsk.key.p12.purchasing.PurchasingService", EntitlementService.class, getClass().getClassLoader());
    analyticsTrackerBinding = (Binding<AnalyticsTracker>) linker.requestBinding("wsk.key.p12.analytics.AnalyticsTracker", EntitlementService.class, getClass().getClassLoader());
  }

  /**
   * Reports the three constructor dependencies as get-time bindings and the nine field
   * dependencies as members-injection bindings; this split has to match how get and injectMembers
   * use them.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryBinding);
    getBindings.add(sharedPreferencesFactoryBinding);
    getBindings.add(networkUtilsBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(entitlementParserBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(directEntitlementServiceBinding);
    injectMembersBindings.add(backgroundExecutorBinding);
    injectMembersBindings.add(entityFactoryBinding);
    injectMembersBindings.add(purchasingServiceBinding);
    injectMembersBindings.add(analyticsTrackerBinding);
  }

  /**
   * Calls the constructor with the signal factory, preferences factory and network utilities
   * first, because the constructor uses them right away, and then fills the remaining fields,
   * which are still null while the constructor runs.
   */
  @Override
  public EntitlementService get() {
    EntitlementService result = new EntitlementService(signalFactoryBinding.get(), sharedPreferencesFactoryBinding.get(), networkUtilsBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Writes the nine package-private fields directly, so those fields must stay non-private and
   * keep these names for this to compile.
   */
  @Override
  public void injectMembers(EntitlementService object) {
    object._httpUtils = httpUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._entitlementParser = entitlementParserBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._directEntitlementService = directEntitlementServiceBinding.get();
    object._backgroundExecutor = backgroundExecutorBinding.get();
    object._entityFactory = entityFactoryBinding.get();
    object._purchasingService = purchasingServiceBinding.get();
    object._analyticsTracker = analyticsTrackerBinding.get();
  }
}
