package wsk.key.p12.auth;

import android.text.Editable;
import android.text.TextWatcher;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 *  Used by the AuthenticationFragment.  every text field has a
 *  listener to clear their respective error messages every time the text changes
 *
 *  */
public class ErrorClearingTextWatcher implements TextWatcher {

	private String _errorText = null;
	/**
	 * The -1 default is always overwritten by the constructor.
	 */
	private int _myViewId = -1;
	private AuthenticationFragment _authFragment = null;

	/**
	 * The view id and error text are fixed for the watcher's lifetime.
	 */
	public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int myViewId,
                                    String myError){
		_authFragment = authFragment;
		_myViewId = myViewId;
		_errorText = myError;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message " +
                "[%s].", _myViewId, _errorText);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit. The watcher passes itself with the view id and text so the
		// fragment can tell which watcher and message the call concerns.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message " +
                "[%s].", _myViewId, _errorText);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// For this watcher we don't care about this event
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// For this watcher we don't care about this event
	}

	/**
	 * Getter for the error text this TextWatcher monitors
	 */
	public String getErrorText() {
		return _errorText;
	}

}
