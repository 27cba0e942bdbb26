/*
 * Dagger binding that injects the fields of an already built PinCollectionBrowsePageOperation:
 * attach looks up bindings for DpsSafeKeyGenerator, PurgeManager and FileListDownloadOperation's
 * own members, getDependencies reports all three as member-injection dependencies, and
 * injectMembers fills the two fields before handing the object to the superclass injector.
 */
package wsk.key.p12.operation.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.glide.DpsSafeKeyGenerator;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.purge.PurgeManager;

public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation> implements MembersInjector<PinCollectionBrowsePageOperation> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public PinCollectionBrowsePageOperation$$InjectAdapter() {
    // With a null provide key this binding can only inject members of existing instances, never
    // create one; the false argument marks it as not a singleton.
    super(null, "members/wsk.key.p12.operation.pinning.PinCollectionBrowsePageOperation", false, PinCollectionBrowsePageOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("wsk.key.p12.glide.DpsSafeKeyGenerator", PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("wsk.key.p12.operation.purge.PurgeManager", PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/wsk.key.p12.operation.FileListDownloadOperation", PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionBrowsePageOperation object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
    object._purgeManager = _purgeManager.get();
    // Superclass members are injected after this class's fields, through the binding requested
    // with the members/ key in attach, so FileListDownloadOperation's injected fields are filled
    // as well.
    supertype.injectMembers(object);
  }

}
