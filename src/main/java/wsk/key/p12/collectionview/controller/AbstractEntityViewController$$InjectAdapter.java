package wsk.key.p12.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.auth.AuthenticationModel;

/**
 * A {@code MembersInjector} implementation for
 * {@code wsk.key.p12.collectionview.controller.AbstractEntityViewController}.
 */
public final class AbstractEntityViewController$$InjectAdapter extends Binding<AbstractEntityViewController>
        implements MembersInjector<AbstractEntityViewController> {
  private Binding<AuthenticationModel> _authenticationModel;

  public AbstractEntityViewController$$InjectAdapter() {
    // The "members/" key marks a binding that can only inject fields, not provide instances. false
    // means it is not a singleton.
    super(null, "members/wsk.key.p12.collectionview.controller.AbstractEntityViewController", false, AbstractEntityViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Looks up the AuthenticationModel binding by its key, using this adapter's class loader.
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("wsk.key.p12.auth.AuthenticationModel", AbstractEntityViewController.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency so graph validation and cycle checks can see it.
    injectMembersBindings.add(_authenticationModel);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying their dependencies.
   */
  @Override
  public void injectMembers(AbstractEntityViewController object) {
    // Assigns the field directly, so it must stay non-private and in this package.
    object._authenticationModel = _authenticationModel.get();
  }

}
