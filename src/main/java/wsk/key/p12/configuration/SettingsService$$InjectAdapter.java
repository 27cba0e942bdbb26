/*
 * Supplies SettingsService instances to a Dagger object graph. The constructor registers the
 * lookup keys and a singleton flag. attach() must run first: it asks the linker for a binding for
 * each of the seven constructor dependencies. getDependencies() then reports those bindings to the
 * graph. get() calls each binding and passes the results to the SettingsService constructor.
 */
package wsk.key.p12.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.BackdoorUtils;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@code SettingsService}.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
    implements Provider<SettingsService> {
  /**
   * Each field stays null until attach() runs, so getDependencies() and get() depend on linking
   * having happened first.
   */
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;
  private Binding<BackdoorUtils> backdoorUtils;
  private Binding<ConfigurationService> configurationService;
  private Binding<HttpUtils> httpUtils;
  private Binding<PreferencesService> preferencesService;

  public SettingsService$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, true to match the @Singleton
    // annotation on SettingsService, and SettingsService.class as the requiring type.
    super("wsk.key.p12.configuration.SettingsService", "members/wsk.key.p12.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name. SettingsService.class is
    // named as the requester, and this adapter's class loader is used to resolve the key.
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("wsk.key.p12.configuration.LocalSettingsReader", SettingsService.class, getClass().getClassLoader());
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", SettingsService.class, getClass().getClassLoader());
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", SettingsService.class, getClass().getClassLoader());
    backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("wsk.key.p12.utils.BackdoorUtils", SettingsService.class, getClass().getClassLoader());
    configurationService = (Binding<ConfigurationService>) linker.requestBinding("wsk.key.p12.configuration.ConfigurationService", SettingsService.class, getClass().getClassLoader());
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils", SettingsService.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", SettingsService.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies of the bindings in the dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into getBindings because they feed constructor parameters;
    // injectMembersBindings gets nothing since no fields are injected.
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
    getBindings.add(backdoorUtils);
    getBindings.add(configurationService);
    getBindings.add(httpUtils);
    getBindings.add(preferencesService);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract of
   * {@code Provider<SettingsService>}.
   */
  @Override
  public SettingsService get() {
    // The bindings are read in the same order as the SettingsService constructor's parameters.
    // This method builds a new instance on every call.
    SettingsService result = new SettingsService(localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get(), backdoorUtils.get(), configurationService.get(), httpUtils.get(), preferencesService.get());
    return result;
  }

}
