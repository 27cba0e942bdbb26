/*
 * Builds each AuthenticationHandler with new, since its constructor needs the fragment, then has
 * the application graph fill the handler's injected fields before returning it.
 */
package wsk.key.p12.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory {
	@Inject ObjectGraph _applicationGraph;

	@Inject
	public AuthenticationHandlerFactory() {
		// Intended for injection
	}

	public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authFragment) {
		AuthenticationHandler handler = new AuthenticationHandler(authFragment);
		_applicationGraph.inject(handler);
		return handler;
	}

}
