/*
 * Lets Dagger both build and fill an AuthenticationHandlerFactory. get calls the no-argument
 * constructor and then injectMembers, which sets the single object-graph field from the binding
 * resolved in attach.
 */
package wsk.key.p12.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link wsk.key.p12.auth.AuthenticationHandlerFactory}'s members.
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // Registered under both a provide key and a members key; true matches the class's Singleton
    // scope, so the graph keeps one factory.
    super("wsk.key.p12.auth.AuthenticationHandlerFactory", "members/wsk.key.p12.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override public void attach(Linker linker) {
    // Requests the graph's own ObjectGraph binding, which the factory later uses to inject
    // handlers it builds by hand.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", AuthenticationHandlerFactory.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }

  @Override public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationHandlerFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
