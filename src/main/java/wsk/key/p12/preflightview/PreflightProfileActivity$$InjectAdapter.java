/*
 * Creates PreflightProfileActivity instances for the dependency graph and injects them. attach
 * requests bindings for DeviceUtils and PinManager, plus a members-only binding for DpsActivity.
 * injectMembers sets the activity's two fields and then hands the object to that supertype
 * binding, so the fields declared in DpsActivity are filled as well. get constructs the activity
 * and runs the same injection.
 */
package wsk.key.p12.preflightview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.DpsActivity;

public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightProfileActivity$$InjectAdapter() {
    // The false flag means no shared instance is kept: each get builds a new activity.
    super("wsk.key.p12.preflightview.PreflightProfileActivity", "members/wsk.key.p12.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("wsk.key.p12.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    // The "members/" key asks only for DpsActivity's field injection, not for a DpsActivity
    // instance.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/wsk.key.p12.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally gather a complete list of the objects to be linked.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightProfileActivity get() {
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProfileActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // The subclass fields are set first, then the superclass fields through the supertype binding.
    supertype.injectMembers(object);
  }

}
