/*
 * Fills the four injected fields of EntityUpdateCheckOperation from the Dagger object graph, then
 * chains to the Operation members binding. attach must run first, requesting each binding by its
 * fully qualified class name. getDependencies reports the same bindings so the graph can be
 * validated. injectMembers reads each binding with get() and assigns the package-private fields
 * directly, which only works from the same package.
 */
package wsk.key.p12.operation.update;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.VersionedEntityMimeTypes;
import wsk.key.p12.utils.HttpUtils;

/**
 * A manifest of {@code EntityUpdateCheckOperation}'s injectable members.
 */
public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertype;

  public EntityUpdateCheckOperation$$InjectAdapter() {
    // No provide key is given, so the graph can only inject members into instances created
    // elsewhere with new; the members/ prefix marks this as a members-only binding.
    super(null, "members/wsk.key.p12.operation.update.EntityUpdateCheckOperation", NOT_SINGLETON, EntityUpdateCheckOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("wsk.key.p12.utils.HttpUtils", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("wsk.key.p12.configuration.SettingsService", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("wsk.key.p12.model.factory.EntityFactory", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("wsk.key.p12.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, getClass().getClassLoader());
    // In this overload, false means Operation need not declare injectable members of its own, and
    // true marks the request as a library binding.
    supertype = (Binding<Operation>)linker.requestBinding("members/wsk.key.p12.operation.Operation", EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection. 
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and getBindings stays empty, because no constructor
    // is injected.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given instance,
   * as well as any inherited {@literal @}{@code Inject} annotated fields.
   */
  @Override
  public void injectMembers(EntityUpdateCheckOperation object) {
    // Requires attach to have run, since the binding fields are only assigned there.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // Inherited members are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
