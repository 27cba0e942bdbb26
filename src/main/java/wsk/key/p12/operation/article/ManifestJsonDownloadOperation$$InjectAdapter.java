/*
 * Dagger binding that injects the fields of an existing ManifestJsonDownloadOperation. attach
 * requests the EntitlementService binding and the AbstractArticleDownloadOperation members
 * binding. injectMembers sets _entitlementService and then has the parent binding fill the
 * inherited injected fields, such as the settings and logging services used by the operation.
 * attach must run before injectMembers.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.entitlement.EntitlementService;

/**
 * A binding for {@code Class ManifestJsonDownloadOperation}
 *
 * Note: This is auto-generated file.
 */
public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation>
    implements MembersInjector<ManifestJsonDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<AbstractArticleDownloadOperation> supertype;

  public ManifestJsonDownloadOperation$$InjectAdapter() {
    // Members-only binding: a null provide key means it never constructs the operation.
    super(null, "members/wsk.key.p12.operation.article.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
        "wsk.key.p12.entitlement.EntitlementService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractArticleDownloadOperation>) linker.requestBinding(
        "members/wsk.key.p12.operation.article.AbstractArticleDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonDownloadOperation object) {
    object._entitlementService = _entitlementService.get();
    // Inherited fields are injected after the subclass field, on the same instance.
    supertype.injectMembers(object);
  }

}
