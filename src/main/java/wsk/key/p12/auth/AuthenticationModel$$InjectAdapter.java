/*
 * Constructs and fills the AuthenticationModel for Dagger. attach resolves seven bindings: two are
 * passed to the constructor and five are set as fields afterwards. getDependencies reports them in
 * those two groups, and get runs the constructor and then injectMembers. Because of that order,
 * the five field dependencies are still null while the constructor runs.
 */
package wsk.key.p12.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@link wsk.key.p12.auth.AuthenticationModel}'s members, and
 * a provider that returns injectable instances of the root type.
 */
public final class AuthenticationModel$$InjectAdapter extends Binding<AuthenticationModel> implements MembersInjector<AuthenticationModel>, Provider<AuthenticationModel> {
  /**
   * Fields named parameter_ feed the constructor; fields named field_ are assigned by
   * injectMembers.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<AuthenticationProvider> parameter_authenticationProvider;
  private Binding<OperationFactory> field__operationFactory;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<PinManager> field__pinManager;
  private Binding<DatabaseUtils> field__databaseUtils;
  private Binding<SettingsService> field__settingsService;

  public AuthenticationModel$$InjectAdapter() {
    // Both keys are registered, and true marks the binding as a singleton, matching the class
    // annotation.
    super("wsk.key.p12.auth.AuthenticationModel", "members/wsk.key.p12.auth.AuthenticationModel", true, AuthenticationModel.class);
  }

  @Override public void attach(Linker linker) {
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
    parameter_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("wsk.key.p12.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
    field__operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
    field__pinManager = (Binding<PinManager>) linker.requestBinding("wsk.key.p12.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
    field__databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("wsk.key.p12.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("wsk.key.p12.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
  }

  /**
   * Constructor parameters go into getBindings because they are needed to create the object, while
   * field dependencies go into injectMembersBindings because they are only needed to populate it.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_authenticationProvider);
    injectMembersBindings.add(field__operationFactory);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__pinManager);
    injectMembersBindings.add(field__databaseUtils);
    injectMembersBindings.add(field__settingsService);
  }

  /**
   * Order matters here: the constructor subscribes to the provider's change signal, and that
   * handler uses _pinManager, _settingsService and _databaseUtils, which are only set by the
   * injectMembers call on the next line.
   */
  @Override public AuthenticationModel get() {
    AuthenticationModel result = new AuthenticationModel(parameter_signalFactory.get(), parameter_authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  /**
   * Each field receives the value its binding returns at call time; the bindings come from attach,
   * so calling this before attach would hit a null binding.
   */
  @Override public void injectMembers(AuthenticationModel object) {
    object._operationFactory = field__operationFactory.get();
    object._executor = field__executor.get();
    object._pinManager = field__pinManager.get();
    object._databaseUtils = field__databaseUtils.get();
    object._settingsService = field__settingsService.get();
  }
}
