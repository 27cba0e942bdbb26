/*
 * Stores one article-to-shared-resource link as an ORMLite row, unique per article and shared
 * resource pair. Rows built in code with the three-argument constructor start with their foreign
 * objects loaded but not yet persisted, and persist() writes each of them once. Rows read back
 * through the no-arg constructor count as persisted, and their foreign fields hold id-only
 * objects. Those objects are swapped for full rows on first access, each under its own flag lock
 * and then the target class's DATABASE_LOCK. Operation bookkeeping is passed straight to an
 * OperationOwnerDelegate.
 */
package wsk.key.p12.model.joins;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationOwner;
import wsk.key.p12.operation.OperationOwnerDelegate;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.utils.ModificationKey;

/**
 * Join row linking an article to a shared resource it uses, with the manifest entry that named
 * it. Owns the operations that fetch the shared resource for that article.
 */
@DatabaseTable
public class ArticleSharedResource implements OperationOwner {

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao() call from the injected PersistenceManager, so injection must
	 * have happened before any DAO use.
	 */
	static Dao<ArticleSharedResource, Integer> _dao = null;

	public static final Object DATABASE_LOCK = new Object();

	public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
		}
		return _dao;
	}

	@DatabaseField(generatedId = true)
	private int _id;

	/**
	 * Forms a unique combination with sharedResourceId, so an article links to a given shared
	 * resource at most once.
	 */
	@DatabaseField(columnName = "articleId", foreign = true, uniqueCombo = true)
	private Article _article;

	@DatabaseField(columnName = "sharedResourceId", foreign = true, uniqueCombo = true)
	private SharedResource _sharedResource;

	/**
	 * Stored as a Java-serialized blob, which is why Resource implements Serializable.
	 */
	@DatabaseField(columnName = "resource", dataType = DataType.SERIALIZABLE)
	private Resource _resource;

	/** Foreign fields of a loaded row hold only ids until first use. */
	private final AtomicBoolean _hasLoadedArticle = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);

	/**
	 * True for loaded rows and after the first persist(). While it is true, persist() skips the
	 * write.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);

	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

	/**
	 * ORMLite builds loaded rows through a no-arg constructor, so these rows are marked persisted
	 * and their foreign fields stay unloaded.
	 */
	ArticleSharedResource() {
		_persisted.set(true);
	}

	public ArticleSharedResource(Article article, Resource resource, SharedResource sharedResource) {
		_article = article;
		_resource = resource;
		_sharedResource = sharedResource;
		_hasLoadedArticle.set(true);
		_hasLoadedSharedResource.set(true);
	}

	public int getId() {
		return _id;
	}

	public Article getArticle() {
		synchronized (_hasLoadedArticle) {
			// getAndSet marks the field loaded before the query, so only the first caller queries.
			// If the query fails, the error is logged and the id-only object is returned from then
			// on. The instance flag is always locked before Article.DATABASE_LOCK.
			if (!_hasLoadedArticle.getAndSet(true) && _article != null) {
				synchronized (Article.DATABASE_LOCK) {
					try {
						_article = Article.getDao().queryForId(_article.getId());
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
					}
				}
			}
			return _article;
		}
	}

	/**
	 * The shared resource, the same instance the model cache holds.
	 */
	public SharedResource getSharedResource() {
		synchronized (_hasLoadedSharedResource) {
			// Same scheme as getArticle(): the query runs once, and whatever it returns replaces
			// the id-only instance.
			if (!_hasLoadedSharedResource.getAndSet(true) && _sharedResource != null) {
				synchronized (SharedResource.DATABASE_LOCK) {
					try {
						_sharedResource = SharedResource.getDao().queryForId(_sharedResource.getId());
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load SharedResource from Database");
					}
				}
			}
			return _sharedResource;
		}
	}

	public Resource getResource() {
		return _resource;
	}

	/**
	 * Writes the row when it is new or changed.
	 */
	public void persist() throws SQLException {
		// The flag is set before writing, so repeated or concurrent calls reach createOrUpdate at
		// most once.
		if (!_persisted.getAndSet(true)) {
			synchronized (DATABASE_LOCK) {
				getDao().createOrUpdate(this);
			}
		}
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}
}
