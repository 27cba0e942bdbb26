/*
 * Robolectric tests that start the app's CollectionActivity and drive it with the tap, swipe, wait
 * and focus helpers from OpenAndPageTest. One test pages to the last of home's pages and swipes
 * past it and back, checking that the horizontal pager clamps at its end. The other writes one
 * file beside an article's page and one in the app's files directory, then asks that page's
 * WebViewClient to intercept each. The class-level server rule is shared by both tests.
 */
package wsk.key.p12.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wsk.key.p12.reading.OpenAndPageTest.focus;
import static wsk.key.p12.reading.OpenAndPageTest.root;
import static wsk.key.p12.reading.OpenAndPageTest.swipeLeft;
import static wsk.key.p12.reading.OpenAndPageTest.tap;
import static wsk.key.p12.reading.OpenAndPageTest.until;
import static wsk.key.p12.reading.OpenAndPageTest.url;
import static wsk.key.p12.reading.OpenAndPageTest.webAt;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.content.ScrollView2D;

/** Rules the reading jobs rest on: the pager's ends, the files an article page is served. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ReadingRulesTest {

	/**
	 * JUnit sets up a class rule once around the whole class, so both tests run against the same
	 * server.
	 */
	@ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

	/**
	 * Builds a rightward drag at y=400: down at x=40, ten moves 26 pixels apart every 10 ms that
	 * end at x=300, then up at 110 ms. Every event shares down time t, so the activity sees them
	 * as one gesture.
	 */
	static void swipeRight(CollectionActivity a) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 400, 0));
		for (int i = 1; i <= 10; i++) a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 40 + 26 * i, 400, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 300, 400, 0));
	}

	/** A swipe past the last page (or before the first) settles back: the focus and the page stay. */
	@Test public void pagerStopsAtItsEnds() {
		CollectionActivity main = AppTestSupport.startApp();
		tap(main, "fixed"); // the last of home's five pages
		assertTrue(until(() -> "fixed".equals(focus(main))));
		ScrollView2D pager = AppTestSupport.findAll(root(main), ScrollView2D.class).get(0);
		int last = pager.getScrollX();
		// Each page is one pager width wide, so the fifth page (index 4) starts at 4 widths. For
		// example, a 1000-pixel pager gives 4000.
		assertEquals(4 * pager.getWidth(), last);
		swipeLeft(main);
		// Idling for a second lets any settle animation finish, so the unchanged scroll is checked
		// after motion has stopped.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(last, pager.getScrollX());
		assertEquals("fixed", focus(main));
		swipeRight(main);
		assertTrue(until(() -> "extras".equals(focus(main))));
		// One right swipe moves back exactly one page, to index 3.
		assertEquals(3 * pager.getWidth(), pager.getScrollX());
	}

	/** A file the page asks for under an encoded name ('+' for a space) is served from the article's folder, and from nowhere else. */
	@Test public void articlePageIsServedOnlyItsOwnFiles() throws Exception {
		CollectionActivity main = AppTestSupport.startApp();
		tap(main, "welcome");
		assertTrue(until(() -> url(webAt(main, 0)) != null));
		WebView web = webAt(main, 0);
		// The article's folder is the parent of the local file path the WebView has loaded.
		File folder = new File(Uri.parse(url(web)).getPath()).getParentFile();
		File outside = MainApplication.getAppContext().getFilesDir();
		Files.write(new File(folder, "page notes.txt").toPath(), "notes".getBytes("UTF-8"));
		Files.write(new File(outside, "private notes.txt").toPath(), "private".getBytes("UTF-8"));
		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		// The '+' stands for the space in "page notes.txt". A non-null response means the client
		// served the file.
		assertNotNull(client.shouldInterceptRequest(web, "file://" + folder + "/page+notes.txt"));
		// A file with the same encoding outside the article's folder gets a null response, so it
		// is not served.
		assertNull(client.shouldInterceptRequest(web, "file://" + outside + "/private+notes.txt"));
	}
}
