/*
 * Dagger members-injection binding for ManifestXmlParseOperation. attach requests the PurgeManager
 * binding and the members binding of the parent Operation class, getDependencies lists both for
 * graph validation, and injectMembers sets _purgeManager before letting the parent binding fill
 * the inherited fields. attach must have run first, because both bindings are null until it does.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.purge.PurgeManager;

/**
 * A {@code Binding} that injects the members of {@link ManifestXmlParseOperation}.
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation>
        implements MembersInjector<ManifestXmlParseOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> superBinding;

  public ManifestXmlParseOperation$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.article.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
  }
  
  @Override public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("wsk.key.p12.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
    // Requests the field injector for Operation, so fields declared there are injected as well.
    superBinding = (Binding<Operation>)linker.requestBinding("members/wsk.key.p12.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }
  
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(superBinding);
  }
  
  @Override public void injectMembers(ManifestXmlParseOperation object) {
    object._purgeManager = _purgeManager.get();
    superBinding.injectMembers(object);
  }
}
