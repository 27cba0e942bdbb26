/*
 * Builds the sign-in dialog in code and acts as the view side of an AuthenticationHandler, which
 * it creates on attach and detaches on dismiss. The sign-in button and the keyboard's done action
 * both call handleAuthentication; the public validate, progress and error methods are the
 * handler's view of the form. An error is shown either on a field or in the form's error text, and
 * each shown error registers an ErrorClearingTextWatcher. When the user edits a field, the watcher
 * calls clearTransientError, which hides the error and removes every watcher waiting on the same
 * text. clearError drops all errors and watchers at once.
 */
package wsk.key.p12.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.utils.NetworkUtils;

/**
 * The sign-in form: an email (account id) field, a password field, and sign-in and cancel
 * buttons, with links to create an account or reset the password when the sign-in provider
 * supplies them. The AuthenticationHandler validates the input and runs the sign-in; this fragment
 * shows its errors and progress. Field errors clear as soon as the user edits the field.
 */
public class AuthenticationFragment extends DialogFragment {

    /**
     * Fragment tag that showAuthenticationDialog uses to detect a dialog already shown.
     */
    private static final String TAG = "AuthenticationDialog";

    private static final String AUTH_ID_MISSING_TEXT = "Enter your email address.";
    private static final String PASSWORD_MISSING_TEXT = "Enter your password.";
    private static final String CREATE_ACCOUNT_TEXT = "Create account";
    private static final String FORGOT_PASSWORD_TEXT = "Forgot password?";
    private static final String AUTH_ID_HINT = "Email";
    private static final String PASSWORD_HINT = "Password";

    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject EntitlementService _entitlementService;

    /**
     * Created once per fragment instance in onAttach, kept if the fragment is attached again, and
     * detached in onDismiss.
     */
    private AuthenticationHandler _authenticationHandler = null;
    /**
     * Created on the first showProgressDialog and reused afterwards.
     */
    private ProgressDialog _progressDialog = null;

    private EditText _authIdView = null;
    private EditText _passwordView = null;
    private TextView _errorView = null;

    /** Watchers waiting for an edit to clear the error they were added for. */
    private final List<ErrorClearingTextWatcher> _activeWatchers = new ArrayList<>();

    public static void showAuthenticationDialog(Activity activity) {
        FragmentManager fm = (activity == null) ? null : activity.getFragmentManager();

        // Nothing is shown without an activity, nor while the form is already up.
        if (fm != null && fm.findFragmentByTag(TAG) == null) {
            AuthenticationFragment fragment = new AuthenticationFragment();
            fragment.show(fm, TAG);
            // Runs the show transaction at once, so a second call right after finds the fragment
            // by its tag and does not show a second dialog.
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
        // The null check keeps one handler for the whole life of the fragment.
        if (_authenticationHandler == null) {
            _authenticationHandler = _authenticationHandlerFactory.createAuthenticationHandler(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.drawer_sign_in);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        int padding = dp(16);

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);

        _authIdView = new EditText(activity);
        // Generated ids let clearTransientError tell the two fields apart by the id each watcher
        // stores.
        _authIdView.setId(View.generateViewId());
        _authIdView.setHint(AUTH_ID_HINT);
        _authIdView.setSingleLine(true);
        _authIdView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        _authIdView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        form.addView(_authIdView, matchWidth());

        _passwordView = new EditText(activity);
        _passwordView.setId(View.generateViewId());
        _passwordView.setHint(PASSWORD_HINT);
        _passwordView.setSingleLine(true);
        _passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _passwordView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Other editor actions return false and keep their default handling.
        _passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    _authenticationHandler.handleAuthentication();
                    return true;
                }
                return false;
            }
        });
        form.addView(_passwordView, matchWidth());

        _errorView = new TextView(activity);
        _errorView.setTextColor(Color.RED);
        _errorView.setVisibility(View.GONE);
        form.addView(_errorView, matchWidth());

        // addLink adds nothing for a null or empty URL, so each link appears only when the
        // entitlement service supplies its URL.
        addLink(form, CREATE_ACCOUNT_TEXT, _entitlementService.getCreateAccountUrl());
        addLink(form, FORGOT_PASSWORD_TEXT, _entitlementService.getForgotPasswordUrl());

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);

        Button cancelButton = new Button(activity);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allowing state loss lets cancel dismiss the dialog even after the activity has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });
        buttons.addView(cancelButton);

        Button signInButton = new Button(activity);
        signInButton.setText(R.string.drawer_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _authenticationHandler.handleAuthentication();
            }
        });
        buttons.addView(signInButton);

        form.addView(buttons, matchWidth());
        return form;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The progress dialog is hidden and the handler is detached from this fragment whenever
        // the dialog goes away, by cancel or otherwise.
        dismissDialog();
        _authenticationHandler.detach();
    }

    @Override
    public void onDestroyView() {
        // The progress dialog belongs to the activity rather than to this view, so it is hidden
        // before the views are destroyed.
        dismissDialog();
        super.onDestroyView();
    }

    public void clearError() {
        _errorView.setText(null);
        _errorView.setVisibility(View.GONE);
        _authIdView.setError(null);
        _passwordView.setError(null);
        // Each watcher is removed from both fields rather than looking up its own; removing a
        // listener a field does not have does nothing.
        for (ErrorClearingTextWatcher watcher : _activeWatchers) {
            _authIdView.removeTextChangedListener(watcher);
            _passwordView.removeTextChangedListener(watcher);
        }
        _activeWatchers.clear();
    }

    public boolean validateNetwork() {
        if (_networkUtils.isOnline()) {
            return true;
        }
        // The message goes into the form error text, so it clears on the next edit of either
        // field.
        showTransientError(getResources().getString(R.string.no_network_available_message));
        return false;
    }

    public boolean validateAuthIdInput() {
        // getAuthId trims, so a field holding only spaces counts as empty.
        if (!getAuthId().isEmpty()) {
            return true;
        }
        showFieldError(_authIdView, AUTH_ID_MISSING_TEXT);
        return false;
    }

    public boolean validatePasswordInput() {
        if (!getPassword().isEmpty()) {
            return true;
        }
        // The password is not trimmed, so spaces alone pass this check.
        showFieldError(_passwordView, PASSWORD_MISSING_TEXT);
        return false;
    }

    public void showProgressDialog() {
        if (_progressDialog == null) {
            _progressDialog = new ProgressDialog(getActivity());
            _progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot back out of it; only dismissDialog hides it.
            _progressDialog.setCancelable(false);
        }
        _progressDialog.show();
    }

    /** Hides the progress dialog of a running sign-in. */
    public void dismissDialog() {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    public String getAuthId() {
        return _authIdView.getText().toString().trim();
    }

    public String getPassword() {
        return _passwordView.getText().toString();
    }

    /**
     * Shows an error for the whole form. It stays until either field is edited.
     */
    public void showTransientError(String errorText) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Showing sign-in error [%s]", errorText);
        _errorView.setText(errorText);
        _errorView.setVisibility(View.VISIBLE);
        // One watcher per field, both with the same text, so editing either field clears the error
        // and, through the shared text, removes the other watcher too.
        addWatcher(_authIdView, errorText);
        addWatcher(_passwordView, errorText);
    }

    /**
     * Called by a watcher when its field was edited: the error it stands for is cleared, and every
     * watcher waiting on that same error is removed.
     */
    public void clearTransientError(int viewId, ErrorClearingTextWatcher watcher, String errorText) {
        // Any id other than the auth id field's is taken as the password field.
        EditText field = (_authIdView.getId() == viewId) ? _authIdView : _passwordView;
        // The field error is cleared only if it still shows this watcher's text, so a newer error
        // on the field survives.
        if (errorText != null && field.getError() != null && errorText.equals(field.getError().toString())) {
            field.setError(null);
        }
        if (errorText != null && errorText.equals(_errorView.getText().toString())) {
            _errorView.setText(null);
            _errorView.setVisibility(View.GONE);
        }

        final List<ErrorClearingTextWatcher> done = new ArrayList<>();
        Iterator<ErrorClearingTextWatcher> iterator = _activeWatchers.iterator();
        while (iterator.hasNext()) {
            ErrorClearingTextWatcher other = iterator.next();
            // Example: after showTransientError("Bad password"), editing the email field matches
            // its own watcher by identity and the password watcher by text, so both are removed.
            if (other == watcher || (errorText != null && errorText.equals(other.getErrorText()))) {
                done.add(other);
                iterator.remove();
            }
        }
        // The calling watcher is always removed, even when it was no longer in the active list.
        if (!done.contains(watcher)) {
            done.add(watcher);
        }
        // The field is still walking its watcher list while this runs, so removal waits until
        // that has finished.
        field.post(new Runnable() {
            @Override
            public void run() {
                for (ErrorClearingTextWatcher other : done) {
                    _authIdView.removeTextChangedListener(other);
                    _passwordView.removeTextChangedListener(other);
                }
            }
        });
    }

    private void showFieldError(EditText field, String errorText) {
        field.setError(errorText);
        // Focus moves to the field so that its error is shown to the user.
        field.requestFocus();
        addWatcher(field, errorText);
    }

    private void addWatcher(EditText field, String errorText) {
        // The watcher keeps the field id and the text, which clearTransientError uses to find the
        // field and the matching watchers.
        ErrorClearingTextWatcher watcher = new ErrorClearingTextWatcher(this, field.getId(), errorText);
        field.addTextChangedListener(watcher);
        _activeWatchers.add(watcher);
    }

    private void addLink(LinearLayout form, String text, final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        TextView link = new TextView(getActivity());
        link.setText(text);
        link.setTextColor(Color.BLUE);
        link.setPadding(0, dp(8), 0, dp(8));
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the URL in whatever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        form.addView(link, matchWidth());
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int dp) {
        // Converts dp to pixels with the screen density: 16 dp at density 2.0 gives 32 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
