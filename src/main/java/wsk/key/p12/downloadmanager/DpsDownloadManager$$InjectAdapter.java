/*
 * Dagger binding that builds DpsDownloadManager with its no-argument constructor and then sets its
 * factory and logging fields from bindings that attach looks up.
 */
package wsk.key.p12.downloadmanager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.logging.LoggingService;

/**
 * A {@code Binding<DpsDownloadManager>} implementation which satisfies JIT
 * bindings to {@link DpsDownloadManager}
 */
public final class DpsDownloadManager$$InjectAdapter extends Binding<DpsDownloadManager> implements MembersInjector<DpsDownloadManager>, Provider<DpsDownloadManager> {
  /**
   * Null until attach links it, so get and injectMembers must be called only after linking or they
   * throw a NullPointerException.
   */
  private Binding<DpsDownloadRunnableFactory> _downloadRunnableFactory;
  private Binding<LoggingService> _loggingService;

  public DpsDownloadManager$$InjectAdapter() {
    super("wsk.key.p12.downloadmanager.DpsDownloadManager", "members/wsk.key.p12.downloadmanager.DpsDownloadManager", true, DpsDownloadManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _downloadRunnableFactory = (Binding<DpsDownloadRunnableFactory>) linker.requestBinding(
        "wsk.key.p12.downloadmanager.DpsDownloadRunnableFactory", DpsDownloadManager.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>) linker.requestBinding(
        "wsk.key.p12.logging.LoggingService", DpsDownloadManager.class, getClass().getClassLoader());
  }

  /**
   * Only members bindings are reported because construction takes no arguments, so getBindings is
   * left unchanged.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_downloadRunnableFactory);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public DpsDownloadManager get() {
    DpsDownloadManager result = new DpsDownloadManager();
    // Runs after the constructor returns, so these assignments replace whatever the constructor's
    // own application-graph injection already set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsDownloadManager object) {
    object._downloadRunnableFactory = _downloadRunnableFactory.get();
    object._loggingService = _loggingService.get();
  }
}
