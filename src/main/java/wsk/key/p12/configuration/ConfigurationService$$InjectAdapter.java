/*
 * Dagger binding that builds ConfigurationService through its empty constructor and then fills its
 * three @Inject fields from bindings looked up by class name. attach must run before get or
 * injectMembers, because until then the three binding fields are null and injectMembers would
 * fail. getDependencies hands those same three bindings to the graph so it can link and check
 * them.
 */
package wsk.key.p12.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.SharedPreferencesFactory;

/**
 * A {@code dagger.internal.Binding<ConfigurationService>} implementation which satisfies
 * JIT-style injecting.
 */
public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService> implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {

  /**
   * Set in attach; each key is the fully qualified name of the class the injected type is bound
   * under.
   */
  private Binding<ConfigurationParser> _configParser;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;

  /**
   * Creates a new binding to the constructor.
   */
  public ConfigurationService$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton on
    // ConfigurationService.
    super("wsk.key.p12.configuration.ConfigurationService", "members/wsk.key.p12.configuration.ConfigurationService", true, ConfigurationService.class);
  }

  /**
   * Attach the Dagger internals to this binding.
   */
  @Override
  public void attach(Linker linker) {
    _configParser = (Binding<ConfigurationParser>) linker.requestBinding("wsk.key.p12.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("wsk.key.p12.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
  }

  /**
   * Register this binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_configParser);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * Return a newly allocated ConfigurationService.
   */
  @Override
  public ConfigurationService get() {
    ConfigurationService result = new ConfigurationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationService object) {
    // ConfigurationService's fields are package-private, which is why this adapter sits in the
    // same package and can assign them directly.
    object._configParser = _configParser.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._httpUtils = _httpUtils.get();
  }

}
