/*
 * Defines the contract the model wraps: live status queries plus a change signal whose
 * isAuthenticated and isAuthenticationEnabled properties the model relays.
 */
package wsk.key.p12.auth;

import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;

public interface AuthenticationProvider {
    boolean isAuthenticated();
    void logout();

    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();

    boolean authenticate(String authId, String password, String validateKey) throws Exception;

    boolean isAuthenticationEnabled();
}
