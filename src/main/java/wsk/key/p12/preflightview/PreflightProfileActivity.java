/*
 * Profile screen showing the signed-in user's display name and a sign-out action. onCreate wires
 * the toolbar back button and the sign-out view, fills in the name from the auth manager's user
 * profile, and hides the role, company and address views. Sign-out goes through a confirmation
 * dialog; confirming logs out and unpins all collections. A logout observer, registered only
 * between onResume and onPause, finishes the activity when the auth manager reports success.
 */
package wsk.key.p12.preflightview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.creativesdk.foundation.internal.auth.IAdobeAuthLogoutObserver;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.DpsActivity;

public class PreflightProfileActivity extends DpsActivity {
    @Inject DeviceUtils _deviceUtils;
    @Inject PinManager _pinManager;

    private Toolbar _toolbar;
    private TextView _titleTextView;
    private ImageView _profileAccountImageView;
    private TextView _profileNameTextView;
    private TextView _roleNameTextView;
    private TextView _companyNameTextView;
    private TextView _addressTextView;
    private View _signOutTextView;

    private AlertDialog _logoutDialog;

    IAdobeAuthLogoutObserver _logoutClient = null;

    public PreflightProfileActivity() {
        // Injection runs in the constructor, so _deviceUtils and _pinManager, along with
        // DpsActivity's injected fields, are set before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903071);

        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        _titleTextView = (TextView) findViewById(R.id.toolbar_title);
        _titleTextView.setText(2131230836);

        _toolbar.setNavigationIcon(2130837580);
        _toolbar.setNavigationContentDescription(2131230823);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The toolbar arrow behaves exactly like the system back action.
                onBackPressed();
            }
        });

        _profileAccountImageView = (ImageView) findViewById(R.id.profile_account_image_view);
        _profileNameTextView = (TextView) findViewById(R.id.profile_name_text_view);
        _roleNameTextView = (TextView) findViewById(R.id.profile_role_text_view);
        _companyNameTextView = (TextView) findViewById(R.id.profile_company_text_view);
        _addressTextView = (TextView) findViewById(R.id.profile_address_text_view);

        _signOutTextView = findViewById(R.id.sign_out_text_view);
        _signOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                logOut();
            }
        });

        AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();
        _profileNameTextView.setText(profile.getDisplayName());
        // Only the display name is shown; the role, company and address views are hidden.
        _roleNameTextView.setVisibility(View.GONE);
        _companyNameTextView.setVisibility(View.GONE);
        _addressTextView.setVisibility(View.GONE);
        updateProfilePicture();

        // The same observer instance is registered in onResume and unregistered in onPause, so
        // both calls refer to one object.
        _logoutClient = new IAdobeAuthLogoutObserver() {
            @Override
            public void onSuccess() {
                // Closes the profile screen once logout completes.
                finish();
            }

            @Override
            public void onError(AdobeAuthException authError) {
                // On failure the screen stays open and the error is only logged.
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Error in Logout: %s", authError);
            }
        };
    }

    private void updateProfilePicture() {
    }

    @Override protected void onResume() {
        super.onResume();
        AdobeAuthManager.sharedAuthManager().registerLogoutClient(_logoutClient);
    }

    @Override protected void onPause() {
        super.onPause();
        AdobeAuthManager.sharedAuthManager().unregisterLogoutClient(_logoutClient);
    }
    /**
     * Handles signing out.
     */
    private void logOut() {
        DpsLog.d(DpsLogCategory.PREFLIGHT, "SUSI: Sign out pressed");
        // The dialog is built on the first tap and reused afterwards.
        if (_logoutDialog == null) {
            _logoutDialog = new AlertDialog.Builder(this).
                setTitle(2131230842).
                setMessage(2131230841).
                setNegativeButton(2131230843, null).
                setPositiveButton(2131230840, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AdobeUXAuthManager.getSharedAuthManager().logout();
                        // Collections are unpinned right after logout is requested, without
                        // waiting for the observer's result.
                        _pinManager.unpinAllCollections();
                    }
                }).
            create();
            // Buttons exist only once the dialog is shown, so the fixed view ids are assigned in
            // the show listener rather than after create().
            _logoutDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setId(R.id.positive_button);
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setId(R.id.negative_button);
                }
            });
        }
        // Repeated taps while the dialog is visible do not show it again.
        if (!_logoutDialog.isShowing()) _logoutDialog.show();
    }
}
