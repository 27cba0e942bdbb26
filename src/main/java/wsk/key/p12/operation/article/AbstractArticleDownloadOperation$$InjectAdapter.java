/*
 * Dagger members injector for AbstractArticleDownloadOperation. attach resolves the logging
 * service binding and the members binding of FileListDownloadOperation. injectMembers sets
 * _loggingService and then lets the superclass binding inject the inherited fields. The provide
 * key is null because the class is abstract, so this adapter only fills fields on concrete
 * subclass instances.
 */
package wsk.key.p12.operation.article;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.operation.FileListDownloadOperation;

/**
 * A binding for {@code wsk.key.p12.operation.article.AbstractArticleDownloadOperation}.
 */
public final class AbstractArticleDownloadOperation$$InjectAdapter extends Binding<AbstractArticleDownloadOperation> implements MembersInjector<AbstractArticleDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<FileListDownloadOperation> supertype;

  public AbstractArticleDownloadOperation$$InjectAdapter() {
    super(null, "members/wsk.key.p12.operation.article.AbstractArticleDownloadOperation", false, AbstractArticleDownloadOperation.class);
  }

  @Override public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("wsk.key.p12.logging.LoggingService", AbstractArticleDownloadOperation.class, getClass().getClassLoader());
    // The superclass binding is FileListDownloadOperation's members binding, so the fields
    // inherited from that class are injected by it, not by this adapter.
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/wsk.key.p12.operation.FileListDownloadOperation", AbstractArticleDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(AbstractArticleDownloadOperation object) {
    object._loggingService = _loggingService.get();
    // This adapter sets its own field before delegating, so _loggingService is already in place
    // when the superclass binding runs.
    supertype.injectMembers(object);
  }

}
