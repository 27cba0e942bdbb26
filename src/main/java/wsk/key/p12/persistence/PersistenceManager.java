/*
 * Every DAO is made from the open helper's connection source, which is first resolved by the first
 * createDao or clearTable call. Making the DAO, checking its table and attaching the shared cache
 * all happen under this manager's monitor, so concurrent callers set up DAOs one at a time. The
 * String-id overloads forward to the general two-class form.
 */
package wsk.key.p12.persistence;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

/**
 * Creates the DAOs of the model classes. Each DAO's table is created when it is missing, and every
 * DAO shares the one ModelObjectCache, so each row is one object in memory.
 */
@Singleton
public class PersistenceManager {

	/**
	 * Lazy, because building the open helper pulls in the upgrade helper and, through it, classes
	 * that themselves need this manager.
	 */
	private final Lazy<ApplicationOpenHelper> _openHelper;
	/**
	 * One cache for every DAO: a row read through any of them comes back as the same instance.
	 */
	private final ModelObjectCache _modelObjectCache;

	@Inject
	public PersistenceManager(Lazy<ApplicationOpenHelper> openHelper, ModelObjectCache modelObjectCache) {
		_openHelper = openHelper;
		_modelObjectCache = modelObjectCache;
	}

	/**
	 * A DAO for a class whose id is a String.
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
		// The id type is fixed to String; classes with another id type need the two-class form.
		return createDao(clazz, String.class);
	}

	/**
	 * A DAO for a class stored as the given entity type, whose id is a String.
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz, String entityType) throws SQLException {
		DpsLog.d(DpsLogCategory.DATABASE, "Creating the DAO of entity type %s", entityType);
		return createDao(clazz, String.class);
	}

	public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
		// Outside the lock, since resolving the lazy helper may build it and its dependencies.
		ConnectionSource connectionSource = _openHelper.get().getConnectionSource();
		Dao<T, ID> dao;
		synchronized (this) {
			// ORMLite's DaoManager caches DAOs per connection source and class, so later calls for
			// a class get the same DAO.
			dao = DaoManager.createDao(connectionSource, clazz);
			// The open helper creates no tables, and upgrades drop some, so a missing table is made
			// here from the same table config the DAO uses.
			if (dao instanceof BaseDaoImpl) {
				TableUtils.createTableIfNotExists(connectionSource, ((BaseDaoImpl<T, ID>) dao).getTableConfig());
			} else {
				// Other DAO types fall back to the table described by the class's annotations.
				TableUtils.createTableIfNotExists(connectionSource, clazz);
			}
			// Runs on every call; for a cached DAO it sets the same cache again.
			dao.setObjectCache(_modelObjectCache);
		}
		return dao;
	}

	/**
	 * Deletes every row of the class's table.
	 */
	public void clearTable(Class<?> clazz) throws SQLException {
		// Removes rows only; the table stays. The connection source is resolved on every call.
		TableUtils.clearTable(_openHelper.get().getConnectionSource(), clazz);
	}
}
