package wsk.key.p12.content.overlays.web;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import wsk.key.p12.content.delegates.ContentLifecycleDelegateFactory;
import wsk.key.p12.webview.DpsAbstractWebView;

/**
 * Members injection binding for {@link WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> _dpsAbstractWebView;

  /** Constructor which binds this class **/
  public WebOverlayView$$InjectAdapter() {
    // A null provide key and the "members/" key make this a members-only, non-singleton binding:
    // nothing is constructed here.
    super(null, "members/wsk.key.p12.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  /**
   * Used to retrieve dependent bindings.
   *
   * @param linker The linker used in order to do lookups
   */
  @Override
    @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("wsk.key.p12.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
    // The superclass members binding is requested with mustHaveInjections false and library true,
    // so DpsAbstractWebView need not declare injected fields itself.
    _dpsAbstractWebView = (Binding<DpsAbstractWebView>) linker.requestBinding("members/wsk.key.p12.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependent bindings to the set.
   *
   * @param getBindings Set of all required bindings for the graph
   * @param injectMembersBindings Set of all bindings of members in the graph which should be injected
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members set and none into getBindings, since no instance is provided.
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_dpsAbstractWebView);
  }

  /**
   * Injects any member fields annotated with javax.inject.Inject annotation.
   *
   * @param object To apply injections to
   */
  @Override
  public void injectMembers(WebOverlayView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // The superclass members are injected after this class's own field.
    _dpsAbstractWebView.injectMembers(object);
  }
}
