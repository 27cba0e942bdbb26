/*
 * execute runs one guarded UPDATE per table and column, the entity tables first and the columns
 * that refer to them after. Each UPDATE skips values that already carry their prefix, so running
 * the step again changes nothing. columnExists is package-visible because
 * UnversionedReferenceUpgrade uses it too.
 */
package wsk.key.p12.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.persistence.UpgradeHelper;

/**
 * Database step to version 23: entity ids get their type as prefix ("Collection::::&lt;id&gt;"), in
 * the entity tables and in the columns that refer to them. Article and banner ids are left to a
 * later step, and the collection elements of views keep their entity ids, by which their unversioned
 * references are found. Values that already carry the prefix are left alone, and missing tables or
 * columns are skipped.
 */
public final class TypedIdsUpgrade {

	/**
	 * Joins the type name to the old id; example: type Layout and id abc give "Layout::::abc".
	 */
	private static final String SEPARATOR = "::::";

	private TypedIdsUpgrade() {
	}

	public static void execute(SQLiteDatabase db) {
		DpsLog.d(DpsLogCategory.UPGRADE, "Prefixing entity ids with their types");

		prefix(db, "collection", "id", "Collection");
		// A column that refers to an entity gets that entity's type, so it matches the new ids in
		// the entity's table.
		prefix(db, "collection", "layoutId", "Layout");
		prefix(db, "publication", "id", "Publication");
		prefix(db, "layout", "id", "Layout");
		prefix(db, "cardtemplate", "id", "CardTemplate");
		prefix(db, "layoutcardtemplate", "layoutId", "Layout");
		prefix(db, "layoutcardtemplate", "cardTemplateId", "CardTemplate");
		prefix(db, "collectionelement", "collectionId", "Collection");
		prefix(db, "collectionelement", "cardTemplateId", "CardTemplate");
		prefix(db, "pagedchunk", "collectionId", "Collection");
	}

	private static void prefix(SQLiteDatabase db, String table, String column, String type) {
		// Either check failing skips this pair and lets the rest run.
		if (!UpgradeHelper.tableExists(db, table) || !columnExists(db, table, column)) {
			return;
		}
		String prefix = type + SEPARATOR;
		// Example: with type Collection, id 42 becomes "Collection::::42", while
		// "Collection::::42" fails NOT LIKE 'Collection::::%' and is left alone; NULLs stay NULL.
		// Table and column names are joined into the SQL and come only from the constants in
		// execute.
		db.execSQL("UPDATE `" + table + "` SET `" + column + "` = ? || `" + column + "` "
				+ "WHERE `" + column + "` IS NOT NULL AND `" + column + "` NOT LIKE ?;", new Object[] { prefix, prefix + "%" });
	}

	static boolean columnExists(SQLiteDatabase db, String table, String column) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(`" + table + "`);", null);
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (column.equals(cursor.getString(nameIndex))) {
					return true;
				}
			}
			return false;
		} finally {
			// Closed in finally, also when a match returns early.
			cursor.close();
		}
	}
}
