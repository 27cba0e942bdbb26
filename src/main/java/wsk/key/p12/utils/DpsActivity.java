/*
 * Base activity that logs every lifecycle step with its class name and identity hash, tracks
 * whether it is paused, and keeps MainApplication's current-activity reference in step with its
 * own lifecycle. It registers itself on resume and clears the reference on pause and destroy only
 * if it is still the one registered. Activity results are forwarded to the purchasing service, and
 * pending purchases are cancelled on destroy.
 */
package wsk.key.p12.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.purchasing.PurchasingService;

@SuppressWarnings("deprecation")
public abstract class DpsActivity extends AppCompatActivity {

    @Inject
    PurchasingService _purchasingService;

    /**
     * Starts false, so an activity that has been created but not yet resumed does not report
     * itself as paused.
     */
    private boolean _isPaused = false;

    public DpsActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onStart();
    }

    @Override
    protected void onResume() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onResume();
        _isPaused = false;
        // Registering on resume means the current activity is the one most recently resumed.
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());
        // Cleared before super.onPause, so once this activity is pausing, the application no
        // longer reports it as current.
        clearReferences();
        super.onPause();
        _isPaused = true;
    }

    @Override
    protected void onStop() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
        super.onStop();
    }

    @Override
    protected void onRestart() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        clearReferences();
        super.onDestroy();

        // The purchasing calls are skipped when the service was never injected into this instance.
        if (_purchasingService != null) {
            _purchasingService.cancelPurchases();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
        super.onActivityResult(requestCode, resultCode, data);

        if (_purchasingService != null) {
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }

    private void clearReferences() {
        Activity curActivity = MainApplication.getCurrentActivity();
        // Only clears the reference if it still points to this activity, so an activity that has
        // already registered itself is not wiped out by this one pausing or being destroyed.
        if (this.equals(curActivity)) {
            MainApplication.setCurrentActivity(null);
        }
    }

    public boolean isPaused() {
        return _isPaused;
    }

}
