package wsk.key.p12.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.persistence.UpgradeHelper;

/**
 * Database step to version 23: entity ids get their type as prefix ("Collection::::&lt;id&gt;"), in
 * the entity tables and in the columns that refer to them. Article and banner ids are left to a
 * later step. Values that already carry the prefix are left alone, and missing tables or columns
 * are skipped.
 */
public final class TypedIdsUpgrade {

	private static final String SEPARATOR = "::::";

	private TypedIdsUpgrade() {
	}

	public static void execute(SQLiteDatabase db) {
		DpsLog.d(DpsLogCategory.UPGRADE, "Prefixing entity ids with their types");

		prefix(db, "collection", "id", "Collection", null);
		prefix(db, "collection", "layoutId", "Layout", null);
		prefix(db, "publication", "id", "Publication", null);
		prefix(db, "layout", "id", "Layout", null);
		prefix(db, "cardtemplate", "id", "CardTemplate", null);
		prefix(db, "layoutcardtemplate", "layoutId", "Layout", null);
		prefix(db, "layoutcardtemplate", "cardTemplateId", "CardTemplate", null);
		prefix(db, "collectionelement", "collectionId", "Collection", null);
		prefix(db, "collectionelement", "cardTemplateId", "CardTemplate", null);
		prefix(db, "collectionelement", "contentElementId", "Collection", "VIEW");
		prefix(db, "pagedchunk", "collectionId", "Collection", null);
	}

	/**
	 * @param contentElementType when not null, only rows whose contentElementType has this value
	 */
	private static void prefix(SQLiteDatabase db, String table, String column, String type, String contentElementType) {
		if (!UpgradeHelper.tableExists(db, table) || !columnExists(db, table, column)) {
			return;
		}
		String prefix = type + SEPARATOR;
		String sql = "UPDATE `" + table + "` SET `" + column + "` = ? || `" + column + "` "
				+ "WHERE `" + column + "` IS NOT NULL AND `" + column + "` NOT LIKE ?";
		if (contentElementType != null) {
			db.execSQL(sql + " AND `contentElementType` = ?;", new Object[] { prefix, prefix + "%", contentElementType });
		} else {
			db.execSQL(sql + ";", new Object[] { prefix, prefix + "%" });
		}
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
			cursor.close();
		}
	}
}
