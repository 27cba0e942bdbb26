/*
 * SQLite open helper for ORMLite that opens the application database at schema version 25, with
 * table configuration read from a raw resource. A static counter allows at most one instance to
 * exist. Each successful construction registers the OperationType data persister. onCreate does
 * nothing, and onUpgrade hands version migrations to the injected UpgradeHelper.
 */
package wsk.key.p12.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.R;
import wsk.key.p12.persistence.datatypes.OperationType;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "wsk.key.p12.db";
	private static final int DATABASE_VERSION = 25;

	@Inject
	UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context baseContext) {
		super(baseContext, DATABASE_NAME, null, DATABASE_VERSION,
				R.raw.ormlite_config);

		// A second construction raises the count to 2, decrements it back to 1 and throws, so the
		// count stays at 1.
		if (_instanceCount.incrementAndGet() != 1) {
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}

		DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource) {
		// no-op
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase,
			ConnectionSource connectionSource, int fromVersion, int toVersion) {
		// _upgradeHelper is set by field injection after the constructor returns, so this needs
		// injection to finish before the database is first opened.
		_upgradeHelper.upgradeDatabase(sqliteDatabase, fromVersion, toVersion);
	}
	
	/**
	 * The count is static and is never decremented after a successful construction.
	 */
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);
}
