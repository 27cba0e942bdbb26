// Stand-in for the sign-in SDK (not available here): reports sign-in and sign-out to a screen while it is alive.
package com.adobe.creativesdk.foundation.auth;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeAuthSessionHelper {

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn, AdobeAuthLoggedOut, AdobeAuthLoginAttemptFailed, AdobeAuthLogoutAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {
        void call(AdobeAuthStatus status, AdobeAuthException error);
    }

    private final IAdobeAuthStatusCallback _callback;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        _callback = callback;
    }

    /** From here until onDestroy the callback hears of every sign-in and sign-out. */
    public void onCreate(Bundle savedInstanceState) {
        AdobeAuthManager.sharedAuthManager().registerStatusCallback(_callback);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        AdobeAuthManager.sharedAuthManager().unregisterStatusCallback(_callback);
    }

    /** The stand-in's login completes without a screen of its own, so no result comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
