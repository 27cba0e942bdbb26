/*
 * Builds AlertDialog builders on whichever activity MainApplication reports as current, because a
 * dialog needs an activity context. The adapter fills the three injected fields after
 * construction, but nothing in this class reads them.
 */
package wsk.key.p12.utils;

import android.app.AlertDialog;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Utility for creating alert dialogs
 */
@Singleton
public class AlertUtils {

	@Inject
	PreferencesService _preferencesService;
	@Inject
    NetworkUtils _networkUtils;
	@Inject
    ThreadUtils _threadUtils;
	
	@Inject
	public AlertUtils() {
		super();
	}

	/**
	 * Returns null, after logging an error, when no activity is current. Callers must check the
	 * result before setting up or showing a dialog.
	 */
	public AlertDialog.Builder createAlertBuilder() {
		AlertDialog.Builder dlgAlert = null;
		if (MainApplication.getCurrentActivity() != null) {
			dlgAlert = new AlertDialog.Builder(MainApplication.getCurrentActivity());
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
		}
		return dlgAlert;	
	}

}
