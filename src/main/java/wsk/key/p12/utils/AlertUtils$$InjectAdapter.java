/*
 * Supplies AlertUtils to Dagger through field injection, since its constructor takes nothing.
 * attach looks up the PreferencesService, NetworkUtils and ThreadUtils bindings. getDependencies
 * lists them as members-injection dependencies rather than get dependencies. get builds the object
 * and then calls injectMembers, which writes each resolved value straight into AlertUtils'
 * package-private fields. That direct write is why the adapter must sit in the same package.
 */
package wsk.key.p12.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A Dagger InjectAdapter class for {@link wsk.key.p12.utils.AlertUtils}
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    super("wsk.key.p12.utils.AlertUtils", "members/wsk.key.p12.utils.AlertUtils", true, AlertUtils.class);
  }
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("wsk.key.p12.utils.PreferencesService", AlertUtils.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("wsk.key.p12.utils.NetworkUtils", AlertUtils.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", AlertUtils.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into injectMembersBindings, not getBindings, because the values reach the object
    // through its fields after construction, not through constructor arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }
  @Override
  public AlertUtils get() {
    AlertUtils result = new AlertUtils();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AlertUtils object) {
    // The fields are assigned directly, so they must stay non-private in AlertUtils or this
    // adapter no longer compiles.
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }
}
