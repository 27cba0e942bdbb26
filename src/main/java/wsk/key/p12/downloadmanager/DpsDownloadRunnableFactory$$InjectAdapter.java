/*
 * Dagger binding for DpsDownloadRunnableFactory with no dependencies: get only calls the empty
 * constructor, so no attach, getDependencies or member injection is needed.
 */
package wsk.key.p12.downloadmanager;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<DpsDownloadRunnableFactory>} implementation which satisfies JIT
 * bindings to {@link DpsDownloadRunnableFactory}
 */
public final class DpsDownloadRunnableFactory$$InjectAdapter extends Binding<DpsDownloadRunnableFactory> implements Provider<DpsDownloadRunnableFactory> {

  public DpsDownloadRunnableFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the linker reuses the first instance get
    // returns.
    super("wsk.key.p12.downloadmanager.DpsDownloadRunnableFactory", "members/wsk.key.p12.downloadmanager.DpsDownloadRunnableFactory", true, DpsDownloadRunnableFactory.class);
  }

  @Override
  public DpsDownloadRunnableFactory get() {
    DpsDownloadRunnableFactory result = new DpsDownloadRunnableFactory();
    return result;
  }
}
