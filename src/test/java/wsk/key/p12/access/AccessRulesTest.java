/*
 * Robolectric tests of the access rules and their failure paths: a sign-in the server rejects, a
 * sign-out sent while the server is down, metered previews that are used up, and how cached grants
 * and markers are looked up online and offline. Each test starts the app or pulls singletons from
 * the application graph through get. Sign-in and sign-out finish in the background, so each check
 * first waits with waitUntil. All tests share one server held by a class rule, so a test that
 * stops it must restart it on the same port.
 */
package wsk.key.p12.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static wsk.key.p12.AppTestSupport.findAll;
import static wsk.key.p12.AppTestSupport.findByText;
import static wsk.key.p12.AppTestSupport.waitUntil;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.auth.AuthenticationFragment;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.entitlement.Entitlement;
import wsk.key.p12.entitlement.EntitlementDescriptor;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Article;
import wsk.key.p12.operation.Operation;

/** The rules and error paths the access jobs rest on, against the entitlement stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {

    /**
     * Shared by every test in the class. failedSignOutIsQueued replaces its server field after a
     * restart, so read the server through SERVER each time rather than keeping the object.
     */
    @ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

    /**
     * Returns the instance held by the application's object graph, so a test acts on the same
     * models and services the screens use.
     */
    static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /**
     * Sets connectivity through Robolectric's shadow of ConnectivityManager. Online installs a
     * connected Wi-Fi network info. Offline clears the active network, so the app reads that there
     * is no connection.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /**
     * Sign-in errors in the form: a wrong password or an unknown account shows the incorrect-login message
     * and keeps the form up, signed out; an empty password is refused in the form itself.
     */
    @Test public void signInErrorsShowInTheForm() {
        CollectionActivity main = AppTestSupport.startApp();
        AuthenticationModel auth = get(AuthenticationModel.class);
        // The message text is read from the app's resources, so the lookup follows whatever the
        // resource holds.
        String incorrect = AccessJobsTest.string(R.string.auth_error_incorrect_login);
        AuthenticationFragment form = AccessJobsTest.signInThroughDrawer(main, "reader@localhost", "guest-pass");
        // The wait also requires that no state-changing operation is running. This proves the
        // sign-in attempt has ended, not only that the message appeared, before the signed-out
        // state is checked.
        assertTrue("error shown", waitUntil(() -> findByText(form.getView(), incorrect) != null && auth.getCurrentStateChangingOperation() == null, 20000));
        assertTrue(form.isAdded());
        assertFalse(auth.isSignedIn());

        // The fields come back in layout order: index 0 is the account and index 1 is the
        // password.
        List<EditText> fields = findAll(form.getView(), EditText.class);
        fields.get(0).setText("nobody@localhost");
        fields.get(1).setText("reader-pass");
        // Editing a field removes the message. So when the message appears again below, it can
        // only come from the second failed sign-in.
        assertNull("an edit clears the error", findByText(form.getView(), incorrect));
        findByText(form.getView(), AccessJobsTest.string(R.string.drawer_sign_in)).performClick();
        assertTrue("error shown", waitUntil(() -> findByText(form.getView(), incorrect) != null && auth.getCurrentStateChangingOperation() == null, 20000));

        fields.get(1).setText("");
        findByText(form.getView(), AccessJobsTest.string(R.string.drawer_sign_in)).performClick();
        assertEquals("Enter your password.", String.valueOf(fields.get(1).getError()));
        // Because no operation was started, the empty password was caught in the form and no
        // request was sent.
        assertNull(auth.getCurrentStateChangingOperation());
        assertFalse(auth.isSignedIn());
    }

    /**
     * Signing out while the entitlement service cannot be reached counts as signed out at once and drops the
     * entitlements that came only with the sign-in; the sign-out is sent when the service is back.
     */
    @Test public void failedSignOutIsQueued() throws Exception {
        CollectionActivity main = AppTestSupport.startApp();
        AuthenticationModel auth = get(AuthenticationModel.class);
        EntitlementService es = get(EntitlementService.class);
        AccessJobsTest.signInThroughDrawer(main, "reader@localhost", "reader-pass");
        assertTrue("signed in", waitUntil(() -> auth.isSignedIn() && auth.getCurrentStateChangingOperation() == null, 20000));
        // Fetches grants for the listed product ids. The signed-in reader is granted premium.
        es.refreshEntitlements(Arrays.asList("premium"));
        assertTrue(es.getExistingEntitlement(Arrays.asList("premium")).isEntitlement());

        // The port is saved before stopping, so the restart below binds where the app already
        // connects.
        int port = SERVER.server.getAddress().getPort();
        // stop(0) closes the server at once with no grace period, so the sign-out request cannot
        // reach it.
        SERVER.server.stop(0);
        try {
            AccessJobsTest.drawerRow(main, R.string.drawer_sign_out).performClick();
            assertTrue("signed out", waitUntil(() -> !auth.isSignedIn() && auth.getCurrentStateChangingOperation() == null, 20000));
            // A null result means no cached entry for premium remains, not even a marker.
            assertNull(es.getExistingEntitlement(Arrays.asList("premium")));
        } finally {
            // The restart is in finally, so later tests in the class still have a server even when
            // an assertion above fails.
            SERVER.server = stubs.server.ContentServer.start(port, Paths.get("stubs/content"));
        }
        // The app's entitlement preferences file. The test reads the queued sign-out flag from it
        // directly.
        SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("logoutQueued", false));
        es.getDeviceTicket(); // the next entitlement call sends the queued sign-out first
        // The flag is cleared once the queued sign-out has gone out, and the reader still counts
        // as signed out.
        assertFalse(prefs.getBoolean("logoutQueued", false));
        assertFalse(auth.isSignedIn());
    }

    /**
     * With the previews used up, a metered article the reader has not previewed is locked behind the metered
     * paywall, which names the metering period.
     */
    @Test public void usedUpPreviewsLockMeteredArticles() throws Exception {
        CollectionActivity main = AppTestSupport.startApp();
        View root = main.getWindow().getDecorView();
        EntitlementService es = get(EntitlementService.class);
        // two previews used elsewhere on this device
        SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
        // Posts two content ids as previews under this device's id and ticket, straight to the
        // entitlement endpoint and past the app. This relies on startApp having stored deviceId
        // and deviceTicket; if either is missing, the string null ends up in the URL or header.
        HttpURLConnection post = (HttpURLConnection) new URL(get(SettingsService.class).getEntitlementEndpoint() + "/devices/"
                + prefs.getString("deviceId", null) + "/applications/localpub/previews").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer " + prefs.getString("deviceTicket", null));
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write("contentId=elsewhere-1&contentId=elsewhere-2".getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
        // The app sees the previews used here only after its metering info is refreshed.
        es.refreshMeteringInfo(); // as the collection screen does on resume

        CardView card = AccessJobsTest.homeCard(main, "metered");
        // Preview is refused because the allowance is used up and this article is not one of the
        // ids already previewed.
        assertFalse(es.canPreview((Article) card.getCard().getContentElement()));
        card.performClick();
        assertTrue("metered paywall", waitUntil(() -> findByText(root, AccessJobsTest.string(R.string.metered_title)) != null, 20000));
        // The week subtitle shows that the metering period reported to the app is a week.
        assertNotNull(findByText(root, AccessJobsTest.string(R.string.metered_subtitle_week)));
    }

    /**
     * A grant counts until it expires; expired it counts only offline. A product the server did not grant is
     * cached as a marker that never unlocks, and a marker must not hide another product's grant (also offline).
     */
    @Test public void grantsMarkersAndExpiry() throws Exception {
        EntitlementService es = get(EntitlementService.class);
        AuthenticationModel auth = get(AuthenticationModel.class);
        // Integrators are refreshed before signing in, in the same order the collection screen
        // uses.
        es.refreshIntegrators(); // as the collection screen does on start
        // Signs in through the model rather than the form. The returned operation's isDone marks
        // the end of the attempt.
        Operation<?> signIn = auth.signIn("reader@localhost", "reader-pass");
        assertTrue(waitUntil(signIn::isDone, 20000));
        assertTrue(auth.isSignedIn());
        // Asks for two products. Only premium is granted, so other is cached as a marker.
        es.refreshEntitlements(Arrays.asList("other", "premium"));

        Entitlement premium = es.getExistingEntitlement(Arrays.asList("premium"));
        assertTrue(premium.isEntitlement());
        assertFalse(premium.isExpired());
        assertFalse(premium.getSignature().isEmpty());
        // The marker for other exists but never unlocks.
        assertFalse(es.getExistingEntitlement(Arrays.asList("other")).isEntitlement());
        // A lookup over several products finds premium's grant even though other's marker is in
        // the list.
        assertTrue(es.getExistingEntitlement(Arrays.asList("other", "premium")).isEntitlement());

        EntitlementDescriptor old = new EntitlementDescriptor();
        old.productId = "old";
        old.duration = 3600;
        // The timestamp is 7,200,000 ms in the past. With a duration of 3600, read as seconds or
        // as milliseconds, the grant has already run out.
        old.timeStamp = System.currentTimeMillis() - 2 * 3600 * 1000L;
        // The entry is put straight into the map returned by getEntitlements. The offline lookup
        // below finds it, so that map is the cache itself.
        es.getEntitlements().put("old", new Entitlement(old));
        // While online, the expired grant is looked up as null, as if it were absent.
        assertNull(es.getExistingEntitlement(Arrays.asList("old")));

        // Offline, the same expired grant counts, and the marker still neither unlocks nor hides
        // premium's grant.
        setOnline(false);
        assertTrue(es.getExistingEntitlement(Arrays.asList("old")).isEntitlement());
        assertTrue(es.getExistingEntitlement(Arrays.asList("other", "premium")).isEntitlement());
        assertFalse(es.getExistingEntitlement(Arrays.asList("other")).isEntitlement());
    }
}
