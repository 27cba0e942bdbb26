/*
 * Dependency-injection adapter that fills the injected fields of an existing
 * SharedResourcesDownloadOperationBucket; it cannot construct one. attach resolves the
 * OperationFactory binding and the OperationBucket members binding. getDependencies lists both as
 * members-injection dependencies. injectMembers sets _operationFactory and then injects the
 * superclass's members.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.OperationBucket;
import wsk.key.p12.operation.OperationFactory;

public final class SharedResourcesDownloadOperationBucket$$InjectAdapter extends Binding<SharedResourcesDownloadOperationBucket> implements MembersInjector<SharedResourcesDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public SharedResourcesDownloadOperationBucket$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.article.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("wsk.key.p12.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
    // The "members/" key asks for OperationBucket's field-injection binding, not a provider of it.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/wsk.key.p12.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to getBindings, because this adapter provides no instances.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcesDownloadOperationBucket object) {
    // Direct assignment needs _operationFactory to stay visible within this package; superclass
    // fields are injected afterwards.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
