/*
 * Dagger members-injection adapter for FileListDownloadOperation. attach asks the linker for the
 * PurgeManager and FileUtils bindings and for Operation's members binding, getDependencies reports
 * all three, and injectMembers fills the two fields and then runs the supertype binding. attach
 * must run before injectMembers, because the binding fields stay null until then.
 */
package wsk.key.p12.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.utils.FileUtils;

public final class FileListDownloadOperation$$InjectAdapter extends Binding<FileListDownloadOperation>
    implements
        MembersInjector<FileListDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileUtils> _fileUtils;
  private Binding<Operation> _operationBinding;

  public FileListDownloadOperation$$InjectAdapter() {
    // A null provide key with a "members/" key means this binding only fills fields of an existing
    // instance and never constructs one.
    super(null, "members/wsk.key.p12.operation.FileListDownloadOperation", false, FileListDownloadOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("wsk.key.p12.operation.purge.PurgeManager", FileListDownloadOperation.class,
        getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("wsk.key.p12.utils.FileUtils", FileListDownloadOperation.class, getClass().getClassLoader());
    // Requesting Operation's members key lets the superclass's own injected fields be filled by
    // its own adapter.
    _operationBinding = (Binding<Operation>) linker.requestBinding("members/wsk.key.p12.operation.Operation", FileListDownloadOperation.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_operationBinding);
  }

  @Override
  public void injectMembers(FileListDownloadOperation object) {
    object._purgeManager = _purgeManager.get();
    object._fileUtils = _fileUtils.get();
    // The superclass's fields are filled through its own binding, after this class's two fields
    // are set.
    _operationBinding.injectMembers(object);
  }

}
