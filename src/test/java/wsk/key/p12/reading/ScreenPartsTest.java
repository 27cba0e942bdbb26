/*
 * Screen-part tests that run their own HTTP server per test instead of a class rule. startServer
 * reads the configuration endpoint from the app's settings and binds the content server on that
 * port, and tearDown stops it. launchApp builds the activity and waits for cards. The touch
 * helpers feed events through the activity, idling the main looper between them so gesture
 * detectors, timeouts and animations advance. publishHome rewrites the collection JSON in a copied
 * content folder to publish a new version, which the pull-to-refresh test relies on.
 */
package wsk.key.p12.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wsk.key.p12.AppTestSupport.findAll;
import static wsk.key.p12.AppTestSupport.findByText;
import static wsk.key.p12.AppTestSupport.frames;
import static wsk.key.p12.AppTestSupport.idle;
import static wsk.key.p12.AppTestSupport.onScreen;
import static wsk.key.p12.AppTestSupport.texts;
import static wsk.key.p12.AppTestSupport.waitUntil;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.InAppBrowserActivity;
import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.browseview.view.UpdatePill;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.CollectionFragment;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.view.DpsSwipeRefreshView;
import wsk.key.p12.collectionview.view.SplashScreenView;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.library.settings.SettingsActivity;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.webview.DpsAbstractWebView;
import wsk.key.p12.webview.DpsWebViewJavascriptInterface;
import wsk.key.p12.webview.NavigationHandler;

/** Jobs 6, 8, 9, 13, 14: the drawer, links and the bridge, pull to refresh, banners, HUD and splash. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenPartsTest {

	/**
	 * Holds the copied content folder that publishHome edits; it is removed after each test.
	 */
	@Rule public final TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Null until startServer runs; the null check in tearDown covers tests that never start it.
	 */
	private HttpServer _server;

	@After public void tearDown() {
		// A zero delay stops the server at once, so the port is free for the next test's server.
		if (_server != null) _server.stop(0);
	}

	/** The stand-in on the port of the app's own settings, serving the given content folder. */
	private void startServer(Path content) throws IOException {
		// The server must listen on the port the app fetches from, so the port is taken from the
		// Endpoints/ConfigurationService URL.
		String config = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class)
				.getString("Endpoints/ConfigurationService");
		_server = stubs.server.ContentServer.start(URI.create(config).getPort(), content);
	}

	private CollectionActivity startApp() throws IOException {
		return launchApp(Paths.get("stubs/content")).get();
	}

	/** Starts the stand-in on the content folder, launches the app and waits for the browse page's cards. */
	private ActivityController<CollectionActivity> launchApp(Path content) throws IOException {
		startServer(content);
		ActivityController<CollectionActivity> app = Robolectric.buildActivity(CollectionActivity.class).setup();
		AppTestSupport.awaitCards(app.get());
		return app;
	}

	/** The first card's title text on screen. */
	static String firstCardTitle(CollectionActivity activity) {
		List<CardView> cards = onScreen(activity.getWindow().getDecorView(), CardView.class);
		if (cards.isEmpty()) return null;
		// The first non-empty TextView of the first card counts as its title; empty labels are
		// skipped.
		for (TextView text : findAll(cards.get(0), TextView.class)) if (text.getText().length() > 0) return text.getText().toString();
		return null;
	}

	/** A finger pulling down the browse page, through the activity. */
	static void pullDown(CollectionActivity activity) {
		View page = onScreen(activity.getWindow().getDecorView(), DpsSwipeRefreshView.class).get(0);
		int[] at = new int[2];
		page.getLocationOnScreen(at);
		// The pull starts 20 px below the top of the refresh view, at its horizontal centre.
		float x = at[0] + page.getWidth() / 2f, y = at[1] + 20;
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Thirty moves of 20 px, 16 ms apart, pull 600 px in all, and the up event lands at y +
		// 600; the looper idles between moves so the view tracks the drag.
		for (int i = 1; i <= 30; i++) {
			idleFor(16);
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, x, y + 20 * i, 0));
		}
		idleFor(16);
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * 31, MotionEvent.ACTION_UP, x, y + 600, 0));
		frames(activity, 60);
	}

	/**
	 * Publishes a new version of the "home" collection on the stand-in, as the delivery service
	 * does: a new self href (entities are keyed by it), served at the unversioned latestVersion
	 * href, with its first card titled anew.
	 */
	static void publishHome(Path content, int version, String firstName) throws IOException {
		Path view = content.resolve("delivery/publication/localpub/view");
		// Always starts from the pristine sample home.json, not the copy. The version is replaced,
		// the self href gains the version suffix, and the elements link points at
		// home<version>/elements.
		String home = new String(Files.readAllBytes(Paths.get("stubs/content/delivery/publication/localpub/view/home.json")), StandardCharsets.UTF_8)
				.replaceFirst("\"version\":\"1\"", "\"version\":\"" + version + "\"")
				.replace("\"self\":{\"href\":\"/publication/localpub/view/home\"", "\"self\":{\"href\":\"/publication/localpub/view/home" + version + "\"")
				.replace("/view/home/elements\"", "/view/home" + version + "/elements\"");
		// Written both at home.json, the unversioned href fetched as latest, and at
		// home<version>.json, the new self href.
		Files.write(view.resolve("home.json"), home.getBytes(StandardCharsets.UTF_8));
		Files.write(view.resolve("home" + version + ".json"), home.getBytes(StandardCharsets.UTF_8));
		// the elements from the named one on
		String elements = new String(Files.readAllBytes(view.resolve("home/elements.json")), StandardCharsets.UTF_8);
		// list is the index just after the array's opening bracket. first searches for the object
		// start from 40 characters before the named entityName, so the entityType key must fall
		// within that span. With firstName promo, every element before promo is dropped.
		int list = elements.indexOf('[') + 1, first = elements.indexOf("{\"entityType\"", elements.indexOf("\"entityName\":\"" + firstName + "\"") - 40);
		elements = elements.substring(0, list) + elements.substring(first);
		// Counts entityType occurrences; split with limit -1 keeps trailing pieces, so the piece
		// count minus one is the number of elements left.
		elements = elements.replaceFirst("\"totalNumberOfItems\":\\d+", "\"totalNumberOfItems\":" + (elements.split("\"entityType\"", -1).length - 1));
		Files.createDirectories(view.resolve("home" + version));
		Files.write(view.resolve("home" + version + "/elements.json"), elements.getBytes(StandardCharsets.UTF_8));
	}

	static void idleFor(long millis) {
		// Advances the main looper's clock, running posted work that falls due within the
		// interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A finger tap at the middle of the view, through the activity as the screen delivers it. */
	static void tap(CollectionActivity activity, View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// The location on screen plus half the size gives the view's centre, in the coordinates
		// the activity's dispatch takes.
		tapAt(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	static void tapAt(CollectionActivity activity, float x, float y) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Held for only 50 ms, so the press is a tap and not a long press.
		idleFor(50);
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(400); // past the double-tap timeout: the single tap is confirmed
	}

	static CollectionContext context(CollectionActivity activity) {
		// Precondition: the collection fragment is attached under fragment_tag.
		return ((CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_tag")).getCollectionContext();
	}

	static String focusName(CollectionActivity activity) {
		CollectionContext context = context(activity);
		List<CollectionElement> elements = context.getScrollPositionManager().getScrollPosition().getViewableElements();
		// The focus index is applied to the scroll position's viewable elements, read through the
		// scroll position manager.
		return elements.get(context.getScrollPositionManager().getScrollPosition().getFocusIndex()).getContentElement().getName();
	}

	static CardView card(CollectionActivity activity, String name) {
		for (CardView card : findAll(activity.getWindow().getDecorView(), CardView.class)) {
			ContentElement<?> content = card.getCard().getContentElement();
			// Cards without a content element are skipped instead of failing the name check.
			if (content != null && name.equals(content.getName())) return card;
		}
		return null;
	}

	static String title(CollectionActivity activity) {
		// valueOf turns a missing title into the string null, so equals comparisons never throw.
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	static void slideDrawer(CollectionActivity activity) {
		// Lets frames run so the drawer's slide can finish before its state is read.
		frames(activity, 60);
	}

	/** The drawer's rows as the reader sees them. */
	static RecyclerView drawerList(CollectionActivity activity) {
		return (RecyclerView) activity.findViewById(R.id.drawer_list);
	}

	static TextView drawerRow(CollectionActivity activity, String text) {
		for (TextView row : findAll(drawerList(activity), TextView.class)) {
			// contentEquals compares against the row's CharSequence, which need not be a plain
			// String.
			if (text.contentEquals(row.getText())) return row;
		}
		return null;
	}

	/** Whether the drawer row shows the highlight of the element in focus. */
	static boolean highlighted(CollectionActivity activity, String text) {
		TextView row = drawerRow(activity, text);
		// A row counts as highlighted only if its background is a ColorDrawable of exactly the
		// selected colour; a row that is not in the list never counts.
		return row != null && row.getBackground() instanceof android.graphics.drawable.ColorDrawable
				&& ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor() == activity.getResources().getColor(R.color.collection_drawer_selected_color);
	}

	/** Job 6: the drawer lists the top-level content, picking an element moves there, Settings and sign-in rows act. */
	@Test public void drawer() throws Exception {
		CollectionActivity activity = startApp();
		assertEquals("Home", title(activity));
		// the action bar's drawer button opens the drawer
		assertEquals("Open menu", AppTestSupport.navigationButton(activity).getContentDescription());
		AppTestSupport.navigationButton(activity).performClick();
		slideDrawer(activity);
		View drawer = activity.findViewById(R.id.collection_drawer_view);
		// Shown and with a visible rect: the drawer is on screen, not merely laid out.
		assertTrue("drawer open", drawer.isShown() && drawer.getGlobalVisibleRect(new android.graphics.Rect()));
		assertTrue("rows " + texts(drawerList(activity)), waitUntil(() -> drawerRow(activity, "Extras") != null, 20000));
		// Exact order: the top-level content rows, then Sign in and Settings.
		assertEquals(java.util.Arrays.asList("Home", "Extras", "Sign in", "Settings"), texts(drawerList(activity)));
		assertTrue("home highlighted", waitUntil(() -> highlighted(activity, "Home"), 20000));

		// picking "Extras" pages the top-level content to it and closes the drawer
		drawerRow(activity, "Extras").performClick();
		// Gives the click time to be handled before the drawer's close slide runs.
		idleFor(300);
		slideDrawer(activity);
		assertTrue("focus on extras", waitUntil(() -> "extras".equals(focusName(activity)), 20000));
		assertTrue(waitUntil(() -> "Extras".equals(title(activity)), 20000));
		assertTrue("highlight follows", waitUntil(() -> highlighted(activity, "Extras") && !highlighted(activity, "Home"), 20000));
		assertFalse("drawer closed", ((android.support.v4.widget.DrawerLayout) drawer.getParent()).isDrawerOpen(drawer));

		// Settings opens the settings screen; Sign in opens the sign-in dialog
		drawerRow(activity, "Settings").performClick();
		idle();
		// The shadow records started activities, so the settings intent can be checked without
		// launching the screen.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		drawerRow(activity, "Sign in").performClick();
		idle();
		// The sign-in dialog is a platform fragment, so the platform fragment manager is queried
		// and not the support one.
		assertTrue("sign-in dialog", activity.getFragmentManager().findFragmentByTag("AuthenticationDialog") instanceof wsk.key.p12.auth.AuthenticationFragment);
	}

	/** The article page on show (the one in focus). */
	static DpsAbstractWebView welcomePage(View root) {
		for (DpsAbstractWebView page : findAll(root, DpsAbstractWebView.class)) {
			// Returns the first page that isShown; the test relies on the focused page being the
			// only one shown.
			if (page.isShown()) return page;
		}
		return null;
	}

	/** Job 8: links from an article (navto, goto, web, other apps) and the page's calls into the bridge. */
	@Test public void articleLinksAndBridge() throws Exception {
		CollectionActivity activity = startApp();
		View root = activity.getWindow().getDecorView();
		tap(activity, card(activity, "welcome"));
		assertTrue("article loaded", waitUntil(() -> welcomePage(root) != null, 30000));
		assertEquals("welcome", focusName(activity));
		// Kept so the browser intent can be checked for the article the link came from.
		String welcomeId = context(activity).getCollectionElementInFocus().getContentElement().getId();
		DpsAbstractWebView page = welcomePage(root);
		// the page has loaded: the bridge's scripts go in, and the window.open script hands addresses to the bridge
		String url = shadowOf(page).getLastLoadedUrl();
		// No page load runs under Robolectric, so onPageFinished is called by hand to make the
		// client inject its scripts.
		page.getWebViewClient().onPageFinished(page, url);
		idle();
		String script = shadowOf(page).getLastEvaluatedJavascript();
		assertTrue(script, script != null && script.contains("window.open") && script.contains("openInNewWindow"));
		// Both bridge objects are fetched by the names the page's scripts use to reach them.
		DpsWebViewJavascriptInterface bridge = (DpsWebViewJavascriptInterface) shadowOf(page).getJavascriptInterface("_adobedps_native_overlay");
		NavigationHandler navigation = (NavigationHandler) shadowOf(page).getJavascriptInterface("adobeDPSHTMLNative");

		// the page's own link, then a relative one back
		bridge.openInNewWindow("navto://article/metered");
		assertTrue(waitUntil(() -> "metered".equals(focusName(activity)), 20000));
		assertTrue(waitUntil(() -> "Metered story".equals(title(activity)), 20000));
		bridge.openInNewWindow("navto://relative/previous");
		assertTrue(waitUntil(() -> "premium".equals(focusName(activity)), 20000));

		// a web link opens in the in-app browser, with the article for its shared resources
		shadowOf(activity).clearNextStartedActivities();
		bridge.openInNewWindow("http://localhost/elsewhere.html");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://localhost/elsewhere.html", browser.getStringExtra("url"));
		assertEquals(welcomeId, browser.getStringExtra("articleId"));

		// the page toggles the HUD and turns viewer navigation off; the change is echoed to the page
		boolean hud = activity.getHudViewController().isVisible();
		assertTrue(navigation.toggleNavigationUI());
		idle();
		assertEquals(!hud, activity.getHudViewController().isVisible());
		assertTrue(navigation.setViewerNavigationEnabled(false));
		idle();
		assertFalse(navigation.isViewerNavigationEnabled());
		// Turning navigation off is echoed to the page as a script call carrying the new value.
		assertEquals("adobeDPS.Gesture.navigationChangedSignal.dispatch(false);", shadowOf(page).getLastEvaluatedJavascript());

		// goto://ApplicationViewState/library goes home: the launcher restarts on the top-level content
		bridge.openInNewWindow("goto://ApplicationViewState/library");
		idle();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(CollectionActivity.class.getName(), home.getComponent().getClassName());
		// Going home relaunches the launcher at the top-level content, the same load_at type the
		// drawer relaunch uses.
		assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, ((LoadAt) home.getSerializableExtra("load_at")).getType());
	}

	/** Job 9: unchanged content shows no pill; pulling the browse page checks for an update and applies it; an update found on return shows the pill, which applies it and goes. */
	@Test public void pullToRefreshAndUpdatePill() throws Exception {
		// A copy, so publishHome can edit the JSON without touching the shared sample content.
		Path content = AppTestSupport.copyOfSampleContent(_folder);
		ActivityController<CollectionActivity> app = launchApp(content);
		CollectionActivity activity = app.get();
		View root = activity.getWindow().getDecorView();
		assertEquals("Welcome", firstCardTitle(activity));
		// nothing changed on the server: coming back to the app shows no pill
		app.pause().resume();
		// The wait is expected to time out after 3 s with no pill shown.
		assertFalse("no pill on unchanged content", waitUntil(() -> !onScreen(root, UpdatePill.class).isEmpty(), 3000));

		// Version 2's list starts at promo, so the first card's title changes once it is applied.
		publishHome(content, 2, "promo");
		pullDown(activity);
		DpsSwipeRefreshView swipe = findAll(root, DpsSwipeRefreshView.class).get(0);
		assertTrue("the pull starts the refresh", swipe.isRefreshing());
		// the spinner's settle animation, whose end hands the refresh to the listener, does not end
		// under Robolectric: the end is delivered as the frame would
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		assertTrue("updated by the pull: " + firstCardTitle(activity), waitUntil(() -> "Visit the sample site".equals(firstCardTitle(activity)), 20000));

		// a newer version found when the reader comes back shows the pill; its tap applies it. A check
		// still running from the pull may have read the version before, and the return shares it: the
		// next return finds the new one.
		publishHome(content, 3, "premium");
		// At most five pause and resume rounds, each waiting up to 4 s, stopping once the pill
		// appears.
		for (int i = 0; i < 5 && onScreen(root, UpdatePill.class).isEmpty(); i++) {
			app.pause().resume();
			waitUntil(() -> !onScreen(root, UpdatePill.class).isEmpty(), 4000);
		}
		assertFalse("update pill", onScreen(root, UpdatePill.class).isEmpty());
		// The pill alone applies nothing: the first card still shows version 2's title.
		assertEquals("Visit the sample site", firstCardTitle(activity));
		onScreen(root, UpdatePill.class).get(0).performClick();
		assertTrue("updated by the pill", waitUntil(() -> "Premium story".equals(firstCardTitle(activity)), 20000));
		assertTrue("the pill goes once applied", waitUntil(() -> onScreen(root, UpdatePill.class).isEmpty(), 20000));
	}

	/** Job 13: the promo banner's tap opens its web link in the in-app browser. */
	@Test public void bannerTapOpensItsWebLink() throws Exception {
		CollectionActivity activity = startApp();
		CardView banner = card(activity, "promo");
		assertNotNull(banner);
		tap(activity, banner);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
		String url = browser.getStringExtra("url");
		// The port varies, so \d+ matches it and only the path is checked exactly.
		assertTrue(url, url.matches("http://localhost:\\d+/delivery/publication/localpub/banner/promo/page\\.html"));
	}

	/** Job 14: the HUD shows on start, hides after a while, a tap shows it, the next tap hides it, an open drawer holds it. */
	@Test public void hudShowsAndHidesOnTaps() throws Exception {
		CollectionActivity activity = startApp();
		View root = activity.getWindow().getDecorView();
		assertTrue(activity.getSupportActionBar().isShowing());
		// Four seconds of UI time with no input; the action bar must have hidden by then.
		idleFor(4000);
		assertFalse("hidden after a while", activity.getSupportActionBar().isShowing());
		// a tap on the page below the cards
		tapAt(activity, root.getWidth() / 2f, root.getHeight() - 10);
		assertTrue("a tap shows it", activity.getSupportActionBar().isShowing());
		tapAt(activity, root.getWidth() / 2f, root.getHeight() - 10);
		assertFalse("the next tap hides it", activity.getSupportActionBar().isShowing());
		// Selecting the home item directly opens the drawer, as the drawer button does.
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		slideDrawer(activity);
		assertTrue("drawer holds it", activity.getSupportActionBar().isShowing());
		// Another four seconds with the drawer open; unlike before, the bar stays.
		idleFor(4000);
		assertTrue("drawer holds it", activity.getSupportActionBar().isShowing());
	}

	/** Job 14: the splash shows progress while the server is slow, the failure text and retry icon when it is away, and loads on retry. */
	@Test public void splashProgressFailureAndRetry() throws Exception {
		String config = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class)
				.getString("Endpoints/ConfigurationService");
		// a server that takes the connection and never answers
		java.net.ServerSocket silent = new java.net.ServerSocket(URI.create(config).getPort(), 50, java.net.InetAddress.getByName("localhost"));
		List<java.net.Socket> held = new java.util.ArrayList<>();
		// Accepts until the socket is closed, when accept throws and the thread ends; held keeps
		// every accepted socket open.
		Thread accept = new Thread(() -> {
			try { while (true) held.add(silent.accept()); } catch (IOException closed) { }
		});
		accept.start();
		ActivityController<CollectionActivity> app = Robolectric.buildActivity(CollectionActivity.class).setup();
		View root = app.get().getWindow().getDecorView();
		SplashScreenView splash = findAll(root, SplashScreenView.class).get(0);
		View wheel = splash.findViewById(R.id.progress), retry = splash.findViewById(R.id.splash_screen_retry_button);
		// A non-empty held list shows that the app really connected.
		assertTrue("progress", waitUntil(() -> splash.isShown() && wheel.getVisibility() == View.VISIBLE && !held.isEmpty(), 20000));
		assertTrue(retry.getVisibility() != View.VISIBLE);
		// the server goes away
		silent.close();
		for (java.net.Socket socket : held) socket.close();
		assertTrue("failure text " + texts(root), waitUntil(() -> findByText(root, "The content could not be retrieved.") != null, 20000));
		assertEquals(View.VISIBLE, retry.getVisibility());
		// the server is back; coming back to the app tries again
		startServer(Paths.get("stubs/content"));
		app.pause().resume();
		AppTestSupport.awaitCards(app.get());
		assertFalse(splash.isShown());
	}
}
