package wsk.key.p12;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		for (CardView card : AppTestSupport.onScreen(root, CardView.class)) {
			for (TextView text : AppTestSupport.findAll(card, TextView.class)) {
				if (text.getText().length() > 0) { titles.add(text.getText().toString()); break; }
			}
		}
		assertEquals(Arrays.asList("Welcome", "Visit the sample site", "Premium story", "Metered story", "Extras", "Fixed layout"), titles);
		assertEquals("Home", activity.getSupportActionBar().getTitle().toString());
	}
}
