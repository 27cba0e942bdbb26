/*
 * Drives a pin through failure and recovery. The launcher starts against the class-wide server,
 * and the home collection's pin view and model are found through helpers from OfflineJobsTest. The
 * server is then stopped so the pin operation fails, and restarted in a finally block before any
 * assertion runs. The PinManager, read from its private field, is watched across a pause and
 * resume of the same activity controller: a new operation must replace the failed one and the pin
 * state must settle. Order matters, because the retry only succeeds once the server is serving
 * again.
 */
package wsk.key.p12.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.collectionview.pinning.PinView;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollection.PinState;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationState;

/**
 * The failure path of pinning: a failed step fails the whole pin list with its error; the pin is
 * kept, and retried when the app comes back to the front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PinRetryTest {

    /**
     * One server for every test in the class; this test stops and restarts it itself.
     */
    @ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

    @Test
    public void aPinThatFailsWithTheServersGoneIsKeptAndRetriedOnResume() throws Exception {
        ActivityController<CollectionActivity> app = Robolectric.buildActivity(CollectionActivity.class).setup();
        CollectionActivity activity = app.get();
        // Cards on screen mean the browse page's content has loaded, which the pin view lookup
        // below needs.
        assertTrue(AppTestSupport.waitUntil(() -> !AppTestSupport.onScreen(activity.getWindow().getDecorView(), CardView.class).isEmpty(), AppTestSupport.TIMEOUT));
        PinView pin = OfflineJobsTest.pinView(activity);
        FilteredCollection home = OfflineJobsTest.pinned(pin);
        // Read through reflection so the same manager can be asked about the collection's
        // operation before and after the resume.
        PinManager pinManager = ReflectionHelpers.getField(pin, "_pinManager");

        // Stopped before pinning so the pin's download steps have nothing to reach.
        SERVER.stop();
        Operation<?> failed;
        try {
            failed = OfflineJobsTest.pinAndWait(pin, new java.util.ArrayList<>());
        } finally {
            // Serving again in finally means the resume below, and later tests sharing this
            // ClassRule, find content even when pinAndWait throws.
            SERVER.serve(Paths.get("stubs/content"));
        }
        assertEquals(OperationState.FAILED, failed.getState());
        assertNotNull("the list ends with its step's error", failed.getThrowable());
        assertTrue("the pin is still in progress", home.isPinStateSet(PinState.PIN_IN_PROGRESS));
        // The failed operation is still registered for the collection; the resume-time retry
        // starts from this entry.
        assertEquals(failed, pinManager.getPinOperation(home));

        // back to the front with the servers there: the pin runs again and completes its downloads
        app.pause().resume();
        // Compared by identity: any operation object other than the failed one shows the retry has
        // started.
        assertTrue(AppTestSupport.waitUntil(() -> pinManager.getPinOperation(home) != failed, AppTestSupport.TIMEOUT));
        assertTrue(AppTestSupport.waitUntil(() -> !home.isPinStateSet(PinState.PIN_IN_PROGRESS), AppTestSupport.TIMEOUT));
        // The pin ends flagged with an error, with welcome installed and premium not, as the next
        // two assertions check.
        assertTrue(home.isPinStateSet(PinState.PINNED_WITH_ERROR));
        assertTrue(OfflineJobsTest.article(home, "welcome").isInstalled(true));
        assertFalse(OfflineJobsTest.article(home, "premium").isInstalled(true));
    }
}
