/*
 * Fills the five service fields of an EntityRefreshOperation from the object graph: HTTP helpers,
 * settings, entity factory, logging and versioned MIME types. attach resolves a binding for each
 * field by its type key, plus the members binding of Operation. getDependencies lists all six so
 * the linker can check and link them. injectMembers copies each binding's value into its field,
 * then lets the Operation binding fill the inherited fields. Subclass adapters reach this one
 * through their own supertype binding, so a single call on a subclass fills every level.
 */
package wsk.key.p12.operation.refresh;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.VersionedEntityMimeTypes;
import wsk.key.p12.utils.HttpUtils;

public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation> implements MembersInjector<EntityRefreshOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<SettingsService> _settingsService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertype;

  public EntityRefreshOperation$$InjectAdapter() {
    // No provide key is given, so this adapter cannot construct an EntityRefreshOperation;
    // instances come from its public constructor and receive only their fields here.
    super(null, "members/wsk.key.p12.operation.refresh.EntityRefreshOperation", false, wsk.key.p12.operation.refresh.EntityRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("wsk.key.p12.utils.HttpUtils", wsk.key.p12.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("wsk.key.p12.configuration.SettingsService", wsk.key.p12.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", wsk.key.p12.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>)linker.requestBinding("wsk.key.p12.logging.LoggingService", wsk.key.p12.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("wsk.key.p12.operation.VersionedEntityMimeTypes", wsk.key.p12.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader());
    // Passing false for the first flag means linking still succeeds when Operation declares
    // nothing to inject.
    supertype = (Binding<Operation>)linker.requestBinding("members/wsk.key.p12.operation.Operation", wsk.key.p12.operation.refresh.EntityRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(EntityRefreshOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._loggingService = _loggingService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // Because this delegation comes last, an instance is fully injected only once this call
    // returns; the operation's own fields are set before Operation's.
    supertype.injectMembers(object);
  }

}
