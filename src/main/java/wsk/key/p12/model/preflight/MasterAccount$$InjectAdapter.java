/*
 * Lets Dagger build and fill MasterAccount objects. attach resolves the BackgroundExecutor binding
 * through the linker, and getDependencies reports it. get constructs an account with its
 * no-argument constructor, and injectMembers sets the account's executor field. attach must run
 * before get or injectMembers, because both read the binding it stores.
 */
package wsk.key.p12.model.preflight;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@code wsk.key.p12.model.preflight.MasterAccount}.
 *
 * @see MasterAccount
 */
public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount>
    implements MembersInjector<MasterAccount>, Provider<MasterAccount> {

  private Binding<BackgroundExecutor> _executor;

  /**
   * Registered under both the provide key and the members key, and not as a singleton, so each get
   * call returns a new account.
   */
  public MasterAccount$$InjectAdapter() {
    super("wsk.key.p12.model.preflight.MasterAccount",
        "members/wsk.key.p12.model.preflight.MasterAccount", false, MasterAccount.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor",
        MasterAccount.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override public MasterAccount get() {
    MasterAccount result = new MasterAccount();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MasterAccount object) {
    object._executor = _executor.get();
  }

}
