/*
 * Sign-in screen. The constructor injects the services and, in a non-production preflight build,
 * switches the identity service to the stage environment. onCreate wires the info and sign-in
 * buttons. In preflight builds it also creates a session helper carrying _statusCallback, and
 * every lifecycle method forwards to that helper when it exists. The callback reacts to login and
 * logout events: it resets pins for a different account, opens the drawer screen after login and
 * clears saved state after logout.
 */
package wsk.key.p12.preflightview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.BackdoorUtils;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.ExternalIntentHandler;
import wsk.key.p12.utils.PreferencesService;

public class PreflightLoginActivity extends DpsActivity {
    @Inject PreferencesService    _preferenceService;
    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject SettingsService       _settingsService;
    @Inject BackdoorUtils         _backdoorUtils;
    @Inject PreflightModel        _preflightModel;
    @Inject PinManager            _pinManager;

    /**
     * Fetched once at construction. Both the status callback and onPreflightSignInPressed use it.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    /**
     * Stays null unless isPreflight held in onCreate, which is why each lifecycle forwarder checks
     * for null.
     */
    public AdobeAuthSessionHelper _authSessionHelper = null;

    public AdobeAuthSessionHelper.IAdobeAuthStatusCallback _statusCallback = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
        @Override
        public void call(final AdobeAuthSessionHelper.AdobeAuthStatus event, final AdobeAuthException error) {

            if (event == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedIn");

                String savedAccountID= _preferenceService.getString("PreflightAccountInfo");
                final String currentAccountID = _uxAuthManager.getUserProfile().getAdobeID();
                // A missing saved ID counts as a different user. For example, saved "A" with
                // current "B" unpins every collection, while saved equal to current keeps the
                // pins.
                if(savedAccountID==null || !savedAccountID.equals(currentAccountID)){
                    _pinManager.unpinAllCollections();
                }
                PreflightNavigator.goToDrawerActivity(PreflightLoginActivity.this);
            } else if (event == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoggedOut");
                // Clearing the stored publication keeps the drawer screen from forwarding to the
                // collection screen for the next user.
                _preflightModel.clearAccounts();
                _preferenceService.setString("PreflightPublication", null);
            } else if (event == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed) {
                // Failed attempts are only logged, so the user stays on this screen and can press
                // sign in again.
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLoginAttemptFailed");
            } else if (event == AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLogoutAttemptFailed) {
                DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: AdobeAuthLogoutAttemptFailed");
            }
        }
    };

    public PreflightLoginActivity(){
        // Injection must come first, because the next line reads _settingsService.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (MainApplication.isPreflight() && !_settingsService.isProduction()) {
            //set respective environment for development tests
            AdobeAuthIdentityManagementService idService = AdobeAuthIdentityManagementService.getSharedInstance();
            // Set in the constructor, before onCreate creates the session helper or any login
            // starts.
            idService.setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_preflight_login);

        // info button
        View infoButton = findViewById(R.id.preflight_login_info_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Go to info web page
                _externalIntentHandler.handleUri(Uri.parse(getResources().getString(R.string.preflight_info_link)));
            }
        });

        //link sign in button functionality
        View signInButton = findViewById(R.id.preflight_login_signin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onPreflightSignInPressed();
            }
        });


        if (MainApplication.isPreflight()) {
            _authSessionHelper = new AdobeAuthSessionHelper(_statusCallback);
            // The saved state is passed on so the helper can restore its own state across
            // re-creation.
            _authSessionHelper.onCreate(savedInstanceState);
        }
    }

    public void onPreflightSignInPressed() {

        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign in pressed");

        // An existing session skips the login UI and goes straight to the drawer screen.
        if (_uxAuthManager.isAuthenticated()) {
            PreflightNavigator.goToDrawerActivity(this);
        } else {
            // The login screen's result comes back through onActivityResult under request code
            // 2002.
            _uxAuthManager.login(new AdobeAuthSessionLauncher.Builder()
                    .withActivity(this)
                    .withRequestCode(2002)
                    .build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (_authSessionHelper != null) {
            _authSessionHelper.onStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (_authSessionHelper != null) {
            _authSessionHelper.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_authSessionHelper != null) {
            _authSessionHelper.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (_authSessionHelper != null) {
            _authSessionHelper.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_authSessionHelper != null) {
            _authSessionHelper.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Hands the login result to the helper before the superclass, so the helper can report the
        // outcome through _statusCallback. Without the helper (non-preflight) only the superclass
        // sees it.
        if (_authSessionHelper != null) {
            _authSessionHelper.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
