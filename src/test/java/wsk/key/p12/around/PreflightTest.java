/*
 * Drives the preflight screens under Robolectric against a local stub server: sign-in, the
 * projects drawer, the profile and sign-out. Each screen is reached by taking the intent the
 * previous activity started and building the next activity from it, so the flow runs as it does in
 * the app. The auth manager is shared across tests, so every test logs out in tearDown and the
 * next one starts signed out. The second test checks that the projects drawer forwards to sign-in
 * when no one is signed in.
 */
package wsk.key.p12.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.preflightview.PreflightDrawerActivity;
import wsk.key.p12.preflightview.PreflightLoginActivity;
import wsk.key.p12.preflightview.PreflightProfileActivity;

/** Job 28: the preflight screens, each started by its own intent. */
@RunWith(RobolectricTestRunner.class)
public class PreflightTest {

	private HttpServer _server;

	@Before public void setUp() throws Exception {
		AppTestSupport.resetApp();
		_server = AroundReadingTest.startServer(Paths.get("stubs/content"));
	}

	@After public void tearDown() {
		// The shared auth manager keeps its session between tests, so logging out here stops one
		// test's sign-in from reaching the next.
		AdobeUXAuthManager.getSharedAuthManager().logout();
		_server.stop(0);
	}

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so each call consumes one
	 * start. The new activity is built from that same intent, extras included, and idle() runs the
	 * work it posts while setting up, so its views are ready on return.
	 */
	private static <A extends Activity> A next(Activity from, Class<A> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("started from " + from, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		A activity = Robolectric.buildActivity(type, intent).setup().get();
		AppTestSupport.idle();
		return activity;
	}

	/** Sign in, pick a project from the permissions, see the profile and sign out. */
	@Test public void preflightScreens() {
		PreflightLoginActivity login = AppTestSupport.launch(PreflightLoginActivity.class);
		View signIn = login.findViewById(R.id.preflight_login_signin);
		// The first click signs in; the same button is clicked again below because, once signed
		// in, it leads on to the drawer.
		signIn.performClick();
		assertTrue(AdobeUXAuthManager.getSharedAuthManager().isAuthenticated());
		// signed in, the button leads on to the projects
		signIn.performClick();
		PreflightDrawerActivity drawer = next(login, PreflightDrawerActivity.class);
		// The login screen finishes itself when it hands over to the drawer, so Back does not
		// return to it.
		assertTrue(login.isFinishing());

		View content = drawer.findViewById(R.id.drawer_fragment_holder);
		// The project list loads in the background, so the test polls for its row for up to 20000
		// ms instead of checking once.
		assertTrue("projects listed", AppTestSupport.waitUntil(() -> AppTestSupport.findByText(content, "Sample publication") != null, 20000));
		assertNotNull(AppTestSupport.findByText(content, "Local account"));
		TextView project = AppTestSupport.findByText(content, "Sample publication");
		((View) project.getParent()).performClick();
		// The chosen project is stored under "PreflightPublication" as "localpub", and the next
		// step opens the collection screen.
		assertEquals("localpub", PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext()).getString("PreflightPublication", null));
		assertEquals(CollectionActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());

		// the drawer's profile row shows the account and opens the profile
		RecyclerView list = (RecyclerView) drawer.findViewById(R.id.preflight_drawer_activity_drawer);
		// RecyclerView only creates its child rows during layout; measuring and laying it out at a
		// fixed 600 by 1200 makes getChildAt(0), the profile row, exist.
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 1200);
		View profileRow = list.getChildAt(0);
		assertEquals("reader@localhost", ((TextView) profileRow.findViewById(R.id.profile_email)).getText().toString());
		profileRow.performClick();
		PreflightProfileActivity profile = next(drawer, PreflightProfileActivity.class);
		assertEquals("Local Reader", ((TextView) profile.findViewById(R.id.profile_name_text_view)).getText().toString());

		// signing out asks first, then ends the session and closes the profile
		profile.findViewById(R.id.sign_out_text_view).performClick();
		// Sign-out first asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the logout and the profile's finish run before the state is checked.
		AppTestSupport.idle();
		assertFalse(AdobeUXAuthManager.getSharedAuthManager().isAuthenticated());
		assertTrue(profile.isFinishing());
	}

	/** The projects screen needs a signed-in user: without one it sends the reader to sign in. */
	@Test public void projectsWithoutSignInGoToLogin() {
		PreflightDrawerActivity drawer = AppTestSupport.launch(PreflightDrawerActivity.class);
		assertEquals(PreflightLoginActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(drawer.isFinishing());
	}
}
