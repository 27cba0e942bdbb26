/*
 * Supplies PreflightModel instances to the dependency graph and fills their six injected fields.
 * attach asks the Linker for one binding per dependency, keyed by the dependency's type name.
 * getDependencies reports those same bindings as member-injection needs, so the graph links them
 * before use. get builds a model with the no-argument constructor and passes it to injectMembers,
 * which copies each binding's value into the matching package-private field. attach must run
 * before get or injectMembers, because the binding fields stay null until it does.
 */
package wsk.key.p12.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.utils.AmasParser;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

public final class PreflightModel$$InjectAdapter extends Binding<PreflightModel> implements MembersInjector<PreflightModel>, Provider<PreflightModel> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<AmasParser> _amasParser;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<PersistenceManager> _persistenceManager;

  public PreflightModel$$InjectAdapter() {
    // The first key is used when a whole model is requested and the "members/" key when only
    // fields are injected; the true flag makes the graph keep one shared instance.
    super("wsk.key.p12.preflightview.PreflightModel", "members/wsk.key.p12.preflightview.PreflightModel", true, PreflightModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each request names PreflightModel.class as the requester and resolves the key through this
    // adapter's own class loader.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", PreflightModel.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils", PreflightModel.class, getClass().getClassLoader());
    _amasParser = (Binding<AmasParser>) linker.requestBinding("wsk.key.p12.utils.AmasParser", PreflightModel.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", PreflightModel.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", PreflightModel.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("wsk.key.p12.persistence.PersistenceManager", PreflightModel.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather a complete list of the objects to be linked.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into injectMembersBindings and none into getBindings, because the model receives
    // them by field assignment rather than through constructor arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_amasParser);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_persistenceManager);
  }

  @Override
  public PreflightModel get() {
    // PreflightModel's constructor already injects itself through the application graph, so the
    // injectMembers call that follows assigns the same six fields a second time.
    PreflightModel result = new PreflightModel();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightModel object) {
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
    object._amasParser = _amasParser.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._persistenceManager = _persistenceManager.get();
  }

}
