/*
 * Lets Dagger provide ViewFactory as one shared instance and fill its injected fields. The linker
 * first calls attach, which looks up a binding for each of the eight dependencies by class name,
 * and getDependencies reports them. Then get builds a ViewFactory with its empty constructor, and
 * injectMembers copies each binding's value into the package-visible field of the same name.
 */
package wsk.key.p12.utils.factories;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.purchasing.PurchasingService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A {@code dagger.internal.Binding<ViewFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields
 * <li>Implementing a Provider for objects that are bound with Dagger
 * </ul>
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory>
  implements MembersInjector<ViewFactory>, Provider<ViewFactory> {
  /**
   * Each binding matches the ViewFactory field of the same name. They stay null until attach runs,
   * so get and injectMembers must not be called before it.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<PinManager> _pinManager;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PurchasingService> _purchasingService;

  public ViewFactory$$InjectAdapter() {
    // The first key lets the type be requested by class name and the members key lets its fields
    // be injected. The true flag marks it as a singleton.
    super("wsk.key.p12.utils.factories.ViewFactory", "members/wsk.key.p12.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by class name and gives ViewFactory as the type that needs
    // it, so a missing binding is reported against ViewFactory.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", ViewFactory.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("wsk.key.p12.auth.AuthenticationModel", ViewFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", ViewFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", ViewFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", ViewFactory.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("wsk.key.p12.collectionview.pinning.PinManager", ViewFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("wsk.key.p12.analytics.CollectionEvents", ViewFactory.class, getClass().getClassLoader());
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("wsk.key.p12.purchasing.PurchasingService", ViewFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into the members set and none into getBindings, because the constructor takes
    // no arguments and every dependency arrives through fields.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_purchasingService);
  }

  @Override
  public ViewFactory get() {
    ViewFactory result = new ViewFactory();
    // The instance is returned only after all eight fields are set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewFactory object) {
    // Calls each binding's get in field order. If one throws, the later fields stay unset.
    object._entitlementService = _entitlementService.get();
    object._authModel = _authModel.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._pinManager = _pinManager.get();
    object._collectionEvents = _collectionEvents.get();
    object._purchasingService = _purchasingService.get();
  }

}
