// Stand-in for the sign-in SDK (not available here): the profile of the signed-in account.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {
    private final String _id;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(String id, String displayName, String email) {
        _id = id;
        _displayName = displayName;
        _email = email;
    }

    public String getAdobeID() {
        return _id;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }
}
