package wsk.key.p12.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.PreferencesService;

public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity> implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsActivity> _dpsActivityBinding;

  public PreflightDrawerActivity$$InjectAdapter() {
    // The first key provides the instance and the "members/" key is for member injection. The
    // false flag means no single shared instance is kept.
    super("wsk.key.p12.preflightview.PreflightDrawerActivity", "members/wsk.key.p12.preflightview.PreflightDrawerActivity", false, PreflightDrawerActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", PreflightDrawerActivity.class, getClass().getClassLoader());
    // Requests a members-only binding for the superclass, so fields declared in DpsActivity are
    // injected too. The false flag allows that class to have no @Inject fields.
    _dpsActivityBinding = (Binding<DpsActivity>) linker.requestBinding("members/wsk.key.p12.utils.DpsActivity", PreflightDrawerActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to provide a list of dependencies for the Binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is listed as a member-injection dependency, because the constructor takes no
    // arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_dpsActivityBinding);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override
  public PreflightDrawerActivity get() {
    // The constructor injects from the application graph, and injectMembers then assigns every
    // field again.
    PreflightDrawerActivity result = new PreflightDrawerActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@literal @}{@code Inject} annotated fields in the given
   * instance, the supertype of that instance, and any of its supertypes.
   */
  @Override
  public void injectMembers(PreflightDrawerActivity object) {
    object._preferencesService = _preferencesService.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass fields are filled after this class's own fields.
    _dpsActivityBinding.injectMembers(object);
  }
}
