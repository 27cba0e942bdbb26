package wsk.key.p12.auth;

import android.content.Intent;

import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.ViewerException;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.SignInOperation;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 *  The purpose of this class is to be a model handler for the AuthenticationFragment class.
 *
 *  */
public class AuthenticationHandler {

	@Inject AuthenticationModel _authenticationModel;
	@Inject SettingsService _settingsService;
	@Inject ThreadUtils _threadUtils;

	private final AuthenticationFragment _authFragment;


	protected AuthenticationHandler(AuthenticationFragment authFragment) {
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
		// Fail here rather than later, since every public method dereferences _authFragment.
		if (authFragment == null) {
			throw new IllegalArgumentException("AuthenticationHandler must be created " +
					"with a non-null AuthenticationFragment");
		}
		_authFragment = authFragment;
	}

	/**
     * Once all validation is completed on the input, this method takes the input
     * and passes it to the model to verify if the login is successful.
     *
	 */
	public void handleAuthentication() {
		// Clear any longoing error messages, then validate the input the user has given
		// If there is problem with the user input, these tests will show the error message
		_authFragment.clearError();
		// The && chain stops at the first failing check, so only that check shows its error, and
		// the network is checked before any field. On failure no progress dialog is shown.
		if (!(_authFragment.validateNetwork() && _authFragment.validateAuthIdInput() &&
                _authFragment.validatePasswordInput())) {
			return;
		}

		// show a progress throbber
		_authFragment.showProgressDialog();

		// Grab the operation and pass it through
		attach();
        // attach() runs before signIn so _changeHandler is listening when the model announces the
        // new operation. signIn returns null if another state-changing operation is already
        // running; the progress dialog is then dismissed and the handler detached.
        SignInOperation op = _authenticationModel.signIn(_authFragment.getAuthId(),
                _authFragment.getPassword());

        // This signal is dispatched once the server/network layer has finished the login.
        if (op != null) {
            // This covers the operation returned here, while _changeHandler covers operations
            // announced through the model's change signal.
            op.getWorkDoneSignal().add(_signInDoneHandler);
        } else {
            _authFragment.dismissDialog();
            detach();
        }
	}

    // Just to avoid confusion, actually attaching the handler to the signal
    public void attach() {
        _authenticationModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    // De-attaches the handler from the signal
    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        // Removing from both signals stops callbacks into a fragment this handler no longer
        // serves. Only a SignInOperation carries _signInDoneHandler.
        _authenticationModel.getChangedSignal().remove(_changeHandler);
        Operation<?> oldOp = _authenticationModel.getCurrentStateChangingOperation();
        if (oldOp instanceof SignInOperation){
            ((SignInOperation)oldOp).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    // This handler will check to see if a new sign in operation is happening and
    // will pass the operation to the signInDoneSignal listener to handle
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>(){
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                // This must match the exact name AuthenticationModel dispatches from its operation
                // delegate.
                if (change.getPropertyName().equals("currentStateChangingOperation")){

                    Operation<?> currentOp =
                            _authenticationModel.getCurrentStateChangingOperation();
                    if (currentOp instanceof SignInOperation) {
                        // Check the status of the sign-in operation
                        ((SignInOperation)currentOp).getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }

                }
            }
        }
    };

    // Checks the status of the sign-in operation and hands off the result to
    // respondToAuthentication
    private final Signal.Handler<Operation<Void>> _signInDoneHandler =
            new Signal.Handler<Operation<Void>>() {
                @Override
                public void onDispatch(final Operation<Void> operation) {

                    // Get the throwable from the operation to determine what to do next
                    final Throwable throwable = operation.getThrowable();
					// The restricted references are flagged on the dispatching thread, outside the
					// UI runnable below.
					if (throwable == null && !(_settingsService.isPreview()) && MainApplication.getHasRestrictedCollection() ) {
						_authenticationModel.markRestrictedContentToForceAutoUpdate();
					}

					// Dialogs and fragment dismissal must run on the UI thread.
					_threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            respondToAuthentication(throwable);


							// The same condition is read again on the UI thread. Clearing the flag
							// on the next line makes only the first qualifying success relaunch
							// the collection.
							if (throwable == null && !(_settingsService.isPreview()) && MainApplication.getHasRestrictedCollection() ) {
								MainApplication.setHasRestrictedCollection(false);
								LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
								Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
								intent.putExtra("load_at", loadAt);
								// NEW_TASK is required when starting an activity from the
								// application context. CLEAR_TOP finishes any activities above an
								// existing CollectionActivity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								MainApplication.getAppContext().startActivity(intent);
							}
                        }
                    });

                }
            };

    // Displays a UI response after an authentication attempt
    public void respondToAuthentication(Throwable throwable) {
        _authFragment.dismissDialog();
        // Success is decided by the model's signed-in state, not by the throwable. The throwable
        // only picks the error message.
        if (_authenticationModel.isSignedIn()) {
            // Since we're authenticated, we can close the fragment
            _authFragment.dismissAllowingStateLoss();
        } else {
            // Only a temporary ViewerException shows the server error. Any other throwable, or
            // null while not signed in, shows the incorrect-login message.
            if (throwable instanceof ViewerException && ((ViewerException)throwable).temporary) {
                _authFragment.showTransientError(
                        _authFragment.getResources().getString(R.string.auth_error_server_error));
            } else {
                _authFragment.showTransientError(
                        _authFragment.getResources().getString(R.string.auth_error_incorrect_login));
            }
        }
        // This runs after every attempt, successful or not. The next handleAuthentication attaches
        // again.
        detach();
    }


}
