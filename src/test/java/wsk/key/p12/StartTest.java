/*
 * Robolectric tests of the launch screen against the local content server. One checks the first
 * text of each visible card and the action bar title. The other edits a copy of the sample content
 * so the home collection gains a second page, serves that copy, and checks that scrolling to the
 * end fetches the page.
 */
package wsk.key.p12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import wsk.key.p12.browseview.view.BrowseView;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartTest {

	@ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

	/** Job 1: the launcher shows the first collection of the top-level content (home) as a browse page of cards. */
	@Test public void launcherShowsTheFirstCollectionAsCards() {
		CollectionActivity activity = AppTestSupport.startApp();
		View root = activity.getWindow().getDecorView();
		List<String> titles = new ArrayList<>();
		// The first non-empty text of each visible card, in tree order, serves as its title.
		for (CardView card : AppTestSupport.onScreen(root, CardView.class)) {
			for (TextView text : AppTestSupport.findAll(card, TextView.class)) {
				if (text.getText().length() > 0) { titles.add(text.getText().toString()); break; }
			}
		}
		assertEquals(Arrays.asList("Welcome", "Visit the sample site", "Premium story", "Metered story", "Extras", "Fixed layout"), titles);
		assertEquals("Home", activity.getSupportActionBar().getTitle().toString());
	}

	@Rule public final TemporaryFolder _folder = new TemporaryFolder();

	/** Job 1: scrolled to its end, a browse page taller than the screen loads the collection's next page of cards. */
	@Test @Config(qualifiers = "w360dp-h480dp")
	public void theEndOfTheCardsLoadsTheNextPage() throws Exception {
		Path content = AppTestSupport.copyOfSampleContent(_folder);
		Path home = content.resolve("delivery/publication/localpub/view/home");
		String page = new String(Files.readAllBytes(home.resolve("elements.json")), StandardCharsets.UTF_8);
		String self = "\"self\":{\"href\":\"/publication/localpub/view/home/elements\"}";
		// The total rises from 6 to 7, and a next link to elements2 is added right after the self
		// link, so the app knows another page exists.
		Files.write(home.resolve("elements.json"), page.replace("\"totalNumberOfItems\":6", "\"totalNumberOfItems\":7")
				.replace(self, self + ",\"next\":{\"href\":\"/publication/localpub/view/home/elements2\"}").getBytes(StandardCharsets.UTF_8));
		// This cuts the page from its last article element up to the last closing bracket. The
		// renames below make it a distinct seventh element.
		String fixed = page.substring(page.lastIndexOf("{\"entityType\":\"article\""), page.lastIndexOf("]"));
		// The second page carries its own self link, made by renaming elements to elements2, and
		// repeats the total of 7.
		Files.write(home.resolve("elements2.json"), ("{\"version\":\"1\",\"_links\":{" + self.replace("elements", "elements2")
				+ "},\"totalNumberOfItems\":7,\"_embedded\":{\"elements\":[" + fixed.replace("fixed", "audio").replace("Fixed layout", "Listen")
				+ "]}}").getBytes(StandardCharsets.UTF_8));
		SERVER.serve(content);
		try {
			CollectionActivity activity = AppTestSupport.startApp();
			BrowseView browse = AppTestSupport.findAll(activity.getWindow().getDecorView(), BrowseView.class).get(0);
			// One adapter item is not a card, so six cards give a count of 6 + 1, and seven give 7
			// + 1.
			assertEquals(6 + 1, browse.getAdapter().getItemCount());
			// At 480 dp, the height this method's Config sets, the six cards do not all fit.
			// Scrolling 10000 pixels reaches the end of the list.
			browse.scrollBy(0, 10000);
			assertTrue("the next page", AppTestSupport.waitUntil(() -> browse.getAdapter().getItemCount() == 7 + 1, 20000));
		} finally {
			// Serving the sample content again in finally leaves the shared server right for the
			// class's other tests, even after a failure.
			SERVER.serve(Paths.get("stubs/content"));
		}
	}
}
