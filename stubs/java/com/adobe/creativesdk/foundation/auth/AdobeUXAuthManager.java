// Stand-in for the sign-in SDK (not available here): login and logout of its one local account.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeUXAuthManager {

    private static final AdobeUXAuthManager INSTANCE = new AdobeUXAuthManager();

    private AdobeUXAuthManager() {
    }

    public static AdobeUXAuthManager getSharedAuthManager() {
        return INSTANCE;
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    /** Signs the local account in at once; the screens' session helpers are told AdobeAuthLoggedIn. */
    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeAuthManager.sharedAuthManager().login();
    }

    /** Ends the session; logout observers and session helpers are told. */
    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
    }
}
