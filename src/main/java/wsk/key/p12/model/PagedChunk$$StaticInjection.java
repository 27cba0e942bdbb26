/*
 * Fills PagedChunk's shared static collaborators from the Dagger graph. attach asks the linker for
 * one binding per dependency, keyed by the type's class name and resolved with this class's class
 * loader. inject then copies each binding's instance into the matching static field. attach has to
 * run before inject, because inject calls get on the bindings that attach stored.
 */
package wsk.key.p12.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.ExceptionUtils;
import wsk.key.p12.utils.HttpUtils;

public final class PagedChunk$$StaticInjection extends StaticInjection {
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  /**
   * requestBinding returns an untyped binding, so each result is cast to the field's type; the key
   * string must name that same type, or a later get yields an object of the wrong class.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("wsk.key.p12.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("wsk.key.p12.utils.HttpUtils", PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("wsk.key.p12.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("wsk.key.p12.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
  }

  /** Injects any {@code @Inject} annotated static fields. */
  @Override public void inject() {
    // These values are shared by every PagedChunk, so this has to run before any PagedChunk is
    // constructed, because a field initializer there calls _signalFactory.
    PagedChunk._exceptionUtils = _exceptionUtils.get();
    PagedChunk._httpUtils = _httpUtils.get();
    PagedChunk._settingsService = _settingsService.get();
    PagedChunk._entityParser = _entityParser.get();
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
