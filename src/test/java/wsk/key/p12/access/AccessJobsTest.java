/*
 * Robolectric tests of sign-in, paywall offers and purchases, metered previews and restricted
 * collections. They drive the app's screens and check both the app's state and the content
 * server's answers. Helpers open the drawer and wait for rows, fill in the sign-in form, and find
 * cards by content and collection name. Others tap offers and capture the closing alert, and read
 * the preview meter over HTTP with the device credentials the app stored. Tests that need other
 * content copy the sample, edit the copy, serve it, and restore the sample in finally.
 */
package wsk.key.p12.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wsk.key.p12.AppTestSupport.findAll;
import static wsk.key.p12.AppTestSupport.findByText;
import static wsk.key.p12.AppTestSupport.waitUntil;
import static wsk.key.p12.access.AccessRulesTest.get;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.auth.AuthenticationFragment;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.paywall.OffersRecyclerView;
import wsk.key.p12.collectionview.paywall.PaywallView;
import wsk.key.p12.collectionview.view.CollectionDrawerLayout;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.purchasing.StoreStandInPurchasingService;

/** Jobs 19-22: sign-in, protected content, metered previews, device registration and restricted collections. */
@RunWith(RobolectricTestRunner.class)
public class AccessJobsTest {

    /**
     * One content server serves every test of the class. Tests that serve other content switch
     * back to the sample when done.
     */
    @ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

    static String string(int id) {
        // Strings resolve through the app context, so they match the texts the app shows.
        return MainApplication.getAppContext().getString(id);
    }

    /** Opens the drawer and waits for a row with the given text. */
    static TextView drawerRow(CollectionActivity main, int text) {
        View root = main.getWindow().getDecorView();
        // Opens without animation, so no frames need drawing for the drawer to open.
        findAll(root, CollectionDrawerLayout.class).get(0).openDrawer(Gravity.LEFT, false);
        // The row is looked up again after the wait, so the view returned is the one on screen
        // now.
        assertTrue("drawer row " + string(text), waitUntil(() -> findByText(root, string(text)) != null, 20000));
        return findByText(root, string(text));
    }

    /** Signs in through the drawer's sign-in row and the sign-in form. */
    static AuthenticationFragment signInThroughDrawer(CollectionActivity main, String email, String password) {
        // the integrators refresh on start puts the sign-in row into the drawer
        drawerRow(main, R.string.drawer_sign_in).performClick();
        return signIn(main, email, password);
    }

    /** Fills in the sign-in form that a sign-in row opened, and sends it. */
    static AuthenticationFragment signIn(CollectionActivity main, String email, String password) {
        // Idling first lets the fragment transaction from the click commit, so the form can be
        // found by its tag.
        AppTestSupport.idle();
        AuthenticationFragment form = (AuthenticationFragment) main.getFragmentManager().findFragmentByTag("AuthenticationDialog");
        assertNotNull("sign-in form", form);
        // In tree order, the form's first EditText takes the email and the second the password.
        findAll(form.getView(), EditText.class).get(0).setText(email);
        findAll(form.getView(), EditText.class).get(1).setText(password);
        // The send button carries the same text as the drawer's sign-in row.
        findByText(form.getView(), string(R.string.drawer_sign_in)).performClick();
        return form;
    }

    /** Job 19: sign in and out from the drawer against the entitlement service. */
    @Test public void signInAndSignOut() {
        CollectionActivity main = AppTestSupport.startApp();
        AuthenticationModel auth = get(AuthenticationModel.class);

        AuthenticationFragment form = signInThroughDrawer(main, "reader@localhost", "reader-pass");
        // Sign-in counts as done only when the model is signed in, has no operation running, and
        // the form has been removed.
        assertTrue("signed in", waitUntil(() -> auth.isSignedIn() && auth.getCurrentStateChangingOperation() == null && !form.isAdded(), 20000));
        // getNextStartedActivity removes each intent it returns, so the loop ends once no recorded
        // start remains.
        while (shadowOf(MainApplication.getApplication()).getNextStartedActivity() != null) {
            // the reload that signing in asks for; the one below must come from signing out
        }
        drawerRow(main, R.string.drawer_sign_out).performClick();
        assertTrue("signed out", waitUntil(() -> !auth.isSignedIn(), 20000));
        // Waiting for the sign-in row again shows the drawer has been rebuilt for a signed-out
        // reader.
        drawerRow(main, R.string.drawer_sign_in);
        // signing out takes the reader back to the top-level content
        Intent relaunch = relaunch();
        // The reload must reopen CollectionActivity and load through the top-level content.
        assertEquals(CollectionActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, ((LoadAt) relaunch.getSerializableExtra("load_at")).getType());
    }

    /** The card of the named content inside the named collection. */
    static CardView card(CollectionActivity main, String collection, String name) {
        for (CardView card : findAll(main.getWindow().getDecorView(), CardView.class)) {
            // Both names must match because the same content can appear in several collections,
            // such as premium under home and under extras.
            CollectionElement element = card.getCard().getCollectionElement();
            if (name.equals(element.getContentElement().getName()) && collection.equals(element.getCollection().getName())) return card;
        }
        return null;
    }

    /** Scrolls the home page down until the named card is on screen, and returns it. */
    static CardView homeCard(CollectionActivity main, String name) {
        // The welcome card's parent is the home page's scrolling list, so welcome must already be
        // present.
        View page = (View) card(main, "home", "welcome").getParent();
        assertTrue(name + " card", waitUntil(() -> {
            // Each poll scrolls 100 pixels further. The card must then exist and have some part
            // inside the window.
            page.scrollBy(0, 100);
            return card(main, "home", name) != null && card(main, "home", name).getGlobalVisibleRect(new Rect());
        }, 20000));
        return card(main, "home", name);
    }

    /** Taps an offer row and returns the message of the alert that ends the purchase of the collection's offer. */
    static String buy(View offerRow, ContentElement<?> collection) {
        // Alerts from earlier are cleared, so the wait sees only the one this tap produces.
        ShadowAlertDialog.reset();
        offerRow.performClick();
        // The wait also requires the collection's operation to have ended, so the whole purchase
        // flow is finished.
        assertTrue("purchase ended with an alert", waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && collection.getCurrentStateChangingOperation() == null, 20000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Dismissed so that the next purchase attempt starts with no alert open.
        alert.dismiss();
        return message;
    }

    /**
     * Job 20: a protected article shows the paywall with the entitlement service's offer; buying it through
     * the store stand-in unlocks nothing: the store answers unpaid, and a purchase the test sets up is refused
     * by the entitlement service. Signing in on the paywall as the entitled reader opens the article.
     */
    @Test public void paywallOffersAndPurchase() {
        CollectionActivity main = AppTestSupport.startApp();
        View root = main.getWindow().getDecorView();
        assertTrue("premium card", waitUntil(() -> card(main, "extras", "premium") != null, 20000));
        CardView card = card(main, "extras", "premium");
        ContentElement<?> premium = card.getCard().getContentElement();
        // Offers belong to the collection, so the purchase operation is tracked on the collection
        // element, not on the article.
        ContentElement<?> extras = card.getCard().getCollectionElement().getCollection();
        card.performClick();

        assertTrue("paywall", waitUntil(() -> findByText(root, string(R.string.tap_to_purchase)) != null, 20000));
        PaywallView paywall = findAll(root, PaywallView.class).get(0);
        RecyclerView offers = findAll(paywall, OffersRecyclerView.class).get(0);
        // The unchanged sample content lists exactly one offer for this collection.
        assertTrue("offers", waitUntil(() -> offers.getAdapter().getItemCount() == 1, 20000));
        // Tapping the prompt shows the offer rows. The paid offer's row reads Store unavailable.
        findByText(root, string(R.string.tap_to_purchase)).performClick();
        assertTrue("offer row", waitUntil(() -> findByText(paywall, "Store unavailable") != null, 20000));
        assertNotNull(findByText(paywall, "Premium"));
        // The tappable row is taken as the parent of its label.
        View offerRow = (View) findByText(paywall, "Store unavailable").getParent();

        // With no purchase set up, the purchase ends with an app string, compared by its numeric
        // resource id.
        assertEquals(MainApplication.getResourceString(2131230735), buy(offerRow, extras));
        get(StoreStandInPurchasingService.class).setPurchaseForTest("premium", "test-receipt");
        // Once a purchase of premium with the receipt test-receipt is set up, the purchase ends
        // with the entitlement service's refusal text.
        assertEquals("Receipt not recognised", buy(offerRow, extras));

        // Neither attempt unlocked the article, and the paywall is still shown.
        assertFalse(premium.isEntitled());
        assertTrue(paywall.isShown());

        // The paywall's own sign-in group opens the same sign-in form as the drawer row.
        View signIn = paywall.findViewById(R.id.sign_in_view_group);
        assertTrue("the paywall's sign-in row", signIn.isShown());
        signIn.performClick();
        signIn(main, "reader@localhost", "reader-pass");
        // An installed article together with a hidden paywall shows the article opened after
        // signing in.
        assertTrue("the article opens", waitUntil(() -> ((Article) premium).isInstalled(true) && !paywall.isShown(), 20000));
    }

    /** Job 20: beside the paid offer, a free offer of the collection is listed and marked free. */
    @Test public void paywallListsAFreeOfferBesideThePaidOne() throws Exception {
        Path content = AppTestSupport.copyOfSampleContent(_folder);
        // A free sampler offer is inserted at the start of the store's offers object; its trailing
        // comma joins it to the existing entries.
        AppTestSupport.replaceInFile(content.resolve("entitlement/store.json"), "\"offers\": {",
                "\"offers\": {\"sampler\": {\"label\": \"Sampler\", \"description\": \"Two stories\", \"isFree\": true}, ");
        // Listing the sampler beside premium in the extras collection makes its paywall offer
        // both.
        AppTestSupport.replaceInFile(content.resolve("delivery/publication/localpub/view/extras.json"),
                "\"productIds\":[\"premium\"]", "\"productIds\":[\"premium\",\"sampler\"]");
        SERVER.serve(content);
        try {
            CollectionActivity main = AppTestSupport.startApp();
            View root = main.getWindow().getDecorView();
            assertTrue("premium card", waitUntil(() -> card(main, "extras", "premium") != null, 20000));
            card(main, "extras", "premium").performClick();
            assertTrue("paywall", waitUntil(() -> findByText(root, string(R.string.tap_to_purchase)) != null, 20000));
            findByText(root, string(R.string.tap_to_purchase)).performClick();
            PaywallView paywall = findAll(root, PaywallView.class).get(0);
            assertTrue("the free offer", waitUntil(() -> findByText(paywall, "Sampler") != null, 20000));
            // The free offer is marked Free, while the paid offer keeps its Store unavailable
            // label.
            assertNotNull(findByText(paywall, "Free"));
            assertNotNull(findByText(paywall, "Store unavailable"));
        } finally {
            SERVER.serve(Paths.get("stubs/content"));
        }
    }

    /** The stand-in's meter for this device: GET previews with the device's own id and ticket. */
    static JsonNode meter() throws Exception {
        // Device id and ticket come from the preferences the app stores them in. If either is
        // missing, the request holds the text null in its place.
        SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
        URL url = new URL(get(SettingsService.class).getEntitlementEndpoint() + "/devices/" + prefs.getString("deviceId", null) + "/applications/localpub/previews");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + prefs.getString("deviceTicket", null));
        try (InputStream in = connection.getInputStream()) {
            // path() returns a missing node instead of null. On such a node asInt() gives 0, so an
            // answer without previewInfo reads as zero counts instead of throwing.
            return new ObjectMapper().readTree(in).path("previewInfo");
        }
    }

    /** Tells each web view that has loaded a page (and is not in done yet) that the page has finished. */
    static void pagesFinished(View root, Set<WebView> done) {
        for (WebView web : findAll(root, WebView.class)) {
            String url = shadowOf(web).getLastLoadedUrl();
            // done.add is true only the first time, so each web view is told once. Views that have
            // loaded nothing yet are tried again on later calls.
            if (url != null && done.add(web)) shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
    }

    /** Job 21: a metered article opens as a preview; staying on it uses up one preview on the stand-in's meter. */
    @Test public void meteredPreview() throws Exception {
        EntitlementService es = get(EntitlementService.class);
        CollectionActivity main = AppTestSupport.startApp();
        View root = main.getWindow().getDecorView();
        // The wait lasts until the app has its metering info.
        assertTrue("metering info", waitUntil(es::isMeteringEnabled, 20000));
        // A freshly registered device starts with 2 remaining previews in the sample content.
        assertEquals(2, meter().path("remainingPreviews").asInt());

        CardView card = homeCard(main, "metered");
        Article metered = (Article) card.getCard().getContentElement();
        card.performClick();

        // the reader stays on the article; each second of the clock, the web views that have loaded a page are
        // told it finished (Robolectric's web view does not report it itself)
        Set<WebView> loaded = new HashSet<>();
        // A one-element array lets the lambda hand its last meter reading out.
        JsonNode[] info = new JsonNode[1];
        // Each poll moves the looper clock one second, so timed work in the article view runs
        // without waiting in real time.
        assertTrue("preview registered", waitUntil(() -> {
            pagesFinished(root, loaded);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A BooleanSupplier cannot throw checked exceptions, so they are wrapped.
            try { info[0] = meter(); } catch (Exception e) { throw new IllegalStateException(e); }
            // The wait ends once the count drops from 2 to 1.
            return info[0].path("remainingPreviews").asInt() == 1;
        }, 30000));
        assertTrue(AppTestSupport.onScreen(root, PaywallView.class).isEmpty());
        // The first consumed preview must be the metered article's id.
        assertEquals(metered.getId(), info[0].path("consumedPreviews").get(0).asText());
        // an article already previewed stays readable
        assertTrue(es.canPreview(metered));
    }

    /** Waits until the open drawer lists the given rows, and fails with the rows it lists if it doesn't. */
    static void assertDrawerRows(CollectionActivity main, String... rows) {
        findAll(main.getWindow().getDecorView(), CollectionDrawerLayout.class).get(0).openDrawer(Gravity.LEFT, false);
        View list = main.findViewById(R.id.drawer_list);
        // The result of the wait is ignored. The assertion repeats the comparison, so a timeout
        // fails and shows both lists.
        waitUntil(() -> Arrays.asList(rows).equals(AppTestSupport.texts(list)), 20000);
        assertEquals(Arrays.asList(rows), AppTestSupport.texts(list));
    }

    /** Waits for the app to ask for a reload of its content (an intent with a place to load at) and returns it. */
    static Intent relaunch() {
        Intent[] relaunch = new Intent[1];
        assertTrue("relaunch", waitUntil(() -> {
            // Each poll takes the next recorded start. Intents without a load_at extra are
            // dropped.
            Intent next = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
            if (next != null && next.hasExtra("load_at")) relaunch[0] = next;
            // Once found, the first reload is kept, even though later polls keep taking intents.
            return relaunch[0] != null;
        }, 20000));
        return relaunch[0];
    }

    @Rule public final TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Job 22: the device registers with the entitlement service; a collection restricted to signed-in readers
     * is hidden while signed out, shown once the reader signs in and hidden again after signing out (each
     * reloads the top-level content); signed in, opening the protected article refreshes its product ids and
     * entitlements and unlocks it (its manifest is served only with the signed ticket).
     */
    @Test public void deviceRegistrationRefreshAndRestrictedCollections() throws Exception {
        Path content = AppTestSupport.copyOfSampleContent(_folder);
        // The top-level view's public metadata becomes subscribers, which turns a collection into
        // one only signed-in readers see.
        AppTestSupport.replaceInFile(content.resolve("delivery/publication/localpub/view/top.json"),
                "\"metadata\":\"public\"", "\"metadata\":\"subscribers\"");
        SERVER.serve(content);
        try {
            CollectionActivity main = AppTestSupport.startApp();
            SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
            // Registration happened during startup, so both the device id and the ticket are
            // already stored.
            assertNotNull(prefs.getString("deviceId", null));
            assertNotNull(prefs.getString("deviceTicket", null));
            // the top-level collection holds a restricted collection, hidden from a reader not signed in
            assertTrue(MainApplication.getHasRestrictedCollection());
            // While signed out, the drawer has no Extras row.
            assertDrawerRows(main, "Home", "Sign in", "Settings");

            AuthenticationModel auth = get(AuthenticationModel.class);
            signInThroughDrawer(main, "reader@localhost", "reader-pass");
            assertTrue("signed in", waitUntil(() -> auth.isSignedIn() && auth.getCurrentStateChangingOperation() == null, 20000));
            // with restricted collections, signing in reloads the top-level content
            Intent relaunch = relaunch();
            // The flag is already clear once signed in, before the reloaded activity starts.
            assertFalse(MainApplication.getHasRestrictedCollection());
            // Starts the reload the app asked for, since Robolectric only records the intent.
            main = AppTestSupport.startApp(relaunch);
            assertDrawerRows(main, "Home", "Extras", "Sign out", "Settings");

            View root = main.getWindow().getDecorView();
            CardView card = homeCard(main, "premium");
            Article premium = (Article) card.getCard().getContentElement();
            assertFalse(premium.isEntitled());
            card.performClick();
            // Once signed in, opening the article must both entitle and install it.
            assertTrue("entitled and installed", waitUntil(() -> premium.isEntitled() && premium.isInstalled(true), 20000));
            assertTrue(AppTestSupport.onScreen(root, PaywallView.class).isEmpty());

            drawerRow(main, R.string.drawer_sign_out).performClick();
            assertTrue("signed out", waitUntil(() -> !auth.isSignedIn(), 20000));
            // Signing out asks for another reload, and its drawer hides Extras again.
            assertDrawerRows(AppTestSupport.startApp(relaunch()), "Home", "Sign in", "Settings");
        } finally {
            SERVER.serve(Paths.get("stubs/content"));
        }
    }
}
