package wsk.key.p12.persistence;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wsk.key.p12.AppTestSupport;
import wsk.key.p12.MainApplication;
import wsk.key.p12.model.Collection;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

	@ClassRule public static final AppTestSupport.Server SERVER = new AppTestSupport.Server();

	/** The collection table as a version-22 database had it. */
	private static final String V22_COLLECTION = "openTo, horizontalNavigation, layoutId, cardMatrix, readingPosition, findElementHref, "
			+ "backgroundHref, openCount, title, shortTitle, abstract, shortAbstract, category, department, author, authorUrl, isAd, "
			+ "thumbnailHref, socialSharingUrl, productIds, isUpgradePending, id, entityId, publicationId, latestVersion, name, version, "
			+ "published, created, modified, isShell";

	/** Job 3: entities persist and reload through ORMLite; an older database upgrades; the viewer upgrade runs at start. */
	@Test public void entitiesPersistAndReloadAndAnOlderDatabaseUpgrades() throws Exception {
		AppTestSupport.startApp();
		MainApplication app = MainApplication.getApplication();
		assertEquals("2015.8.0", app.getSharedPreferences("UpgradePrefs", 0).getString("oldViewerVersion", null));

		// the shown collection, dropped from memory, reloads from the database with its elements
		Collection.getDao().clearObjectCache();
		Collection home = Collection.getDao().queryForEq("name", "home").get(0);
		assertEquals("Home", home.getTitle());
		assertEquals(6, home.getLeadingChunk().getElements().size());

		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE `collection` (" + V22_COLLECTION + ");");
		db.execSQL("INSERT INTO `collection` (id, entityId, name) VALUES (?, ?, ?);", new Object[] {"/publication/p/view/c", "urn:p:view:c", "c"});
		app.getApplicationGraph().get(UpgradeHelper.class).upgradeDatabase(db, 22, 25);
		String filtered = "FilteredCollection::::/publication/p/view/c-25::::NO_HASH";
		assertEquals("Collection::::/publication/p/view/c-25", DatabaseUtils.stringForQuery(db, "SELECT id FROM collection", null));
		assertEquals(filtered, DatabaseUtils.stringForQuery(db, "SELECT currentVersion FROM unversionedreference WHERE entityId = 'urn:p:view:c'", null));
		assertEquals(filtered, DatabaseUtils.stringForQuery(db, "SELECT collectionId FROM filteredcollectiondata", null));
	}
}
