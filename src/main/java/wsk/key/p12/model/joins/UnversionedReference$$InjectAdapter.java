/*
 * Provides UnversionedReference objects to the dependency graph. attach asks the Linker for the
 * signal factory, background executor and operation factory bindings, and getDependencies reports
 * all three as members-injection dependencies. get builds an object and fills those three fields
 * through injectMembers. attach must run before get or injectMembers, because both read the
 * bindings it stores.
 */
package wsk.key.p12.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;
  private Binding<SignalFactory> _signalFactory;

  public UnversionedReference$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so every get() call builds a
    // separate UnversionedReference.
    super("wsk.key.p12.model.joins.UnversionedReference<T>", "members/wsk.key.p12.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("wsk.key.p12.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override public UnversionedReference get() {
    // The no-argument constructor sets the persisted flag, so an object built here counts as
    // already stored until a setter clears the flag.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }
}
