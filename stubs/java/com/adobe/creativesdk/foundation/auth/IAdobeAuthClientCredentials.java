// Stand-in for the sign-in SDK (not available here): the client credentials the application supplies.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {
    String getClientID();

    String getClientSecret();
}
