/*
 * Collects device facts (name, density, screen size, memory, user, system bar sizes, accessibility
 * state) and applies screen-orientation locks to activities. Most methods read the static
 * application context from MainApplication rather than the injected fields. The orientation flow
 * runs from setOrientationFromPreflightOrientationThenAppSettings, falls back to
 * setOrientationFromAppSettings, and ends in setRequestedOrientation. That method reads the
 * current orientation from getUsableScreenDimensions before posting the new request to the UI
 * thread. The class keeps no state between calls apart from its injected services.
 */
package wsk.key.p12.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.SupportedOrientations;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.enums.Orientation;

/**
 * Dependencies arrive by field injection after the empty constructor runs, so the orientation
 * methods that read settings or preferences need injection to have happened first.
 */
@Singleton
public class DeviceUtils {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    Resources _resources;

    @Inject
    SettingsService _settingsService;

    /**
     * A general classification of the amount of memory available on the current device.
     */
    public enum MemoryProfile {
        /**
         * Each profile carries an upper bound in megabytes; HIGH uses Integer.MAX_VALUE so that
         * any amount of memory fits under it.
         */
        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        private MemoryProfile(final int maxMemoryMB) {
            this._maxMemoryMB = maxMemoryMB;
        }
    }

    private MemoryProfile _memoryProfile = null;

    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    @Inject
    public DeviceUtils() {}

    /**
     * Reads the is_tablet boolean resource through the application context, so the answer follows
     * whatever resource configuration the system selects for this device.
     */
    public boolean isTablet() {
        return MainApplication.getAppContext().getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Lowercases both parts with Locale.US, so the result does not depend on the user's locale;
     * the manufacturer is dropped when the model already starts with it, e.g. "Maker" and "Maker
     * Tab" give "maker tab", while "Maker" and "Tab" give "maker tab" too.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);

        if (model.startsWith(manufacturer)) {
            return model;
        }

        return manufacturer + " " + model;
    }

    /**
     * Unlike getDeviceName, this keeps the original case apart from the first letter, and the
     * prefix check is case-sensitive after capitalizing, e.g. "maker" and "maker tab" become
     * "Maker" and "Maker tab" and return "Maker tab"; an empty manufacturer returns the model
     * alone.
     */
    public String getDeviceReadableName() {
        String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String model = getCapitalizedString(Build.MODEL).trim();

        if (model.isEmpty()) {
            return manufacturer;
        }
        else if ( ! manufacturer.isEmpty() && ! model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        }

        return model;
    }

    /**
     * Null becomes an empty string and only the first character is upper-cased, e.g. "tab 7"
     * becomes "Tab 7".
     */
    private String getCapitalizedString(String input) {
        if (input == null) {
            input = "";
        }
        else if ( ! input.isEmpty()) {
            input =  Character.toUpperCase(input.charAt(0)) + input.substring(1);
        }
        return input;
    }

    public float getDeviceDensity() {
        return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    public Orientation getCurrentOrientation() {
        Dimension dimen = getUsableScreenDimensions();

        // A square screen counts as portrait because only a strictly wider width yields landscape.
        return dimen.width > dimen.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * Set the requested orientation of the provided activity.
     * @param orientations The orientations to permit
     * @param honorActivityManifest Whether to do nothing if the activity is specified to not change orientation in its manifest.
     * @return True if the device will need to rotate orientation and recreate the activity
     */
    public boolean setRequestedOrientation(Activity activity, SupportedOrientations orientations, boolean honorActivityManifest) {
        int requestedOrientation = 0;

        // When the manifest fixes an orientation, the method returns false without requesting
        // anything; if the activity info lookup fails, it logs the failure and carries on as if
        // the manifest allowed changes.
        if (honorActivityManifest) {
            try {
                PackageManager pManager = activity.getPackageManager();
                ActivityInfo activityInfo =
                        pManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);

                if (activityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Unable to determine whether to lock the screen orientation.");
            }
        }

        // Sampled before the new request is posted, so it reflects the screen as it is now, not
        // after any rotation.
        Orientation currentOrientation = getCurrentOrientation();

        switch (orientations) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                // Any value other than the three handled constants is rejected here before
                // anything is posted to the UI thread.
                throw new IllegalArgumentException("Unable to set device orientation to " + orientations);
        }

        // The request runs later on the UI thread; the weak reference means a pending request does
        // not keep a destroyed activity alive and is dropped if the activity is gone.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final int finalOrientation = requestedOrientation;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(finalOrientation);
                }
            }
        });

        // The result is worked out right away without waiting for the posted request; BOTH always
        // yields false, and a landscape lock only yields true when the screen is currently taller
        // than wide (or square), and the reverse for portrait.
        boolean needsOrientationChange = false;

        DpsLog.d(DpsLogCategory.ACTIVITY, "Activity needs to rotate and recreate. currentOrientation:%s, requestedOrientation:%d", currentOrientation, requestedOrientation);

        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE &&
                currentOrientation == Orientation.PORTRAIT) {
            needsOrientationChange = true;
        } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT &&
                currentOrientation == Orientation.LANDSCAPE) {
            needsOrientationChange = true;
        }

        return needsOrientationChange;
    }

    /**
     * Set the orientation of the provided activity to the one defined in the application
     * settings.
     * @return True if the device will need to rotate orientation and recreate the activity
     */
    public boolean setOrientationFromAppSettings(Activity activity) {
        String orientationFromAppSetting = null;

        // Tablets and phones read separate setting keys; the choice depends on isTablet.
        if (isTablet()) {
            orientationFromAppSetting = _settingsService.getString("ScreenOrientation/Tablet");
        }
        else {
            orientationFromAppSetting = _settingsService.getString("ScreenOrientation/Phone");
        }

        // Only a value matching LANDSCAPE's string form, ignoring case, locks to landscape;
        // anything else, including a missing (null) setting, locks to portrait, and the manifest
        // is never honored on this path.
        if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationFromAppSetting)) {
            return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
        }
        else {
            return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
        }
    }

    /**
     * If the preflight orientation is defined, use it.  Otherwise, set the
     * orientation to the one from the application settings.
     * @return True if the device will need to rotate orientation and recreate the activity
     */
    public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
        // The preference is read before the preflight check, but it only matters in preflight
        // mode; outside preflight, or when the stored value names neither orientation, the app
        // settings decide.
        String orientationString = _preferencesService.getString("PreflightOrientation");
        if (!MainApplication.isPreflight()) {
            return setOrientationFromAppSettings(activity);
        } else if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationString)) {
            return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
        } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientationString)) {
            return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
        } else {
            return setOrientationFromAppSettings(activity);
        }
    }

    public String getMarketingVersion() {
        // Stays an empty string if the package lookup fails, so callers get "" rather than null in
        // that case.
        String clientVersion = "";

        // Get application's version.
        try {
            clientVersion = MainApplication.getAppContext().getPackageManager().getPackageInfo(
                    MainApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If we get here then the application isn't installed?
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return clientVersion;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    public String getClientVersion() {
        // Returns a fixed string built into the code instead of reading the installed package's
        // version.
        return "2015.8.0 (7309297)";
    }

    public Dimension getUsableScreenDimensions() {
        WindowManager wm =
                (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the default display, giving pixel sizes that follow the current
        // rotation, so width and height swap when the device turns.
        display.getMetrics(metrics);

        int width, height;
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        return new Dimension(width, height);
    }

    public int getMaxMemory() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemoryBytes = runtime.maxMemory();
        // Integer division truncates to whole megabytes.
        int maxMemoryMB = (int) (maxMemoryBytes / 1024 / 1024);

        ActivityManager manager = (ActivityManager)MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The result is capped by the large memory class and floored at 0; e.g. a 512 MB heap
        // limit with a large memory class of 256 gives 256.
        maxMemoryMB = Math.max(0, Math.min(manager.getLargeMemoryClass(), maxMemoryMB));

        return maxMemoryMB;
    }

    public int getCurrentMemoryUsage() {
        // Used heap is total minus free, measured in bytes, unlike getMaxMemory, which returns
        // megabytes; the narrowing cast keeps only the low 32 bits of the long.
        long allocatedMemoryBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        int currentMemoryUsage = (int)allocatedMemoryBytes;

        return currentMemoryUsage;
    }

    /**
     * @return true if the current device owner is the primary user.
     *
     * Note: in Jellybean 4.2 and up, android device owner can include the primary user and multiple other user.
     *
     * This checks the System Info to see if the __main__ user is using the device
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser() {
        boolean isPrimary = true;

        // Below API 17, or when no UserManager is returned, the device is reported as owned by the
        // primary user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            UserManager um = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (null != um) {
                // The user whose serial number is 0 is treated as the primary user.
                isPrimary = um.getSerialNumberForUser(Process.myUserHandle()) == 0;
            }
        }

        return isPrimary;

    }

    public String getEnv(String evName) {
        // Returns null when the variable is not set in the process environment.
        return System.getenv(evName);
    }

    public boolean hasSoftNavigationBar() {
        // Assumes an on-screen navigation bar whenever the device has no hardware HOME key.
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }

    public int getSoftNavigationBarHeight() {
        // Without a soft navigation bar, no system resource lookup is done and the size is 0.
        if (!hasSoftNavigationBar()) {
            return 0;
        }

        return getResourceDimension("navigation_bar_height");
    }

    public int getSoftNavigationBarWidth() {
        if (!hasSoftNavigationBar()) {
            return 0;
        }

        return getResourceDimension("navigation_bar_width");
    }

    private int getResourceDimension(String resourceName) {
        Resources resources = MainApplication.getAppContext().getResources();
        int result = 0;

        // Looks up the named dimension in the platform's "android" package; getIdentifier returns
        // 0 when the name is not found, which leaves the result at 0.
        int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public int getStatusBarHeight() {
        return getResourceDimension("status_bar_height");
    }

    public int getActionBarHeight(Activity activity) {
        // Resolves the action bar size from the activity's theme, defaulting to 0 when the
        // attribute is not set; the typed array is recycled right after reading because it comes
        // from a shared pool.
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        return actionBarHeight;
    }

    public boolean isImmersiveModeEnabled() {
        // Requires both a soft navigation bar and API 19 or later.
        return hasSoftNavigationBar() &&
               Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public AccessibilityManager getAccessibilityManager() {
        AccessibilityManager am = (AccessibilityManager) MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);

        return am;
    }

    public boolean isTalkbackEnabled() {
        // TalkBack-style use is inferred from accessibility being on and touch exploration being
        // enabled; both must hold.
        return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
    }



}
