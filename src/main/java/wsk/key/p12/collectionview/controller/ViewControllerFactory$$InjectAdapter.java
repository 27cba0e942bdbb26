/*
 * Lets the Dagger object graph build a ViewControllerFactory and fill its fields. The graph first
 * calls attach, which looks up one Binding per injected field using the field type's fully
 * qualified name. It then reads getDependencies so those bindings are linked before use, and only
 * after that calls get or injectMembers. get runs the factory's no-argument constructor and then
 * assigns every field from the matching binding, so attach must have run before either injection
 * method.
 */
package wsk.key.p12.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.analytics.BannerEvents;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.analytics.metrics.ReferralMetrics;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

/**
 * Acts as Binding, MembersInjector and Provider at once, so one object answers both requests for a
 * new instance (get) and requests to fill an existing instance (injectMembers).
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
  /**
   * One binding per injected field of ViewControllerFactory, each null until attach assigns it;
   * the names match the target fields one to one.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<BannerEvents> _bannerEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<EntitlementService> _entitlementService;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<PreferencesService> _preferencesService;
  private Binding<PurgeManager> _purgeManager;

  public ViewControllerFactory$$InjectAdapter() {
    // Registers two keys: the plain class name, used to provide whole instances, and the
    // "members/"-prefixed name, used for member injection only. true marks this binding as a
    // singleton, matching @Singleton on the class, and ViewControllerFactory.class is recorded as
    // the class requiring it.
    super("wsk.key.p12.collectionview.controller.ViewControllerFactory", "members/wsk.key.p12.collectionview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's type, so a moved or renamed type would
    // no longer match its string here. The cast is unchecked because the linker hands back an
    // untyped binding; the requiring class and this class's loader are passed so the linker can
    // find the matching binding.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("wsk.key.p12.collectionview.controller.ArticleViewUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", ViewControllerFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", ViewControllerFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("wsk.key.p12.utils.factories.ViewFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", ViewControllerFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("wsk.key.p12.analytics.CollectionEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("wsk.key.p12.analytics.ArticleEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("wsk.key.p12.analytics.BannerEvents", ViewControllerFactory.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("wsk.key.p12.analytics.metrics.ReferralMetrics", ViewControllerFactory.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", ViewControllerFactory.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("wsk.key.p12.auth.AuthenticationModel", ViewControllerFactory.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", ViewControllerFactory.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", ViewControllerFactory.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("wsk.key.p12.operation.purge.PurgeManager", ViewControllerFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_bannerEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_purgeManager);
  }

  @Override
  public ViewControllerFactory get() {
    // Construction and injection are split: the constructor runs first and injectMembers fills the
    // fields afterwards, so the factory's fields are still null inside its own constructor.
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewControllerFactory object) {
    // Each get call resolves the dependency through its binding at this moment; a binding that was
    // never attached is still null and the call throws NullPointerException. The target fields are
    // package-private, which is what lets this class in the same package assign them directly.
    object._signalFactory = _signalFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
    object._viewFactory = _viewFactory.get();
    object._networkUtils = _networkUtils.get();
    object._collectionEvents = _collectionEvents.get();
    object._articleEvents = _articleEvents.get();
    object._bannerEvents = _bannerEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._entitlementService = _entitlementService.get();
    object._authenticationModel = _authenticationModel.get();
    object._operationFactory = _operationFactory.get();
    object._preferencesService = _preferencesService.get();
    object._purgeManager = _purgeManager.get();
  }
}
