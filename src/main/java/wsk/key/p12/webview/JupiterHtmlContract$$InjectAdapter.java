/*
 * Dagger members injector for JupiterHtmlContract. It looks up the ThreadUtils binding in attach,
 * reports it as a dependency, and assigns its instance to the contract's field.
 */
package wsk.key.p12.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * A {@code dagger.MembersInjector} implementation for {@link JupiterHtmlContract}.
 */
public final class JupiterHtmlContract$$InjectAdapter extends Binding<JupiterHtmlContract> implements MembersInjector<JupiterHtmlContract> {
  private Binding<ThreadUtils> _threadUtils;

  public JupiterHtmlContract$$InjectAdapter() {
    // With no provide key, the graph only injects contracts that already exist, as the
    // constructor's inject(this) does.
    super(null, "members/wsk.key.p12.webview.JupiterHtmlContract", false, JupiterHtmlContract.class);
  }

  /** {@inheritDoc} */
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", JupiterHtmlContract.class, getClass().getClassLoader());
  }

  /** {@inheritDoc} */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  /** {@inheritDoc} */
  @Override public void injectMembers(JupiterHtmlContract object) {
    object._threadUtils = _threadUtils.get();
  }
}
