/*
 * Runs the offline jobs end to end on a fixed-size screen against a local stub server shared by
 * the class: pinning a collection, reading a pinned article with the server stopped, unpinning,
 * and purging read content when free space runs low. Static helpers find the single pin control,
 * read its private collection and pin manager by reflection, find cards and articles by name, and
 * tap the pin control and wait for the pin operation to end. Free space is faked through
 * ShadowStatFs before each start, and tests that stop the server or swap its content always
 * restore the stub content in a finally block.
 */
package wsk.key.p12.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.collectionview.pinning.PinView;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollection.PinState;
import wsk.key.p12.model.FilteredCollectionData;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

/** Jobs 15-17: pin a collection and read it offline, unpin, purge old content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class OfflineJobsTest {

    @ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

    static final long TIMEOUT = AppTestSupport.TIMEOUT;

    /** The pin control in the action bar, bound to the collection in focus. */
    static PinView pinView(CollectionActivity activity) {
        List<PinView> pins = AppTestSupport.onScreen(activity.getWindow().getDecorView(), PinView.class);
        // Exactly one pin control is expected; more or none fails the test instead of picking one.
        assertEquals(1, pins.size());
        return pins.get(0);
    }

    static FilteredCollection pinned(PinView pin) {
        return ReflectionHelpers.getField(pin, "_collection");
    }

    static CardView card(CollectionActivity activity, String name) {
        for (CardView card : AppTestSupport.findAll(activity.getWindow().getDecorView(), CardView.class)) {
            ContentElement<?> content = card.getCard().getContentElement();
            // Only shown cards count, so a card of the same name that is off screen or hidden is
            // skipped.
            if (card.isShown() && content != null && name.equals(content.getName())) return card;
        }
        throw new AssertionError("no card " + name);
    }

    static Article article(FilteredCollection collection, String name) {
        // getElementsClone gives copies of each chunk's elements, so the walk does not touch the
        // lists the collection keeps changing.
        for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
            for (CollectionElement element : chunk.getElementsClone()) {
                if (name.equals(element.getContentElement().getName())) return (Article) element.getContentElement();
            }
        }
        throw new AssertionError("no article " + name);
    }

    /** Taps the pin control and waits until the pin operation has ended. */
    static Operation<OperationProgress> pinAndWait(PinView pin, List<OperationProgress> progress) {
        PinManager pinManager = ReflectionHelpers.getField(pin, "_pinManager");
        FilteredCollection collection = pinned(pin);
        // A pin can only be started from the unpinned state; a test that pins twice would fail
        // here.
        assertTrue(collection.isPinStateSet(PinState.NONE));
        pin.performClick();
        Operation<OperationProgress> op = pinManager.getPinOperation(collection);
        assertNotNull("tapping the pin control starts a pin", op);
        // The listener is added after the click, so only progress reported from then on is
        // collected; null progress values are skipped.
        op.getProgressSignal().add(o -> { if (o.getProgress() != null) progress.add(o.getProgress()); });
        assertTrue("pin did not end", AppTestSupport.waitUntil(op::isDone, TIMEOUT));
        return op;
    }

    static void setFreeSpace(long bytes) {
        // Stats use 4096-byte blocks: 8000000000 bytes gives 1953125 free and available blocks,
        // and 50000000 gives 12207, about 50 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    /** The urls loaded in the shown article web views. */
    static List<String> shownPages(View root) {
        List<String> urls = new ArrayList<>();
        for (WebView web : AppTestSupport.findAll(root, WebView.class)) {
            // The last url each visible WebView loaded, so a page loaded into a hidden view is not
            // counted.
            if (web.isShown()) urls.add(Shadows.shadowOf(web).getLastLoadedUrl());
        }
        return urls;
    }

    /** Job 15: pin the launcher's collection with its progress, then read it with the servers gone. */
    @Test
    public void pinACollectionAndReadItOffline() throws Exception {
        setFreeSpace(8000000000L);
        CollectionActivity activity = AppTestSupport.startApp();
        View root = activity.getWindow().getDecorView();
        PinView pin = pinView(activity);
        FilteredCollection home = pinned(pin);
        List<OperationProgress> progress = new ArrayList<>();
        pinAndWait(pin, progress);

        // every article counted; the free and metered ones are on the device, the protected one is
        // refused by the server (not entitled), so the pin ends with an error mark
        OperationProgress last = progress.get(progress.size() - 1);
        // Four articles are counted and all four are reached, including the refused one, so the
        // progress ends at 4 of 4.
        assertEquals(4, last.getMaxProgress());
        assertEquals(4, last.getCurrentProgress());
        for (String name : new String[] {"welcome", "metered", "fixed"}) {
            assertTrue(name, article(home, name).isInstalled(true));
        }
        assertFalse(article(home, "premium").isInstalled(true));
        assertTrue(home.isPinStateSet(PinState.PINNED_WITH_ERROR));

        // servers gone: the pinned article still opens, from the device
        SERVER.stop();
        try {
            card(activity, "welcome").performClick();
            File page = new File(article(home, "welcome").getRoot(), "index.html");
            // The expected url is the file URI of index.html under the article's root, so the page
            // must come from the device.
            String url = android.net.Uri.fromFile(page).toString();
            assertTrue(shownPages(root).toString(), AppTestSupport.waitUntil(() -> shownPages(root).contains(url), TIMEOUT));
            assertTrue(page.isFile());
        } finally {
            SERVER.serve(Paths.get("stubs/content"));
        }
    }

    /** Job 16: unpin through the pin control's dialog: the pin state goes, also from the database. */
    @Test
    public void unpinACollection() throws Exception {
        setFreeSpace(8000000000L);
        CollectionActivity activity = AppTestSupport.startApp();
        PinView pin = pinView(activity);
        FilteredCollection home = pinned(pin);
        pinAndWait(pin, new ArrayList<>());
        // After the pin, exactly one row in the collection table has a non-zero pin state.
        assertEquals(1, FilteredCollectionData.getDao().queryBuilder().where().ne("pinState", 0).countOf());

        // the pin ended with an error mark, so the dialog offers to resume; its other button unpins
        pin.performClick();
        AppTestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The unpin runs in the background: first the in-memory state goes to NONE, then the
        // database row is polled until no non-zero pin state remains.
        assertTrue(AppTestSupport.waitUntil(() -> home.isPinStateSet(PinState.NONE), TIMEOUT));
        assertTrue(AppTestSupport.waitUntil(() -> {
            try {
                return FilteredCollectionData.getDao().queryBuilder().where().ne("pinState", 0).countOf() == 0;
            } catch (java.sql.SQLException e) {
                // The lambda cannot throw the checked SQLException, so it is wrapped and fails the
                // wait.
                throw new IllegalStateException(e);
            }
        }, TIMEOUT));
        PinManager pinManager = ReflectionHelpers.getField(pin, "_pinManager");
        // Unpinning also drops the manager's record of the pin operation for this collection.
        assertNull(pinManager.getPinOperation(home));
    }

    /**
     * Job 17: when space runs low, the size a download adds starts the purge; it removes the
     * content nothing needs (read before, not pinned) and keeps the pinned content.
     */
    @Test
    public void purgeOldContentByThePurgeRule() throws Exception {
        // the audio article carries a larger file (downloads of a few KB report no size)
        Path content = AppTestSupport.copyOfSampleContent(_folder);
        Path audioDir = content.resolve("delivery/publication/localpub/article/audio");
        // copyOf pads with zeros or cuts to exactly 64 KiB, so the file is large enough to report
        // a size.
        byte[] tone = Arrays.copyOf(Files.readAllBytes(audioDir.resolve("tone.wav")), 64 * 1024);
        Files.write(audioDir.resolve("tone.wav"), tone);
        String md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(tone), Base64.NO_WRAP);
        Path manifest = audioDir.resolve("manifest.xml");
        // The manifest's md5 and length for tone.wav are rewritten to match the new file, or its
        // download would fail the digest check.
        Files.write(manifest, new String(Files.readAllBytes(manifest), "UTF-8")
                .replaceAll("href=\"tone.wav\" md5=\"[^\"]*\" length=\"\\d+\"", "href=\"tone.wav\" md5=\"" + md5 + "\" length=\"" + tone.length + "\"")
                .getBytes("UTF-8"));
        // The copied content is served instead of the stub folder; the finally block below puts
        // the stub folder back.
        SERVER.serve(content);
        try {
            setFreeSpace(8000000000L);
            // read an article, then leave the app
            ActivityController<CollectionActivity> firstApp = Robolectric.buildActivity(CollectionActivity.class).setup();
            CollectionActivity first = firstApp.get();
            assertTrue(AppTestSupport.waitUntil(() -> !AppTestSupport.onScreen(first.getWindow().getDecorView(), CardView.class).isEmpty(), TIMEOUT));
            Article welcome = (Article) card(first, "welcome").getCard().getContentElement();
            card(first, "welcome").performClick();
            View firstRoot = first.getWindow().getDecorView();
            // Waits until the article is both installed and shown, so it counts as read before the
            // app is left.
            assertTrue(AppTestSupport.waitUntil(() -> welcome.isInstalled(true) && !shownPages(firstRoot).isEmpty(), TIMEOUT));
            File welcomeRoot = welcome.getRoot();
            assertTrue(welcomeRoot.isDirectory());
            // Destroying the first activity and idling ends that session before free space is
            // lowered.
            firstApp.pause().stop().destroy();
            AppTestSupport.idle();

            // space runs low; back in the app another collection is pinned, which downloads its articles
            setFreeSpace(50000000L);
            CollectionActivity second = AppTestSupport.startApp();
            // Tapping the extras card brings that collection into focus; the wait below ensures
            // the pin control is bound to it before it is tapped.
            card(second, "extras").performClick();
            assertTrue(AppTestSupport.waitUntil(() -> "extras".equals(pinned(pinView(second)).getName()), TIMEOUT));
            FilteredCollection extras = pinned(pinView(second));
            pinAndWait(pinView(second), new ArrayList<>());

            // The pin's downloads push free space below the limit, which starts the purge; the
            // read, unpinned article loses both its installed state and its folder.
            assertTrue("the article read before is purged", AppTestSupport.waitUntil(() -> !welcome.isInstalled(true) && !welcomeRoot.exists(), TIMEOUT));
            for (String name : new String[] {"fixed", "audio"}) {
                Article pinnedArticle = article(extras, name);
                assertTrue("pinned " + name + " stays", pinnedArticle.isInstalled(true) && pinnedArticle.getRoot().isDirectory());
            }
        } finally {
            SERVER.serve(Paths.get("stubs/content"));
        }
    }

    /**
     * A rule field, so each test gets a fresh temporary folder for its copy of the sample content.
     */
    @Rule public TemporaryFolder _folder = new TemporaryFolder();

}
