/*
 * Dagger binding that injects an existing ManifestJsonParseOperation. attach requests bindings for
 * HttpUtils, SettingsService, EntityFactory and PurgeManager, plus the members binding of the
 * parent Operation class. getDependencies reports all five as members-injection dependencies.
 * injectMembers copies one instance from each of the four bindings into the operation's fields and
 * then lets the parent binding inject the inherited fields. The order of requests in attach
 * differs from the field order, but each binding is looked up by its own key, so the order has no
 * effect. attach must finish before injectMembers runs, or the binding fields are null.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.utils.HttpUtils;

/**
 * A binding for {@code Class ManifestJsonParseOperation}
 *
 * Note: This is auto-generated file.
 */
public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation>
    implements MembersInjector<ManifestJsonParseOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Members binding of the generic Operation class, used only to fill the inherited injected
   * fields.
   */
  private Binding<Operation> supertype;

  public ManifestJsonParseOperation$$InjectAdapter() {
    // A null provide key makes this a members-only binding that never creates the operation.
    super(null, "members/wsk.key.p12.operation.article.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding(
        "wsk.key.p12.utils.HttpUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding(
        "wsk.key.p12.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding(
        "wsk.key.p12.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding(
        "wsk.key.p12.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding(
        "members/wsk.key.p12.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonParseOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._purgeManager = _purgeManager.get();
    // The four direct fields are set before the parent's fields, all on the same object.
    supertype.injectMembers(object);
  }

}
