/*
 * Lets Dagger 1 inject UnpinCollectionOperation. attach looks up the PurgeManager binding and the
 * members binding of Operation, and getDependencies reports both. injectMembers sets the purge
 * manager field, then hands the object to the Operation binding for inherited members. attach has
 * to run first, since both bindings start out null.
 */
package wsk.key.p12.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.purge.PurgeManager;

public final  class  UnpinCollectionOperation$$InjectAdapter  extends Binding<UnpinCollectionOperation>  implements MembersInjector<UnpinCollectionOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> supertype;
  public  UnpinCollectionOperation$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
  }
  @Override public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("wsk.key.p12.operation.purge.PurgeManager", UnpinCollectionOperation.class, getClass().getClassLoader());
    // Uses the members key, so this binding only injects fields declared in Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/wsk.key.p12.operation.Operation", UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(UnpinCollectionOperation object) {
    object._purgeManager = _purgeManager.get();
    supertype.injectMembers(object);
  }
}
