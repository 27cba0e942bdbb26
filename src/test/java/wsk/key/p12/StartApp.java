/*
 * Starts the app by hand, with native graphics on a 360 by 800 dp screen. It prints the number of
 * visible cards and each visible text, and writes a PNG of the window. Skipped unless the startApp
 * system property is true.
 */
package wsk.key.p12;

import static org.junit.Assume.assumeTrue;

import android.view.View;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;

/**
 * Starts the app against the content stand-in, prints the texts on the launcher's screen and saves
 * a picture of it. Not part of the normal run:
 * mvn -o -q test -Dtest=StartApp -DstartApp=true [-DstartApp.png=target/start.png] [-DappLog=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {

	@ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

	@Test public void start() throws Exception {
		// assumeTrue marks the test as skipped, not failed, when the property is absent, so normal
		// runs are unaffected.
		assumeTrue("run with -DstartApp=true", Boolean.getBoolean("startApp"));
		CollectionActivity activity = AppTestSupport.startApp();
		View root = activity.getWindow().getDecorView();
		// The condition never holds, so this idles the looper for the full three seconds; the
		// false result is ignored.
		AppTestSupport.waitUntil(() -> false, 3000); // let the card images arrive
		System.out.println("cards on screen: " + AppTestSupport.onScreen(root, CardView.class).size());
		for (String text : AppTestSupport.texts(root)) System.out.println("text: " + text);
		// The picture path comes from the startApp.png property and falls back to
		// target/start.png.
		File png = AppTestSupport.savePicture(activity, new File(System.getProperty("startApp.png", "target/start.png")));
		System.out.println("picture: " + png.getAbsolutePath());
	}
}
