/*
 * execute creates the reference table when it is absent, then copies one row per entity from the
 * collection and publication tables. IF NOT EXISTS and INSERT OR IGNORE make a second run leave
 * existing references unchanged. The column check reuses TypedIdsUpgrade.columnExists.
 */
package wsk.key.p12.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.persistence.UpgradeHelper;

/**
 * Database step to version 23, after the typed ids: creates the unversionedreference table, which
 * points from an entity id to the stored version of that entity, and fills it with one reference
 * per stored collection and publication (current and latest version both the stored row).
 */
public final class UnversionedReferenceUpgrade {

	private UnversionedReferenceUpgrade() {
	}

	public static void execute(SQLiteDatabase db) {
		DpsLog.d(DpsLogCategory.UPGRADE, "Creating the unversioned references");

		// entityId is the primary key, so there is at most one reference per entity.
		db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` ("
				+ "`entityId` VARCHAR , "
				+ "`currentVersion` VARCHAR , "
				+ "`latestVersion` VARCHAR , "
				+ "PRIMARY KEY (`entityId`) "
				+ ");");

		fill(db, "collection");
		fill(db, "publication");
	}

	private static void fill(SQLiteDatabase db, String table) {
		// A table without an entityId column has nothing to reference and is skipped.
		if (!UpgradeHelper.tableExists(db, table) || !TypedIdsUpgrade.columnExists(db, table, "entityId")) {
			return;
		}
		// Example: a collection row with entityId E and id V gives (E, V, V). Further rows with
		// the same entityId are ignored, so only one is kept.
		db.execSQL("INSERT OR IGNORE INTO `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) "
				+ "SELECT `entityId`, `id`, `id` FROM `" + table + "` WHERE `entityId` IS NOT NULL;");
	}
}
