/*
 * Supplies DrawerView's six injected fields through Dagger's run-time linking. The linker first
 * calls attach to look up one binding per dependency by its type-name key, then getDependencies
 * reports those bindings, and injectMembers copies each binding's value into the matching
 * DrawerView field. The binding fields are null until attach has run, so the other two methods
 * depend on that call order.
 */
package wsk.key.p12.collectionview.drawer;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A binding for {@code DrawerView}'s members.
 */
public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<AuthenticationModel> _authModel;

  public DrawerView$$InjectAdapter() {
    // The null provide key plus the "members/" key make this a members-only binding that can
    // inject an existing DrawerView but cannot construct one, and false marks it as not a
    // singleton.
    super(null, "members/wsk.key.p12.collectionview.drawer.DrawerView", false, DrawerView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified type name, DrawerView.class is passed as the
    // requester, and this adapter's class loader is used to resolve the binding.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", DrawerView.class, getClass().getClassLoader());
    _authModel = (Binding<AuthenticationModel>) linker.requestBinding("wsk.key.p12.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's direct dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members-injection set and none into getBindings, which fits a
    // binding that only fills fields.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_authModel);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(DrawerView object) {
    // The fields are package-private, which lets this adapter in the same package assign them
    // directly; whether each get() yields a shared or new instance depends on the scope of that
    // dependency's own binding.
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._authModel = _authModel.get();
  }

}
