/*
 * Helpers that let Robolectric tests drive the whole app. A JUnit rule runs a local HTTP content
 * server on the port read from the app's settings. launch() builds activities and records them for
 * teardown. waitUntil() polls a condition while idling the paused main looper, so results of
 * background work get delivered. resetStatics() and afterTest() bracket each test's app and are
 * called from TestMainApplication. View lookups walk the decor view tree, and frames() draws the
 * window by hand so animations move on.
 */
package wsk.key.p12;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.controller.CollectionViewController;
import wsk.key.p12.collectionview.view.SplashScreenView;
import wsk.key.p12.persistence.ApplicationOpenHelper;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Shared setup for tests that run the app under Robolectric against the content stand-in.
 * <pre>
 * &#64;ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();
 * CollectionActivity a = AppTestSupport.startApp();       // launcher up, browse page cards on screen
 * View root = a.getWindow().getDecorView();
 * AppTestSupport.waitUntil(() -&gt; AppTestSupport.findByText(root, "Welcome") != null, 20000);
 * </pre>
 * Each test gets a fresh app and data directory (TestMainApplication clears the static state
 * before, and ends the launched activities and background work after).
 * -DappLog=true prints the app's log.
 */
public final class AppTestSupport {

	/**
	 * The default wait, in milliseconds, for the screen waits below.
	 */
	public static final long TIMEOUT = 30000;

	private AppTestSupport() {}

	/**
	 * Starts the content stand-in (stubs/content) for a test class, on the port the app's settings
	 * name (runtests.sh gives each copy of the tree its own), and stops it after.
	 */
	public static class Server extends ExternalResource {
		public HttpServer server;
		private int _port;

		@Override protected void before() throws IOException {
			// The path is relative, so tests must run with the module directory as their working
			// directory.
			String settings = new String(Files.readAllBytes(Paths.get("src/main/res/raw/application_settings.xml")), "UTF-8");
			// The first localhost URL sets the port. For example, a setting holding
			// //localhost:8123/ gives 8123.
			Matcher port = Pattern.compile("//localhost:(\\d+)/").matcher(settings);
			if (!port.find()) throw new IOException("no localhost endpoint in application_settings.xml");
			_port = Integer.parseInt(port.group(1));
			server = stubs.server.ContentServer.start(_port, Paths.get("stubs/content"));
		}

		@Override protected void after() {
			server.stop(0);
		}

		/** The servers are gone until serve() brings the stand-in back on the same port. */
		public void stop() {
			server.stop(0);
		}

		/** Serves the given content folder on the same port from now on (stops the current server). */
		public void serve(Path content) throws IOException {
			// The old server stops first because the new one binds the same port.
			server.stop(0);
			server = stubs.server.ContentServer.start(_port, content);
		}
	}

	/** A copy of the stand-in's sample content (stubs/content) in a new folder of the given one, for a test to change. */
	public static Path copyOfSampleContent(TemporaryFolder folder) throws IOException {
		// newFolder throws if a content folder already exists, so each TemporaryFolder allows one
		// copy.
		Path copy = folder.newFolder("content").toPath();
		Path source = Paths.get("stubs/content");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Resolving the relative path as a string lets source and copy lie on different
				// file systems.
				Path target = copy.resolve(source.relativize(file).toString());
				// Files.walk lists a directory before its entries, so every parent exists before a
				// file is copied into it.
				if (Files.isDirectory(file)) Files.createDirectories(target);
				else Files.copy(file, target);
			}
		}
		return copy;
	}

	/** Replaces each occurrence of target in a (copied) content file, read and written as UTF-8. */
	public static void replaceInFile(Path file, String target, String replacement) throws IOException {
		// Every occurrence is replaced. An absent target changes nothing and raises no error, so a
		// test should check the effect it relies on.
		Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(target, replacement).getBytes(StandardCharsets.UTF_8));
	}

	/** Drops the static state a previous test's app left in this JVM; TestMainApplication calls it. */
	static void resetStatics() {
		// ShadowLog prints only when it has a stream, so -DappLog=true sends the app's log to
		// standard output.
		if (Boolean.getBoolean("appLog")) org.robolectric.shadows.ShadowLog.stream = System.out;
		// Fields are reset by name through reflection. Renaming one of them in the app breaks this
		// at run time, not at compile time.
		ReflectionHelpers.<AtomicInteger>getStaticField(ApplicationOpenHelper.class, "_instanceCount").set(0);
		ReflectionHelpers.setStaticField(MainApplication.class, "_publication", null);
		ReflectionHelpers.setStaticField(MainApplication.class, "_currentActivity", null);
		ReflectionHelpers.setStaticField(MainApplication.class, "_isFirstActivityLaunch", true);
		ReflectionHelpers.<AtomicBoolean>getStaticField(MainApplication.class, "_hasRestrictedCollection").set(false);
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(wsk.key.p12.model.FilteredCollection.class, "_knownVisibility").clear();
		ReflectionHelpers.setStaticField(CollectionViewController.class, "_hasInitialApplicationRunnableBeenRequested", false);
		ReflectionHelpers.setStaticField(CollectionViewController.class, "_hasInitialApplicationRunnableCompleted", false);
		ReflectionHelpers.setStaticField(wsk.key.p12.glide.DpsDiskLruCacheWrapper.class, "_wrapper", null);
		ReflectionHelpers.setStaticField(com.bumptech.glide.Glide.class, "glide", null);
		// each persisted class keeps its DAO (bound to the old database) in a static field
		try {
			// The class list is looked up by this exact name. If it cannot be found, the test
			// stops with an IllegalStateException.
			for (Class<?> type : ReflectionHelpers.<Class<?>[]>getStaticField(Class.forName("ViewerDatabaseConfigUtil"), "CLASSES")) {
				ReflectionHelpers.setStaticField(type, "_dao", null);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Nothing left to do: TestMainApplication clears the static state before each app starts. */
	public static void resetApp() {}

	/** Launches the launcher activity and waits until its browse page shows cards. */
	public static CollectionActivity startApp() {
		return startApp(null);
	}

	/** The same, for the intent that starts it (null: the launcher's). */
	public static CollectionActivity startApp(Intent intent) {
		CollectionActivity activity = launch(CollectionActivity.class, intent);
		awaitCards(activity);
		return activity;
	}

	/**
	 * Waits until the browse page shows cards and no splash screen covers them (it takes the taps
	 * while it shows). The splash fades out as the screen draws, so frames are drawn meanwhile.
	 */
	public static void awaitCards(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// First waits until any card is visible. Then each poll draws a frame until no splash view
		// is visible.
		assertTrue("no cards on screen", waitUntil(() -> !onScreen(root, CardView.class).isEmpty(), TIMEOUT));
		assertTrue("splash still on screen", waitUntil(() -> {
			// Drawing a frame on each poll moves the splash fade forward; Robolectric draws no
			// frames by itself.
			frames(activity, 1);
			return onScreen(root, SplashScreenView.class).isEmpty();
		}, TIMEOUT));
	}

	/** Lets the screen run for the given frames: Robolectric draws none itself, and slides, fades and spinners advance as they are drawn. */
	public static void frames(Activity activity, int count) {
		View decor = activity.getWindow().getDecorView();
		// Width and height are at least 1 because createBitmap rejects zero sizes, as for a window
		// not yet laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
		// This reads a private View field by reflection, so it depends on the framework version
		// Robolectric runs.
		Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
		for (int i = 0; i < count; i++) {
			// Each frame first moves the paused looper clock 16 ms, so 60 frames move animations
			// about one second.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// the drawing time the window would stamp on each frame
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			decor.draw(canvas);
		}
	}

	/** Builds the activity through create/start/resume/visible and idles the main looper. */
	public static <A extends Activity> A launch(Class<A> activityClass) {
		return launch(activityClass, null);
	}

	/** The same, for the intent that started it (null: the launcher's). */
	public static <A extends Activity> A launch(Class<A> activityClass, Intent intent) {
		// The controller is recorded before idling, so afterTest can still destroy the activity if
		// idle() throws.
		ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
		LAUNCHED.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Shared by every test in the JVM; afterTest empties it after each one.
	 */
	private static final List<ActivityController<?>> LAUNCHED = new ArrayList<>();

	/**
	 * After each test (TestMainApplication): destroys the activities launch() built and stops the
	 * app's background executor, so that late work of this test's app cannot reach the next test's.
	 */
	static void afterTest() {
		for (ActivityController<?> controller : LAUNCHED) {
			try {
				// Activities the test already destroyed are skipped. A failing teardown is only
				// printed, so the remaining activities still get destroyed.
				if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				System.err.println("AppTestSupport: teardown of " + controller.get() + ": " + e);
			}
		}
		LAUNCHED.clear();
		MainApplication app = MainApplication.getApplication();
		// Without an application or graph, as when the app never finished starting, there is no
		// executor to stop.
		if (app != null && app.getApplicationGraph() != null) {
			BackgroundExecutor executor = app.getApplicationGraph().get(BackgroundExecutor.class);
			executor.shutdownNow();
			// and waits for its threads to end: one still running while the next app resets the static state could
			// hand that app objects of this one, whose executor no longer runs anything
			try {
				if (!executor.awaitTermination(10, TimeUnit.SECONDS)) System.err.println("AppTestSupport: background work still runs");
			} catch (InterruptedException e) {
				// Restores the interrupt flag rather than losing it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Runs what is queued on the (paused) main looper. */
	public static void idle() {
		// Runs everything due now without moving the clock. Delayed posts stay queued until
		// frames() or idleFor moves time on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper while background threads work, until the condition holds or the time is up. */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
		// The deadline uses wall-clock time, not the looper clock. The condition is checked at
		// least once, after an idle, even with a zero timeout.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			// Sleeping 20 ms lets background threads progress. An interrupt ends the wait as a
			// failure.
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** The views under root (root included) that are instances of type, in tree order. */
	public static <V extends View> List<V> findAll(View root, Class<V> type) {
		List<V> found = new ArrayList<>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) found.addAll(findAll(group.getChildAt(i), type));
		}
		return found;
	}

	/** Those of findAll that are shown and at least partly inside the window (not on a page beside it). */
	public static <V extends View> List<V> onScreen(View root, Class<V> type) {
		List<V> found = new ArrayList<>();
		for (V view : findAll(root, type)) {
			// getGlobalVisibleRect returns false when no part of the view lies inside the window,
			// which drops cards on a page beside the shown one.
			if (view.isShown() && view.getGlobalVisibleRect(new Rect())) found.add(view);
		}
		return found;
	}

	/** The non-empty texts of the TextViews on screen under root, in tree order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (TextView view : onScreen(root, TextView.class)) {
			if (view.getText().length() > 0) texts.add(view.getText().toString());
		}
		return texts;
	}

	/** The first TextView on screen under root whose text is text, or null. */
	public static TextView findByText(View root, String text) {
		for (TextView view : onScreen(root, TextView.class)) {
			// contentEquals compares with any CharSequence, styled text included, without building
			// a String.
			if (text.contentEquals(view.getText())) return view;
		}
		return null;
	}

	/** The action bar's navigation button on screen (the drawer button or the up arrow), or null. */
	public static ImageButton navigationButton(Activity activity) {
		for (ImageButton button : onScreen(activity.getWindow().getDecorView(), ImageButton.class)) {
			// Any visible ImageButton whose direct parent is a Toolbar counts; the first one in
			// tree order is returned.
			if (button.getParent() instanceof Toolbar) return button;
		}
		return null;
	}

	/** Draws the activity's window into a PNG file (real pixels need @GraphicsMode(NATIVE)). */
	public static File savePicture(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// Unlike frames(), the size is not clamped, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect on it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
