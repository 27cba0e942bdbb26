/*
 * Dependency-injection adapter that fills the injected fields of an existing
 * SharedResourceJsonDownloadOperation; it offers no way to construct one. attach resolves the
 * EntitlementService binding and the superclass members binding through the Linker.
 * getDependencies reports both as members-injection dependencies. injectMembers sets
 * _entitlementService first and then injects the FileListDownloadOperation members.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.operation.FileListDownloadOperation;

public final class SharedResourceJsonDownloadOperation$$InjectAdapter extends Binding<SharedResourceJsonDownloadOperation> implements MembersInjector<SharedResourceJsonDownloadOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileListDownloadOperation> supertype;

  public SharedResourceJsonDownloadOperation$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.article.SharedResourceJsonDownloadOperation", false, SharedResourceJsonDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("wsk.key.p12.entitlement.EntitlementService", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader());
    // The "members/" key asks for the superclass's field-injection binding rather than a provider
    // of FileListDownloadOperation.
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/wsk.key.p12.operation.FileListDownloadOperation", SharedResourceJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members set and nothing is added to getBindings, since this adapter provides
    // no instances.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourceJsonDownloadOperation object) {
    // Direct field assignment needs _entitlementService to stay visible within this package, not
    // private.
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
