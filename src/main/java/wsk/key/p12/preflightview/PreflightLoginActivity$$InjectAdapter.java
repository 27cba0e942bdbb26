/*
 * Dependency-injection binding for PreflightLoginActivity. attach resolves six service bindings by
 * class-name key, plus the members binding of its DpsActivity superclass. getDependencies reports
 * all seven as members-injection dependencies. injectMembers assigns the six fields and then
 * delegates to the superclass binding. get builds an instance with the no-arg constructor and
 * injects it. attach must run before get or injectMembers, because the binding fields are null
 * until then.
 */
package wsk.key.p12.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.BackdoorUtils;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.ExternalIntentHandler;
import wsk.key.p12.utils.PreferencesService;

public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity> implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
  private Binding<PreferencesService> _preferenceService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<SettingsService> _settingsService;
  private Binding<BackdoorUtils> _backdoorUtils;
  private Binding<PreflightModel> _preflightModel;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> _dpsActivityBinding;

  public PreflightLoginActivity$$InjectAdapter() {
    // The arguments are the provide key, the members key ("members/" prefix), false for not
    // singleton, and the class that requires the binding.
    super("wsk.key.p12.preflightview.PreflightLoginActivity", "members/wsk.key.p12.preflightview.PreflightLoginActivity", false, PreflightLoginActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified class name. The activity class is passed as the requester, and
    // the adapter's class loader is used to load the binding.
    _preferenceService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("wsk.key.p12.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", PreflightLoginActivity.class, getClass().getClassLoader());
    _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("wsk.key.p12.utils.BackdoorUtils", PreflightLoginActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("wsk.key.p12.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("wsk.key.p12.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field injector. false allows DpsActivity to
    // have no @Inject fields.
    _dpsActivityBinding = (Binding<DpsActivity>) linker.requestBinding("members/wsk.key.p12.utils.DpsActivity", PreflightLoginActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to provide a list of dependencies for the Binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because get builds
    // the instance through a no-arg constructor with no parameters to supply.
    injectMembersBindings.add(_preferenceService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_backdoorUtils);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_dpsActivityBinding);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public PreflightLoginActivity get() {
    PreflightLoginActivity result = new PreflightLoginActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given
   * instance, the supertype of that instance, and any of its supertypes.
   */
  @Override
  public void injectMembers(PreflightLoginActivity object) {
    // Each field takes whatever instance its binding's get returns, so scoping is decided by those
    // bindings, not here.
    object._preferenceService = _preferenceService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._settingsService = _settingsService.get();
    object._backdoorUtils = _backdoorUtils.get();
    object._preflightModel = _preflightModel.get();
    object._pinManager = _pinManager.get();
    // Superclass fields are injected after this class's own six fields.
    _dpsActivityBinding.injectMembers(object);
  }
}
