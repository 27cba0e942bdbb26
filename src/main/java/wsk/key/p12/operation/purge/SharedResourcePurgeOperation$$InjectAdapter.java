/*
 * Injects the FileUtils dependency into a SharedResourcePurgeOperation through the Dagger linker.
 * It then passes the same object to the AbstractPurgeOperation members binding so inherited
 * injected fields get filled too. attach has to run before injectMembers, because both bindings
 * are null until it does.
 */
package wsk.key.p12.operation.purge;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.FileUtils;

public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation>
  implements MembersInjector<SharedResourcePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public SharedResourcePurgeOperation$$InjectAdapter() {
    // No provide key is given, so this binding only injects members into an existing instance and
    // is not a singleton.
    super(null, "members/wsk.key.p12.operation.purge.SharedResourcePurgeOperation", false, wsk.key.p12.operation.purge.SharedResourcePurgeOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("wsk.key.p12.utils.FileUtils", wsk.key.p12.operation.purge.SharedResourcePurgeOperation.class, getClass().getClassLoader());
    // The supertype binding is requested as a library binding that may have no injectable members
    // of its own.
    supertype = (Binding<AbstractPurgeOperation>)linker.requestBinding("members/wsk.key.p12.operation.purge.AbstractPurgeOperation", wsk.key.p12.operation.purge.SharedResourcePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }

}
