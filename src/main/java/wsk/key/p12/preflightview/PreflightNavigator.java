package wsk.key.p12.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import wsk.key.p12.collectionview.CollectionActivity;

/**
 * Handles navigation and back stack issues when switching between activities.
 */
public class PreflightNavigator  {

    /**
     * The intent is built with the application context, but it is started through the activity, so
     * no new-task flag is needed. With clearStack, FLAG_ACTIVITY_CLEAR_TOP closes the activities
     * above an existing instance of the target. With finish, the current activity is removed.
     */
    private static void launchActivity(Activity currentActivity, Class<?> activityClass, boolean clearStack, boolean finish) {
        Context context = currentActivity.getApplicationContext();
        Intent activityIntent = new Intent(context, activityClass);
        if (clearStack) activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        currentActivity.startActivity(activityIntent);
        if (finish) currentActivity.finish();
    }

    public static void goToLoginActivity(Activity activity) {
        launchActivity(activity, PreflightLoginActivity.class, true, true);
    }

    /**
     * Login and drawer clear the stack and finish the caller. Profile and collection open on top,
     * so back returns to the caller.
     */
    public static void goToDrawerActivity(Activity activity) {
        launchActivity(activity, PreflightDrawerActivity.class, true, true);
    }

    /**
     * Displays the profile screen, which has options such as sign out.
     *
     * @param activity Activity view the profile screen to open from.
     */
    public static void goToProfileActivity(Activity activity) {
        launchActivity(activity, PreflightProfileActivity.class, false, false);
    }

    public static void goToCollectionActivity(Activity activity) {
        launchActivity(activity, CollectionActivity.class, false, false);
    }

}
