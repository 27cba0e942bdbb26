package wsk.key.p12.operation.helpers;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A binding representing an object that can have members injected into it.
 * This binding delegates {@link #getDependencies} and {@link
 * #injectMembers} to the bindings of {@code @Inject}-annotated fields.
 */
public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper> implements MembersInjector<CollectionDependencyHelper>, Provider<CollectionDependencyHelper> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;

  public CollectionDependencyHelper$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members. true marks the
    // binding as singleton, matching @Singleton on the class.
    super("wsk.key.p12.operation.helpers.CollectionDependencyHelper", "members/wsk.key.p12.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each dependency is looked up by its fully qualified class name. The key must match the
    // field's type exactly.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("wsk.key.p12.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  /**
   * Used internally retrieve the set of statically injected dependencies
   * for this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are field injections because the constructor takes no arguments, so
    // getBindings stays empty.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
  }

  /**
   * Returns a fully-injected instance of CollectionDependencyHelper. Unlike
   * normal {@code @Inject}-annotated constructors, the returned instance
   * will not be used to inject static members.
   */
  @Override
  public CollectionDependencyHelper get() {
    // The constructor takes no arguments, so every field is filled only by injectMembers.
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject}-annotated fields in the given instance,
   * using the bindings that were linked in {@link #attach}.
   */
  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    // attach must have run first; otherwise these bindings are still null.
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
  }
}
