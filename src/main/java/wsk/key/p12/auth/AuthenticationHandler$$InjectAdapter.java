/*
 * Wires the three injected fields of AuthenticationHandler through Dagger. attach resolves one
 * binding per dependency from the linker, getDependencies reports those bindings for graph
 * validation, and injectMembers copies each binding's current value into the handler. attach must
 * run before the other two, because the binding fields stay null until then.
 */
package wsk.key.p12.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A binding for {@link wsk.key.p12.auth.AuthenticationHandler}'s members.
 */
public final class AuthenticationHandler$$InjectAdapter extends Binding<AuthenticationHandler> implements MembersInjector<AuthenticationHandler> {
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;

  public AuthenticationHandler$$InjectAdapter() {
    // The null provide key means this binding can only fill an existing instance and cannot
    // construct one; false marks it as unscoped.
    super(null, "members/wsk.key.p12.auth.AuthenticationHandler", false, AuthenticationHandler.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", AuthenticationHandler.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("wsk.key.p12.auth.AuthenticationModel", AuthenticationHandler.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", AuthenticationHandler.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Assigns the fields directly, so they must stay non-private in AuthenticationHandler. All three
   * are listed in injectMembersBindings and none in getBindings.
   */
  @Override public void injectMembers(AuthenticationHandler object) {
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
    object._settingsService = _settingsService.get();
  }
}
