/*
 * Dagger members-injection binding for ManifestXmlDownloadOperation. attach asks the linker for
 * the EntitlementService binding and for the members binding of AbstractArticleDownloadOperation,
 * and getDependencies reports both so the graph can check them. injectMembers sets the entitlement
 * field and then hands the object to the parent binding so that inherited fields are filled too.
 * attach must run before injectMembers, since both bindings stay null until then.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.entitlement.EntitlementService;

/**
 * A {@code Binding} that injects the members of {@link ManifestXmlDownloadOperation}.
 */
public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation>
        implements MembersInjector<ManifestXmlDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AbstractArticleDownloadOperation> superBinding;

  public ManifestXmlDownloadOperation$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.article.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
  }
  
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
    // The members/ key asks for an injector of the parent class's fields rather than a provider of
    // new instances.
    superBinding = (Binding<AbstractArticleDownloadOperation>)linker.requestBinding("members/wsk.key.p12.operation.article.AbstractArticleDownloadOperation", ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
  }
  
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(superBinding);
  }
  
  @Override public void injectMembers(ManifestXmlDownloadOperation object) {
    object._entitlementService = _entitlementService.get();
    superBinding.injectMembers(object);
  }
}
