/*
 * Reading tests that start the app, tap cards and swipe pages, then check the pager, web views and
 * models through the app's own views. The static helpers are shared with ReadingRulesTest. until
 * advances the main looper while polling, the find helpers walk the decor view, and touch and key
 * events go through the activity's dispatch so the app's gesture handling sees them. Pager pages
 * are located by their left edge, one window width per index. Web views load nothing under
 * Robolectric, so page-finished callbacks are delivered by hand. Most tests rely on the sample
 * content served by the class-wide server.
 */
package wsk.key.p12.reading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wsk.key.p12.AppTestSupport.findAll;
import static wsk.key.p12.AppTestSupport.findByText;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.CollectionFragment;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.view.ArticleView;
import wsk.key.p12.collectionview.view.CollectionDrawerLayout;
import wsk.key.p12.collectionview.view.SplashScreenView;
import wsk.key.p12.content.IContent;
import wsk.key.p12.content.delegates.IContentLifecycle.LifecycleState;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Tile;

/** Reading jobs 4, 5, 7, 10, 11 and 12, from the launcher (or a relaunch intent) through the app's own code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class OpenAndPageTest {

	@ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

	/**
	 * Relative to the working directory; the served articles are also read directly to compare
	 * downloaded files byte for byte.
	 */
	static final String ARTICLES = "stubs/content/delivery/publication/localpub/article/";

	/** Like AppTestSupport.waitUntil, but the UI clock moves on too (settling pages, splash fades, posted delays). */
	static boolean until(BooleanSupplier condition) {
		// Twenty seconds of wall-clock time. Each round moves the UI clock 50 ms and sleeps 20 ms,
		// so work on other threads such as downloads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Times out or stops on interrupt by returning false rather than throwing, so callers
			// wrap it in assertTrue with a message.
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return true;
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static CardView card(Activity a, String name) {
		for (CardView c : AppTestSupport.onScreen(root(a), CardView.class)) {
			// Matches on the content element's name, not the visible title; returns the first
			// match, or null while no such card is on screen.
			if (name.equals(c.getCard().getContentElement().getName())) return c;
		}
		return null;
	}

	static CollectionContext context(CollectionActivity a) {
		CollectionFragment fragment = ReflectionHelpers.getField(a, "_fragment");
		// The context is read only once the fragment's controller field is set; until then null is
		// returned, which focus and the until loops treat as not ready.
		return ReflectionHelpers.getField(fragment, "_collectionController") == null ? null : fragment.getCollectionContext();
	}

	/** The name of the element the pager focuses, or null before the collection is up. */
	static String focus(CollectionActivity a) {
		CollectionContext c = context(a);
		// Null both before the collection is up and while nothing is in focus, so conditions on
		// focus keep polling instead of throwing.
		return c == null || c.getCollectionElementInFocus() == null ? null : c.getCollectionElementInFocus().getContentElement().getName();
	}

	static void tap(CollectionActivity a, String cardName) {
		// The card found inside the lambda is not kept, so it is looked up again once the wait
		// succeeds.
		assertTrue("card " + cardName, until(() -> card(a, cardName) != null));
		card(a, cardName).performClick();
	}

	/** The web view of the pager page at index (pages sit side by side, one window width each). */
	static WebView webAt(Activity a, int index) {
		for (WebView w : findAll(root(a), WebView.class)) {
			// The grandparent is the page container placed by the pager. With a page width of 360,
			// index 2 matches a left edge of 720.
			View page = (View) w.getParent().getParent();
			// Detached web views are skipped, so a page that has been unloaded cannot match its
			// old position.
			if (w.isAttachedToWindow() && page.getLeft() == index * page.getWidth()) return w;
		}
		return null;
	}

	static String url(WebView w) {
		// Null-safe, so conditions can pass webAt's result straight in; the shadow records the
		// last URL given to loadUrl.
		return w == null ? null : shadowOf(w).getLastLoadedUrl();
	}

	/** Robolectric has no web engine: hand the page-finished callbacks to the app's client as the engine would. */
	static void engineFinishes(WebView w) {
		// Started and then finished, in the order an engine reports them, so the app's client sees
		// a complete load.
		shadowOf(w).getWebViewClient().onPageStarted(w, url(w), null);
		shadowOf(w).getWebViewClient().onPageFinished(w, url(w));
	}

	static LifecycleState state(WebView w) {
		return ((IContent) w).getLifecycleDelegate().getLifecycleState();
	}

	static SplashScreenView splashOf(View content) {
		View v = content;
		while (!(v instanceof ArticleView)) v = (View) v.getParent();
		return findAll(v, SplashScreenView.class).get(0);
	}

	/** A horizontal drag across the window, through the activity's touch dispatch and the central gesture detector. */
	static void swipeLeft(Activity a) {
		long t = SystemClock.uptimeMillis();
		// Down at x 300, then ten moves of 26 px leftward 10 ms apart, ending at x 40 (300 - 26 *
		// 10), then up at 110 ms: a 260 px drag.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
		for (int i = 1; i <= 10; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - 26 * i, 400, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 40, 400, 0));
	}

	static void back(Activity a) {
		// A full key press, down then up, as the activity receives it from the device.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The tile views of the article page on screen. */
	static List<ImageView> tileViews(Activity a) {
		List<ImageView> tiles = new ArrayList<>();
		for (ArticleView page : AppTestSupport.onScreen(root(a), ArticleView.class)) {
			for (ImageView tile : findAll(page, ImageView.class)) {
				// The exact-class check leaves out ImageView subclasses, and zero height leaves
				// out tiles not yet laid out, so only laid-out tiles count.
				if (tile.getClass() == ImageView.class && tile.getHeight() > 0) tiles.add(tile);
			}
		}
		return tiles;
	}

	/** Each tile of the article is installed, and its image file is the one the stand-in serves. */
	static void assertTilesInstalled(Article article, String under) throws Exception {
		List<Tile> tiles = article.getTiles();
		// The sample fixed article has two tiles. Each must be installed, lie under the given
		// directory, and equal the served tile<index>.png byte for byte.
		assertEquals(2, tiles.size());
		for (Tile tile : tiles) {
			assertTrue(tile.isInstalled());
			// The tile's content URI path is where its installed image file lives.
			File file = new File(tile.getTileData().content.uri.getPath());
			assertTrue(file.getPath(), file.getPath().startsWith(under));
			assertArrayEquals(Files.readAllBytes(Paths.get(ARTICLES + "fixed/tile" + tile.getIndex() + ".png")), Files.readAllBytes(file.toPath()));
		}
	}

	/** Job 4: an article card opens the article in the pager (its files downloaded, its HTML in the web view); a collection card opens that collection. */
	@Test public void openACard() throws Exception {
		CollectionActivity main = AppTestSupport.startApp();
		tap(main, "welcome");
		// Welcome is home's first element, so its page sits at pager index 0.
		assertTrue("article page loads", until(() -> url(webAt(main, 0)) != null));
		WebView web = webAt(main, 0);
		File index = new File(Uri.parse(url(web)).getPath());
		// The article loads from a downloaded local file, whose HTML must equal the served
		// index.html.
		assertEquals("file", Uri.parse(url(web)).getScheme());
		assertEquals(new String(Files.readAllBytes(Paths.get(ARTICLES + "welcome/index.html")), "UTF-8"), new String(Files.readAllBytes(index.toPath()), "UTF-8"));
		// The splash covers the page until the web client reports the page finished, which
		// engineFinishes supplies.
		assertTrue("article splash still up before the page is drawn", splashOf(web).isShown());
		engineFinishes(web);
		assertTrue("splash hides once the page is ready", until(() -> !splashOf(web).isShown()));
		assertTrue(web.isShown());
		assertEquals("welcome", focus(main));
		assertEquals("Welcome", main.getSupportActionBar().getTitle().toString());

		// Back returns to the browse page. Opening the extras collection there pushes exactly one
		// fragment back stack entry.
		back(main);
		tap(main, "extras");
		assertTrue("the collection's cards", until(() -> card(main, "audio") != null));
		assertEquals("Extras", main.getSupportActionBar().getTitle().toString());
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** Job 5: swiping pages between articles; the page next to the focus loads, pages left far behind unload. */
	@Test public void pageBetweenArticles() {
		CollectionActivity main = AppTestSupport.startApp();
		tap(main, "welcome"); // home: welcome, premium (paywall), metered, extras, fixed
		assertTrue(until(() -> url(webAt(main, 0)) != null));
		WebView welcome = webAt(main, 0);
		// Index 2 exists before any swipe: a page two away is created but stays FAR, with no URL
		// loaded.
		assertTrue("two pages away: downloaded", until(() -> webAt(main, 2) != null));
		WebView metered = webAt(main, 2);
		assertEquals(LifecycleState.IN_VIEW, state(welcome));
		assertEquals(LifecycleState.FAR, state(metered));
		assertNull("FAR: made, not loaded", url(metered));

		// After one swipe the focus is index 1. Metered at index 2 and welcome at index 0 become
		// NEAR neighbours, and both load their index.html.
		swipeLeft(main);
		assertTrue("focus moves on", until(() -> "premium".equals(focus(main))));
		assertEquals("Premium story", main.getSupportActionBar().getTitle().toString());
		assertEquals(LifecycleState.NEAR, state(metered));
		assertTrue("NEAR loads", url(metered).endsWith("/index.html"));
		assertEquals(LifecycleState.NEAR, state(welcome));
		assertTrue(url(welcome).endsWith("/index.html"));

		swipeLeft(main);
		assertTrue(until(() -> "metered".equals(focus(main))));
		assertEquals(LifecycleState.IN_VIEW, state(metered));
		swipeLeft(main);
		assertTrue(until(() -> "extras".equals(focus(main))));
		// After three swipes the focus is extras at index 3. Welcome, three pages behind, is
		// unloaded to about:blank and detached, while metered at index 2 stays loaded.
		assertEquals("three pages behind: unloaded", LifecycleState.EXIT_FAR, state(welcome));
		assertEquals("about:blank", url(welcome));
		assertFalse(welcome.isAttachedToWindow());
		assertTrue("the left neighbour stays loaded", url(metered).endsWith("/index.html"));
	}

	/** Job 7: back from an article (after paging) returns to the collection page; so does up. */
	@Test public void backAndUp() {
		CollectionActivity main = AppTestSupport.startApp();
		tap(main, "welcome");
		assertTrue(until(() -> "welcome".equals(focus(main))));
		swipeLeft(main);
		assertTrue(until(() -> "premium".equals(focus(main))));
		back(main);
		// Back from an article paged away from the tapped one still returns to the collection
		// page, with no back stack entry left.
		assertTrue("back to the home page", until(() -> "home".equals(focus(main)) && card(main, "welcome") != null));
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("Home", main.getSupportActionBar().getTitle().toString());

		tap(main, "metered");
		assertTrue(until(() -> "metered".equals(focus(main))));
		// the action bar's up arrow; the bar hides after a while while reading, and a tap on the page brings it back
		View page = root(main);
		// Tap only when the HUD has hidden, since a tap toggles it and would otherwise hide the up
		// button.
		if (!main.getHudViewController().isVisible()) ScreenPartsTest.tapAt(main, page.getWidth() / 2f, page.getHeight() / 2f);
		assertEquals("Navigate up", AppTestSupport.navigationButton(main).getContentDescription());
		AppTestSupport.navigationButton(main).performClick();
		assertTrue("up to the home page", until(() -> "home".equals(focus(main)) && card(main, "metered") != null));
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		// Up returns home within the same activity instead of finishing it.
		assertFalse(main.isFinishing());
	}

	/** Job 10: picking another collection in the drawer while reading relaunches the activity at that location (load_at). */
	@Test public void relaunchAtALocation() {
		CollectionActivity main = AppTestSupport.startApp();
		tap(main, "welcome");
		assertTrue(until(() -> "welcome".equals(focus(main))));
		// Opened without animation, so its rows can be looked for at once.
		findAll(root(main), CollectionDrawerLayout.class).get(0).openDrawer(Gravity.LEFT, false);
		assertTrue("drawer row", until(() -> findByText(root(main), "Extras") != null));
		findByText(root(main), "Extras").performClick();
		Intent[] relaunch = new Intent[1];
		// The started intent is captured through a one-slot array, because a lambda can only
		// capture effectively final locals.
		assertTrue("relaunch", until(() -> (relaunch[0] = shadowOf(main).getNextStartedActivity()) != null));
		LoadAt at = (LoadAt) relaunch[0].getSerializableExtra("load_at");
		assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, at.getType());
		// The relaunch carries CLEAR_TOP and a load_at extra; a second activity is then built from
		// that same intent to show where it opens.
		assertTrue((relaunch[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		CollectionActivity again = Robolectric.buildActivity(CollectionActivity.class, relaunch[0]).setup().get();
		assertTrue("opens at the picked collection", until(() -> "extras".equals(focus(again)) && card(again, "audio") != null));
		assertEquals("Extras", again.getSupportActionBar().getTitle().toString());
	}

	/** Job 11: a sideload_dir of local articles opens them in the pager, with no server involved for the content. */
	@Test public void sideloadedArticles() throws Exception {
		// The served fixed article is copied into a sideload folder under the files directory;
		// sideload_dir in the intent points the app at it.
		File side = new File(MainApplication.getAppContext().getFilesDir(), "sideload");
		File article = new File(side, "fixed");
		// mkdirs returns false if the folder already exists, so the test needs a fresh sandbox.
		assertTrue(article.mkdirs());
		for (File f : new File(ARTICLES + "fixed").listFiles()) Files.copy(f.toPath(), new File(article, f.getName()).toPath());
		Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class).putExtra("sideload_dir", side.getPath());
		CollectionActivity main = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
		assertTrue("the sideloaded article's tiles", until(() -> tileViews(main).size() == 2));
		assertTrue("in focus", until(() -> context(main) != null && context(main).getCollectionElementInFocus() != null));
		Article shown = (Article) context(main).getCollectionElementInFocus().getContentElement();
		assertTrue(shown.isSideloaded());
		// The sideloaded tiles must be installed from the article's own folder.
		assertTilesInstalled(shown, article.getPath());
	}

	/** The colour at the middle of a view as the screen draws it (real pixels need @GraphicsMode(NATIVE)). */
	static int middleColour(View view) {
		// Draws the view into an ARGB bitmap of its own size and samples the centre pixel; real
		// pixel values depend on native graphics.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** Job 12: a fixed-layout article downloads its tiles, lays them out at the article's aspect, one under the other, and shows their pictures. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void fixedLayoutArticleAndTiles() throws Exception {
		CollectionActivity main = AppTestSupport.startApp();
		tap(main, "fixed");
		assertTrue(until(() -> "fixed".equals(focus(main))));
		Article fixed = (Article) context(main).getCollectionElementInFocus().getContentElement();
		assertTrue("tiles downloaded", until(() -> fixed.getTiles() != null && !fixed.getTiles().isEmpty() && fixed.getTiles().stream().allMatch(Tile::isInstalled)));
		// Downloaded tiles are installed under the parent of the external files directory.
		assertTilesInstalled(fixed, MainApplication.getAppContext().getExternalFilesDir(null).getParent());
		assertTrue("both tiles laid out", until(() -> tileViews(main).size() == 2));
		ImageView first = tileViews(main).get(0), second = tileViews(main).get(1);
		assertTrue("splash gone", until(() -> !splashOf(first).isShown()));
		// Stacked: the second tile starts exactly where the first ends.
		assertEquals("one under the other", first.getBottom(), second.getTop());
		// Width to height is 768 to 1024. A width of 360 gives a height of 480, since 360 * 1024 =
		// 480 * 768 = 368640. The delta of 1024 allows about one pixel of height rounding.
		assertEquals("at the article's aspect", first.getWidth() * 1024.0, first.getHeight() * 768.0, 1024);
		assertEquals("Fixed layout", main.getSupportActionBar().getTitle().toString());
		// the sample's tiles: a blue square, then a red circle
		assertTrue("pictures shown", until(() -> first.getDrawable() != null && second.getDrawable() != null));
		int blue = middleColour(first), red = middleColour(second);
		// The first tile's centre must be mostly blue and the second's mostly red; the 150 and 100
		// thresholds leave room for blending instead of demanding pure colours.
		assertTrue(Integer.toHexString(blue), Color.blue(blue) > 150 && Color.red(blue) < 100);
		assertTrue(Integer.toHexString(red), Color.red(red) > 150 && Color.blue(red) < 100);
	}
}
