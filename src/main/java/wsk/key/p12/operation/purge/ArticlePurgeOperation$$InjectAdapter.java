/*
 * Injects the FileUtils dependency into an ArticlePurgeOperation through the Dagger linker. It
 * then hands the same object to the AbstractPurgeOperation members binding so inherited injected
 * fields are filled too. attach must run before injectMembers, since both bindings stay null until
 * then.
 */
package wsk.key.p12.operation.purge;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.FileUtils;

public final class ArticlePurgeOperation$$InjectAdapter extends Binding<ArticlePurgeOperation>
  implements MembersInjector<ArticlePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public ArticlePurgeOperation$$InjectAdapter() {
    // No provide key is passed, so this binding only injects members into an existing instance and
    // is not a singleton.
    super(null, "members/wsk.key.p12.operation.purge.ArticlePurgeOperation", false, wsk.key.p12.operation.purge.ArticlePurgeOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("wsk.key.p12.utils.FileUtils", wsk.key.p12.operation.purge.ArticlePurgeOperation.class, getClass().getClassLoader());
    // The supertype binding is requested as a library binding that may have no injectable members
    // of its own.
    supertype = (Binding<AbstractPurgeOperation>)linker.requestBinding("members/wsk.key.p12.operation.purge.AbstractPurgeOperation", wsk.key.p12.operation.purge.ArticlePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticlePurgeOperation object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }

}
