/*
 * Wires PinCollectionOperationList for Dagger 1 member injection. attach resolves the
 * OperationFactory binding and the members binding of OperationList through the Linker, and
 * getDependencies reports both. injectMembers fills the factory field, then lets the superclass
 * binding inject inherited members. attach must run before injectMembers, because both bindings
 * are null until then.
 */
package wsk.key.p12.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationList;

public final  class  PinCollectionOperationList$$InjectAdapter  extends Binding<PinCollectionOperationList>  implements MembersInjector<PinCollectionOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationList> supertype;
  public  PinCollectionOperationList$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
  }
  @Override public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
    // Uses the members key, so this binding only injects fields declared in OperationList.
    supertype = (Binding<OperationList>) linker.requestBinding("members/wsk.key.p12.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(PinCollectionOperationList object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
