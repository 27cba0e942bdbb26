/*
 * Members-injection binding for OperationProgressBar. attach requests the ThreadUtils binding from
 * the Linker, and getDependencies exposes it for linking. injectMembers assigns the provided
 * instance to the bar's _threadUtils field. attach has to be called first, because injectMembers
 * reads the binding that attach stores.
 */
package wsk.key.p12.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.concurrent.ThreadUtils;

public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar> implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    super(null, "members/wsk.key.p12.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", OperationProgressBar.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(OperationProgressBar object) {
    object._threadUtils = _threadUtils.get();
  }
}
