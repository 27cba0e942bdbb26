/*
 * Members-injection binding for OperationProgressWheel that chains to its superclass. attach
 * requests the ThreadUtils binding and the members binding of ProgressWheel, and getDependencies
 * reports both. injectMembers sets _threadUtils and then lets the ProgressWheel binding inject the
 * fields declared there. attach must run before injectMembers.
 */
package wsk.key.p12.collectionview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.concurrent.ThreadUtils;

public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel> implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/wsk.key.p12.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", OperationProgressWheel.class, getClass().getClassLoader());
    // Requested by its "members/" key, so the superclass fields are filled on the existing object
    // and no new ProgressWheel is created.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/wsk.key.p12.collectionview.view.ProgressWheel", OperationProgressWheel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    supertype.injectMembers(object);
  }
}
