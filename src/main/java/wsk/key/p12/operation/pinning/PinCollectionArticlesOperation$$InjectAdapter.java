/*
 * Dagger binding that injects the fields of an already built PinCollectionArticlesOperation:
 * attach looks up bindings for PurgeManager, ExceptionUtils and Operation's own members,
 * getDependencies reports all three as member-injection dependencies, and injectMembers fills the
 * two fields before handing the object to the Operation injector.
 */
package wsk.key.p12.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.utils.ExceptionUtils;

public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<Operation> supertype;

  public PinCollectionArticlesOperation$$InjectAdapter() {
    // With a null provide key this binding can only inject members of existing instances, never
    // create one; the false argument marks it as not a singleton.
    super(null, "members/wsk.key.p12.operation.pinning.PinCollectionArticlesOperation", false, PinCollectionArticlesOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("wsk.key.p12.operation.purge.PurgeManager", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("wsk.key.p12.utils.ExceptionUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/wsk.key.p12.operation.Operation", PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionArticlesOperation object) {
    object._purgeManager = _purgeManager.get();
    object._exceptionUtils = _exceptionUtils.get();
    // Superclass members are injected after this class's fields, through the binding requested
    // with the members/ key in attach.
    supertype.injectMembers(object);
  }

}
