/*
 * Checks under Robolectric that the analytics privacy status follows the reader's stored choice,
 * whether it was stored in preferences before launch or set on the settings screen, and that links
 * the app does not keep are handed to other apps as view intents. Each test starts from a reset
 * app with no recorded analytics calls, an unknown privacy status and a local stub content server,
 * and both the server and the status are undone afterwards.
 */
package wsk.key.p12.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.library.settings.SettingsActivity;
import wsk.key.p12.utils.UriUtils;

/** The rules the around-reading jobs rest on: the reader's analytics choice, and where links open. */
@RunWith(RobolectricTestRunner.class)
public class AroundRulesTest {

	private HttpServer _server;

	@Before public void setUp() throws Exception {
		AppTestSupport.resetApp();
		Analytics.clearCalls();
		// The status starts as unknown, so only the app's start-up logic can turn it into opt-in.
		Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
		_server = AroundReadingTest.startServer(Paths.get("stubs/content"));
	}

	@After public void tearDown() {
		_server.stop(0);
		// The status is set through static calls and outlives the test, so it is put back to
		// unknown for whatever runs next.
		Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
	}

	/** An answer given to the prompt at an earlier start is applied at the next start, yes or no. */
	@Test public void storedAnalyticsChoiceIsAppliedAtStart() {
		// commit() writes synchronously, so the answer is in the preferences before the activity
		// below reads them at start.
		PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).edit()
				.putBoolean(AroundReadingTest.string(R.string.optinstatus_key), true).commit();
		AppTestSupport.launch(CollectionActivity.class);
		// No dialog means the stored answer was taken as given and the reader was not asked again.
		assertNull("no prompt", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
	}

	/** A choice made on the settings screen counts as the reader's answer: the prompt does not ask again. */
	@Test public void settingsChoiceIsTheReadersAnswer() {
		SettingsActivity settings = AppTestSupport.launch(SettingsActivity.class);
		// The preferences fragment sits in the activity's content view, so it is found by
		// android.R.id.content.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(AroundReadingTest.string(R.string.analytics_enabled_preference_key));
		AroundReadingTest.clickPreference(fragment, box);
		assertTrue(box.isChecked());
		// The settings screen is finished before the collection starts, so the choice is already
		// saved when the start-up checks it.
		settings.finish();

		AppTestSupport.launch(CollectionActivity.class);
		assertNull("no prompt", ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
	}

	/** Links the in-app browser does not take (other schemes, or not asked for in the app) go to another app. */
	@Test public void otherLinksOpenOutsideTheApp() {
		SettingsActivity current = AppTestSupport.launch(SettingsActivity.class);
		AroundReadingTest.appForViewing("mailto:reader@localhost");
		AroundReadingTest.appForViewing("http://localhost/page.html");

		// Even with the third argument true, a mailto link still leaves the app as a plain view
		// intent.
		UriUtils.handleUri(null, UriUtils.stringToAndroidUri("mailto:reader@localhost"), true);
		Intent mail = shadowOf(current).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:reader@localhost", mail.getDataString());

		UriUtils.handleUri(null, UriUtils.stringToAndroidUri("http://localhost/page.html"), false);
		Intent web = shadowOf(current).getNextStartedActivity();
		assertEquals("http://localhost/page.html", web.getDataString());
		// An intent with no component is implicit: an outside app is chosen to show the page, not
		// an activity of this app.
		assertFalse(web.getComponent() != null);
	}
}
