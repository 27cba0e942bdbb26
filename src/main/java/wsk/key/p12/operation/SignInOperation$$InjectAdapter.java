/*
 * Dagger members injector for SignInOperation. attach resolves the authentication provider binding
 * and the members binding of Operation, and getDependencies reports both as member-injection
 * dependencies. injectMembers fills _authenticationProvider and then the inherited fields. attach
 * must run first, because the binding fields are null until then.
 */
package wsk.key.p12.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.auth.AuthenticationProvider;

/**
 * A binding for {@code wsk.key.p12.operation.SignInOperation}.
 */
public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation> implements MembersInjector<SignInOperation> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> supertype;

  public SignInOperation$$InjectAdapter() {
    // A null provide key means this binding cannot construct a SignInOperation; it only injects
    // instances created through the protected constructor.
    super(null, "members/wsk.key.p12.operation.SignInOperation", false, SignInOperation.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("wsk.key.p12.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/wsk.key.p12.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(SignInOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    // The subclass field is set first, then the Operation members binding fills the inherited
    // fields.
    supertype.injectMembers(object);
  }

}
