/*
 * Lets Dagger 1 inject UpdatePinnedCollectionOperationList. attach looks up the PinManager binding
 * and the members binding of OperationList, and getDependencies reports both as member-injection
 * dependencies. injectMembers sets the pin manager field, then lets the OperationList binding
 * inject inherited members. attach has to run first, since both bindings start out null.
 */
package wsk.key.p12.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.operation.OperationList;

public final  class  UpdatePinnedCollectionOperationList$$InjectAdapter  extends Binding<UpdatePinnedCollectionOperationList>  implements MembersInjector<UpdatePinnedCollectionOperationList> {
  private Binding<PinManager> _pinManager;
  private Binding<OperationList> supertype;
  public  UpdatePinnedCollectionOperationList$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.pinning.UpdatePinnedCollectionOperationList", false, UpdatePinnedCollectionOperationList.class);
  }
  @Override public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>) linker.requestBinding("wsk.key.p12.collectionview.pinning.PinManager", UpdatePinnedCollectionOperationList.class, getClass().getClassLoader());
    supertype = (Binding<OperationList>) linker.requestBinding("members/wsk.key.p12.operation.OperationList", UpdatePinnedCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(UpdatePinnedCollectionOperationList object) {
    // The subclass field is filled first; the superclass fields follow through the supertype
    // binding.
    object._pinManager = _pinManager.get();
    supertype.injectMembers(object);
  }
}
