/*
 * Dagger binding for SignOutOperation that acts as both provider and members injector. attach
 * resolves the authentication provider binding and the members binding of Operation. get builds a
 * new operation with the no-argument constructor and runs injectMembers on it. injectMembers sets
 * _authenticationProvider and then delegates the inherited fields to the superclass binding.
 */
package wsk.key.p12.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.auth.AuthenticationProvider;

/**
 * A binding for {@code wsk.key.p12.operation.SignOutOperation}.
 */
public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation> implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignOutOperation$$InjectAdapter() {
    // Unlike the sign-in adapter, this binding has a provide key as well as a members key, so the
    // linker can create instances; false means each request gets a new instance.
    super("wsk.key.p12.operation.SignOutOperation", "members/wsk.key.p12.operation.SignOutOperation", false, SignOutOperation.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("wsk.key.p12.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/wsk.key.p12.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public SignOutOperation get() {
    // Each call returns a new operation. injectMembers must follow construction, or
    // _authenticationProvider stays null when doWork runs.
    SignOutOperation result = new SignOutOperation();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SignOutOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    supertype.injectMembers(object);
  }

}
