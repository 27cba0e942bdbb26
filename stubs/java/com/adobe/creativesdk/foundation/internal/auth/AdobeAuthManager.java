// Stand-in for the sign-in SDK (not available here): the session of its one local account, kept in memory.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdobeAuthManager {

    /** The local account. The content stand-in (stubs/server) accepts ACCESS_TOKEN for its preflight permissions. */
    public static final String ACCOUNT_ID = "local-reader-0001";
    public static final String ACCOUNT_NAME = "Local Reader";
    public static final String ACCOUNT_EMAIL = "reader@localhost";
    public static final String ACCESS_TOKEN = "local-access-token-0001";

    private static final AdobeAuthManager INSTANCE = new AdobeAuthManager();

    private final List<IAdobeAuthLogoutObserver> _logoutClients = new CopyOnWriteArrayList<IAdobeAuthLogoutObserver>();
    private final List<AdobeAuthSessionHelper.IAdobeAuthStatusCallback> _statusCallbacks =
            new CopyOnWriteArrayList<AdobeAuthSessionHelper.IAdobeAuthStatusCallback>();

    private AdobeAuthUserProfile _profile;
    private String _accessToken;

    private AdobeAuthManager() {
    }

    public static AdobeAuthManager sharedAuthManager() {
        return INSTANCE;
    }

    public synchronized boolean isAuthenticated() {
        return _profile != null;
    }

    public synchronized AdobeAuthUserProfile getUserProfile() {
        return _profile;
    }

    synchronized String getAccessToken() {
        return _accessToken;
    }

    public void registerLogoutClient(IAdobeAuthLogoutObserver observer) {
        if (observer != null && !_logoutClients.contains(observer)) {
            _logoutClients.add(observer);
        }
    }

    public void unregisterLogoutClient(IAdobeAuthLogoutObserver observer) {
        _logoutClients.remove(observer);
    }

    public void registerStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback) {
        if (callback != null && !_statusCallbacks.contains(callback)) {
            _statusCallbacks.add(callback);
        }
    }

    public void unregisterStatusCallback(AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback) {
        _statusCallbacks.remove(callback);
    }

    /** Starts a session for the local account. */
    public void login() {
        // Signs in at once with a fixed local profile and token, with no sign-in screen or network
        // call, unlike the real SDK's identity service login.
        synchronized (this) {
            _profile = new AdobeAuthUserProfile(ACCOUNT_ID, ACCOUNT_NAME, ACCOUNT_EMAIL);
            _accessToken = ACCESS_TOKEN;
        }
        for (AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback : _statusCallbacks) {
            callback.call(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn, null);
        }
    }

    /** Ends the session; without one, the observers hear of a failed logout. */
    public void logout() {
        // Clears only the in-memory profile and token; no server is told of the logout, unlike the
        // real SDK.
        boolean wasSignedIn;
        synchronized (this) {
            wasSignedIn = _profile != null;
            _profile = null;
            _accessToken = null;
        }
        List<IAdobeAuthLogoutObserver> observers = new ArrayList<IAdobeAuthLogoutObserver>(_logoutClients);
        if (wasSignedIn) {
            for (IAdobeAuthLogoutObserver observer : observers) {
                observer.onSuccess();
            }
            for (AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback : _statusCallbacks) {
                callback.call(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut, null);
            }
        } else {
            AdobeAuthException error = new AdobeAuthException("No session to log out of");
            for (IAdobeAuthLogoutObserver observer : observers) {
                observer.onError(error);
            }
            for (AdobeAuthSessionHelper.IAdobeAuthStatusCallback callback : _statusCallbacks) {
                callback.call(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed, error);
            }
        }
    }
}
