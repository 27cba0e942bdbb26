// Stand-in for the sign-in SDK (not available here): hands out the access token of the signed-in local account.
package com.adobe.creativesdk.foundation.internal.auth;

public class AdobeAuthIdentityManagementService {

    private static final AdobeAuthIdentityManagementService INSTANCE = new AdobeAuthIdentityManagementService();

    private volatile AdobeAuthIMSEnvironment _environment;

    private AdobeAuthIdentityManagementService() {
    }

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return INSTANCE;
    }

    /**
     * The value is kept but never read, so it changes nothing here, unlike the real service, where
     * it selects the servers used.
     */
    public void setEnvironment(AdobeAuthIMSEnvironment environment) {
        _environment = environment;
    }

    /** The token of the current session, null when nobody is signed in. */
    public String getAccessToken() {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }
}
