/*
 * Robolectric tests of the features around reading: the analytics opt-in prompt and events, the
 * settings screen, the in-app browser, logging of a failed download, and audio overlay playback.
 * setUp resets the app and the analytics call record. Each test then starts a local content server
 * on the port named by the app's configuration endpoint, builds CollectionActivity and waits for
 * cards before acting. The tests read recorded calls through Analytics.getCalls and the privacy
 * status through Config. tearDown stops the server and returns the status to unknown, so every
 * test starts undecided.
 */
package wsk.key.p12.around;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.InAppBrowserActivity;
import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.drawer.DrawerMenuItem;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.content.MediaPlaybackManager;
import wsk.key.p12.content.delegates.IPlayable;
import wsk.key.p12.content.overlays.audio.AudioOverlayView;
import wsk.key.p12.library.settings.SettingsActivity;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.utils.UriUtils;

/** Jobs 23-27: settings, in-app browser, analytics, client-event logging, audio overlays. */
@RunWith(RobolectricTestRunner.class)
public class AroundReadingTest {

	/**
	 * Holds a per-test copy of the sample content for tests that change files, so the shared
	 * stubs/content folder is never altered.
	 */
	@Rule public final TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Null until launchApp runs, so tearDown stops it only when a test actually started it.
	 */
	private HttpServer _server;

	@Before public void setUp() {
		AppTestSupport.resetApp();
		Analytics.clearCalls();
		// With an unknown status, analyticsEventsAndOptInPrompt expects the opt-in prompt at
		// launch.
		Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
	}

	@After public void tearDown() {
		// stop(0) frees the port at once, because the next test binds its server to the same port.
		if (_server != null) _server.stop(0);
		Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN);
	}

	/** The stand-in on the port of the app's own settings, serving the given content folder. */
	static HttpServer startServer(Path content) throws IOException {
		// Takes the port of the configured configuration-service URL, so the server listens where
		// the app connects; the host and path are ignored. If the URL has no explicit port,
		// URI.getPort returns -1.
		String config = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class)
				.getString("Endpoints/ConfigurationService");
		return stubs.server.ContentServer.start(URI.create(config).getPort(), content);
	}

	/** Launches the app and waits for the top-level browse page's cards. */
	private ActivityController<CollectionActivity> launchApp() throws IOException {
		return launchApp(Paths.get("stubs/content"));
	}

	private ActivityController<CollectionActivity> launchApp(Path content) throws IOException {
		_server = startServer(content);
		// setup() takes the activity through create, start and resume until it is visible.
		ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
		View root = controller.get().getWindow().getDecorView();
		// Fails the test if no CardView shows within 30 seconds.
		assertTrue("cards shown", AppTestSupport.waitUntil(() -> !AppTestSupport.findAll(root, CardView.class).isEmpty(), 30000));
		return controller;
	}

	/** The card of the named content, once its browse page shows it. */
	static CardView card(CollectionActivity activity, String name) {
		// A one-element array lets the lambda store its result. Each poll rescans every card, so
		// if several cards share the name, the last one in view order wins.
		CardView[] found = new CardView[1];
		assertTrue("card " + name, AppTestSupport.waitUntil(() -> {
			for (CardView card : AppTestSupport.findAll(activity.getWindow().getDecorView(), CardView.class)) {
				ContentElement<?> content = card.getCard().getContentElement();
				// Cards without a content element are skipped.
				if (content != null && name.equals(content.getName())) found[0] = card;
			}
			return found[0] != null;
		}, 20000));
		return found[0];
	}

	/** Lets the package manager find an app that views the uri (a browser, a mail app). */
	static void appForViewing(String uri) {
		// A minimal ResolveInfo registered for a VIEW intent on exactly this uri, so only an
		// intent for that uri resolves to the fake viewer.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "viewer.app";
		info.activityInfo.name = "viewer.app.View";
		shadowOf(MainApplication.getAppContext().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	static String string(int id) {
		return MainApplication.getAppContext().getString(id);
	}

	/** Clicks a row of a preference screen through its list, as a tap does. */
	static void clickPreference(PreferenceFragment fragment, Preference preference) {
		// PreferenceFragment shows its rows in android.R.id.list. Rows are matched by identity
		// with ==, not by key.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				// performItemClick goes through the list's click listener, as a tap does. idle
				// then drains the main looper so the effects of the click have happened before the
				// caller checks them.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				AppTestSupport.idle();
				return;
			}
		}
		// Thrown when the preference has no row in the adapter, for example when the screen does
		// not offer it.
		throw new AssertionError("no row for " + preference.getKey());
	}

	/**
	 * True if any recorded call has this kind and, when name is not null, exactly this name. A
	 * null name matches any call of the kind.
	 */
	static boolean hasCall(String kind, String name) {
		for (Analytics.Call call : Analytics.getCalls()) {
			if (call.kind.equals(kind) && (name == null || name.equals(call.name))) return true;
		}
		return false;
	}

	/** Job 25: the opt-in prompt at the first start, and app/browse events reaching the analytics SDK. */
	@Test public void analyticsEventsAndOptInPrompt() throws Exception {
		ActivityController<CollectionActivity> app = launchApp();
		// The opt-in prompt is the dialog the app showed during launch.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("opt-in prompt", prompt);
		assertTrue(prompt.isShowing());
		assertEquals(string(R.string.help_improve_app), shadowOf(prompt).getTitle().toString());
		// The positive button accepts, which sets the privacy status to opt-in.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());

		assertTrue(Analytics.getCalls().toString(), hasCall("action", "AppStartup"));
		assertTrue(Analytics.getCalls().toString(), hasCall("lifecycle.start", null));
		// the browse page of the top-level collection is reported as a state
		assertTrue(Analytics.getCalls().toString(), hasCall("state", null));
		Analytics.Call startup = null;
		// Keeps the last AppStartup call. The hasCall check above guarantees that at least one
		// exists.
		for (Analytics.Call call : Analytics.getCalls()) if ("AppStartup".equals(call.name)) startup = call;
		assertTrue(startup.data.toString(), startup.data.containsValue("localpub"));

		// coming back asks no more
		app.pause().resume();
		AppTestSupport.idle();
		assertFalse(prompt.isShowing());
		assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
	}

	/** Job 23: the settings screen from the drawer: privacy policy, analytics opt-in, about. */
	@Test public void settingsScreen() throws Exception {
		ActivityController<CollectionActivity> app = launchApp();
		CollectionActivity main = app.get();
		// Accepting the prompt first is why the analytics box below starts ticked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		// The drawer item is selected directly. The shadow only records the started intent, so the
		// test builds SettingsActivity from that intent itself.
		main.onDrawerItemSelected(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		AppTestSupport.idle();
		// The settings fragment is placed in android.R.id.content.
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

		// the storage choice is not offered; version and build are shown
		assertNull(fragment.findPreference(string(R.string.storage_location_preference_key)));
		assertEquals("2015.8.0 (7309297)", String.valueOf(fragment.findPreference(string(R.string.build_preference_key)).getSummary()));

		// the privacy policy opens the configured page outside the app, and the click is tracked
		clickPreference(fragment, fragment.findPreference(string(R.string.privacy_policy_preference_key)));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The privacy page address comes from the configuration the local server delivers.
		assertEquals("https://localhost/privacy.html", view.getDataString());
		assertTrue(Analytics.getCalls().toString(), hasCall("action", "URLClick"));

		// the analytics box shows the reader's choice; unticking it opts out
		android.preference.CheckBoxPreference analytics = (android.preference.CheckBoxPreference)
				fragment.findPreference(string(R.string.analytics_enabled_preference_key));
		assertTrue(analytics.isChecked());
		// Unticking the box sets the privacy status to opt-out.
		clickPreference(fragment, analytics);
		assertFalse(analytics.isChecked());
		assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
		// The record is cleared so the check after resume sees only calls made while opted out.
		Analytics.clearCalls();
		app.pause().resume();
		AppTestSupport.idle();
		assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
		// While opted out, resuming sends nothing at all to analytics.
		assertTrue(Analytics.getCalls().toString(), Analytics.getCalls().isEmpty());
	}

	/** Job 24: a web link opened in the app shows the page in the in-app browser with its controls. */
	@Test public void inAppBrowser() throws Exception {
		CollectionActivity main = launchApp().get();
		ContentElement<?> article = card(main, "welcome").getCard().getContentElement();
		// The page is served by the local server. With this http uri and a third argument of true,
		// handleUri opens the in-app browser and passes the article's id as an extra.
		String page = "http://localhost:" + _server.getAddress().getPort() + "/delivery/publication/localpub/banner/promo/page.html";
		UriUtils.handleUri(article, UriUtils.stringToAndroidUri(page), true);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(InAppBrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(article.getId(), intent.getStringExtra("articleId"));

		InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
		AppTestSupport.idle();
		// Exactly one WebView is expected in the browser's container, and it must have loaded the
		// page.
		List<WebView> webViews = AppTestSupport.findAll(browser.findViewById(R.id.in_app_browser_activity_container), WebView.class);
		assertEquals(1, webViews.size());
		assertEquals(page, shadowOf(webViews.get(0)).getLastLoadedUrl());
		// The browser controls live in the action bar's custom view.
		View bar = browser.getSupportActionBar().getCustomView();
		assertNotNull(bar.findViewById(R.id.in_app_browser_go_back));

		// "open externally" hands the page to another app
		appForViewing(page);
		bar.findViewById(R.id.in_app_browser_external).performClick();
		Intent external = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(page, external.getDataString());
	}

	/** Job 26: a failed download of an article file is logged to the logging service. */
	@Test public void clientEventLogging() throws Exception {
		// Works on a copy, so deleting a file does not touch the shared stubs/content folder.
		Path content = AppTestSupport.copyOfSampleContent(_folder);
		// With index.html removed, opening the welcome article makes that file's download fail.
		Files.delete(content.resolve("delivery/publication/localpub/article/welcome/index.html"));
		CollectionActivity main = launchApp(content).get();
		card(main, "welcome").performClick();
		String[] logged = new String[1];
		// Polls the events the server received until one carries the DownloadError code and the
		// file path. On failure, the assertion message lists every logged event.
		assertTrue(stubs.server.ContentServer.getLoggedEvents().toString(), AppTestSupport.waitUntil(() -> {
			for (String event : stubs.server.ContentServer.getLoggedEvents()) {
				if (event.contains("code=DownloadError") && event.contains("welcome/index.html")) logged[0] = event;
			}
			return logged[0] != null;
		}, 20000));
		assertTrue(logged[0], logged[0].contains("accountId=localpub"));
		assertTrue(logged[0], logged[0].contains("appId=" + MainApplication.getAppContext().getPackageName()));
	}

	/** Job 27: the audio overlay of a fixed-layout article plays, and stops when the reader leaves. */
	@Test public void audioOverlayPlayback() throws Exception {
		// Every media source gets a 1000 ms duration and no preparation delay. That is why
		// getDuration reports 1000 below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<CollectionActivity> app = launchApp();
		card(app.get(), "audio").performClick();
		View root = app.get().getWindow().getDecorView();
		assertTrue("audio control shown", AppTestSupport.waitUntil(() -> !AppTestSupport.findAll(root, AudioOverlayView.class).isEmpty(), 20000));
		AudioOverlayView audio = AppTestSupport.findAll(root, AudioOverlayView.class).get(0);
		// the audio file came down with the tile
		assertTrue(new File(audio.getAudioOverlay().uri.getPath()).isFile());

		// The first click starts playback and gives this overlay the media focus. Each later click
		// toggles between paused and playing.
		audio.performClick();
		MediaPlaybackManager media = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
		assertSame(audio, media.getFocusContent());
		assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayState());
		assertEquals(1000, audio.getDuration());
		audio.performClick();
		assertEquals(IPlayable.PlayState.PAUSED, audio.getPlayState());
		audio.performClick();
		assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayState());

		// leaving the app stops the audio
		app.pause();
		AppTestSupport.idle();
		assertEquals(IPlayable.PlayState.PAUSED, audio.getPlayState());
	}
}
