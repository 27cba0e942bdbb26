// Stand-in for the sign-in SDK (not available here): told when a logout completes or fails.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver {
    void onSuccess();

    void onError(AdobeAuthException error);
}
