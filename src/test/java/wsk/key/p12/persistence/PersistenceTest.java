/*
 * Two checks on persistence. The first writes a version-22 database at the app's database path by
 * running database-v22.sql line by line and stamping the version. It then starts the app so the
 * open helper upgrades that file, and reloads a collection from the database after clearing the
 * DAO cache. The second regenerates the ORMLite table config in memory from a class list read by
 * reflection. It compares the result with the committed resource, ignoring the generation
 * timestamp line.
 */
package wsk.key.p12.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.joins.CollectionElement;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

	@ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

	/**
	 * Job 3: an install whose database is at version 22 (the first start's own database, taken back to the
	 * shape the upgrade steps expect: database-v22.sql) starts: the open helper upgrades it, the launcher shows
	 * its cards, and the upgraded collection and its elements reload through the model; the viewer upgrade runs.
	 */
	@Test public void anOlderDatabaseUpgradesAtStartAndItsEntitiesReload() throws Exception {
		// The app must open this same file at start, or the upgrade path is never exercised.
		File file = MainApplication.getAppContext().getDatabasePath("wsk.key.p12.db");
		// The databases directory may not exist yet in a fresh sandbox, and openOrCreateDatabase
		// does not create parent directories.
		file.getParentFile().mkdirs();
		SQLiteDatabase v22 = SQLiteDatabase.openOrCreateDatabase(file, null);
		try (BufferedReader sql = new BufferedReader(new InputStreamReader(
				PersistenceTest.class.getResourceAsStream("database-v22.sql"), StandardCharsets.UTF_8))) {
			// execSQL runs a single statement, so the resource must keep each statement on its own
			// line.
			for (String statement; (statement = sql.readLine()) != null; ) v22.execSQL(statement);
		}
		// With the version stamped at 22, the helper takes its upgrade path at start rather than
		// its create path.
		v22.setVersion(22);
		// Closed before the app starts, so the app's helper is the only one holding the file.
		v22.close();

		AppTestSupport.startApp();
		MainApplication app = MainApplication.getApplication();
		assertEquals("2015.8.0", app.getSharedPreferences("UpgradePrefs", 0).getString("oldViewerVersion", null));

		// the upgraded collection, dropped from memory, reloads from the database with its elements
		Collection.getDao().clearObjectCache();
		Collection home = Collection.getDao().queryForId("Collection::::/publication/localpub/view/home-25");
		assertEquals("Home", home.getTitle());
		List<CollectionElement> elements = home.getLeadingChunk().getElements();
		// Six elements, each with its content element resolved, show that the join rows came
		// through the upgrade intact.
		assertEquals(6, elements.size());
		for (CollectionElement element : elements) assertNotNull(element.getContentElement());
	}

	/** Job 2: the table config generator, run over its own class list, gives the committed res/raw/ormlite_config.txt. */
	@Test public void committedTableConfigIsUpToDate() throws Exception {
		ByteArrayOutputStream generated = new ByteArrayOutputStream();
		// CLASSES is a static field of a class in the default package, so the class is loaded by
		// name and the field read by reflection.
		OrmLiteConfigUtil.writeConfigFile(generated, ReflectionHelpers.<Class<?>[]>getStaticField(Class.forName("ViewerDatabaseConfigUtil"), "CLASSES"));
		String committed = new String(Files.readAllBytes(Paths.get("src/main/res/raw/ormlite_config.txt")), StandardCharsets.UTF_8);
		// Matches the timestamp header line; replaceFirst drops it from both sides, so only the
		// table definitions are compared.
		String generatedOn = "# generated on .*\n";
		assertEquals(committed.replaceFirst(generatedOn, ""), generated.toString("UTF-8").replaceFirst(generatedOn, ""));
	}
}
