/*
 * Dagger provider for ApplicationDownloadManager that uses constructor injection. attach resolves
 * the ThreadUtils and PinManager bindings. get passes their current values to the constructor and
 * injects no fields afterwards.
 */
package wsk.key.p12.operation.article;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A binding for {@code wsk.key.p12.operation.article.ApplicationDownloadManager}.
 */
public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager> implements Provider<ApplicationDownloadManager> {
  private Binding<ThreadUtils> threadUtils;
  private Binding<PinManager> pinManager;

  public ApplicationDownloadManager$$InjectAdapter() {
    // true marks the binding as a singleton, matching the @Singleton annotation, so the linker
    // shares one manager per object graph.
    super("wsk.key.p12.operation.article.ApplicationDownloadManager", "members/wsk.key.p12.operation.article.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
  }

  @Override public void attach(Linker linker) {
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
    pinManager = (Binding<PinManager>) linker.requestBinding("wsk.key.p12.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into getBindings rather than injectMembersBindings because they are
    // constructor arguments that get needs, and this class has no injected fields.
    getBindings.add(threadUtils);
    getBindings.add(pinManager);
  }

  @Override public ApplicationDownloadManager get() {
    ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get());
    return result;
  }

}
