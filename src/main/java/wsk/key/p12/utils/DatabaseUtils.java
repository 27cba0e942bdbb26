/*
 * Groups ORMLite queries and batch persistence for several model classes. Batch methods call
 * persist or unpersist on each element and log and skip failures, so one bad element does not stop
 * the rest. Lookups build their query under the DATABASE_LOCK of the class they read and turn
 * SQLException into a logged null or empty list. getCollectionsWithoutPinState reads the
 * collection data first, releases that lock, and only then loads each FilteredCollection by id.
 */
package wsk.key.p12.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollectionData;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;

/**
 * Database work over several model objects at once, and the queries that cross the model classes.
 * Each query runs under the database lock of the class it reads. Database errors are logged and
 * give an empty result (or null for a single object).
 */
@Singleton
public class DatabaseUtils {

	/**
	 * Used both as the content type given to ContentElement.queryById and as the prefix of
	 * currentVersion values that name a filtered collection.
	 */
	private static final String FILTERED_COLLECTION = "FilteredCollection";

	@Inject
	public DatabaseUtils() {
	}

	/**
	 * Persists each element, one by one, so that each takes its own locks in the usual order.
	 */
	public void persistCollectionElementsInBatch(List<CollectionElement> elements) {
		for (CollectionElement element : elements) {
			try {
				element.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist a collection element");
			}
		}
	}

	/**
	 * Each failure is logged with the element's id, and the loop goes on.
	 */
	public void persistContentElementsInBatch(List<ContentElement> elements) {
		for (ContentElement element : elements) {
			try {
				element.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist %s", element.getId());
			}
		}
	}

	/**
	 * Deletes each element on its own; a failed delete is logged and the remaining deletes still
	 * run.
	 */
	public void unPersistCollectionElementsInBatch(List<CollectionElement> elements) {
		for (CollectionElement element : elements) {
			try {
				element.unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to delete a collection element");
			}
		}
	}

	/**
	 * @return the most recently modified stored article with the name, or null
	 */
	public Article getLatestArticleByName(String name) {
		try {
			synchronized (Article.DATABASE_LOCK) {
				// Ordering by modified descending and taking the first row picks the newest;
				// SelectArg binds the name as a parameter rather than splicing it into SQL text.
				return Article.getDao().queryBuilder().orderBy("modified", false)
						.where().eq("name", new SelectArg(SqlType.STRING, name)).queryForFirst();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to find the article %s", name);
			return null;
		}
	}

	/**
	 * @return the most recently modified stored collection with the name, or null
	 */
	public Collection getLatestCollectionByName(String name) {
		try {
			synchronized (Collection.DATABASE_LOCK) {
				// The same newest-first query as for articles, run under the collection lock.
				return Collection.getDao().queryBuilder().orderBy("modified", false)
						.where().eq("name", new SelectArg(SqlType.STRING, name)).queryForFirst();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to find the collection %s", name);
			return null;
		}
	}

	/**
	 * @return the references whose current version is a filtered collection with a visibility hash
	 */
	@SuppressWarnings("rawtypes")
	public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
		try {
			synchronized (UnversionedReference.DATABASE_LOCK) {
				// Keeps currentVersion text that begins with "FilteredCollection::::" and does not
				// end with "::::NO_HASH"; in LIKE, % matches any run of characters.
				return UnversionedReference.getDao().queryBuilder().where()
						.raw("`currentVersion` LIKE ? AND `currentVersion` NOT LIKE ?",
								new SelectArg(SqlType.STRING, FILTERED_COLLECTION + "::::%"),
								new SelectArg(SqlType.STRING, "%::::NO_HASH"))
						.query();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to query the unversioned references");
			return new ArrayList<UnversionedReference>();
		}
	}

	/**
	 * @param excludedState   the pin state the collections must not have; NONE gives every
	 *                        collection with some pin state
	 * @param orderByColumn   the filteredcollectiondata column to order by
	 * @param ascending       the order direction
	 * @return the stored filtered collections without the pin state
	 */
	public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState excludedState,
			String orderByColumn, boolean ascending) {
		List<FilteredCollectionData> dataList;
		try {
			synchronized (FilteredCollectionData.DATABASE_LOCK) {
				QueryBuilder<FilteredCollectionData, String> qb = FilteredCollectionData.getDao().queryBuilder();
				qb.orderBy(orderByColumn, ascending);
				// A mask of 0 cannot exclude anything through the bitwise test, since x & 0 is
				// always 0, so this case selects rows with any pin bit set.
				if (excludedState.mask == 0) {
					qb.where().ne("pinState", 0);
				} else {
					// Example: a mask of 2 keeps pin states 0, 1, 4 and 5 but drops 2 and 3, which
					// have that bit set.
					qb.where().raw("(`pinState` & ?) = 0", new SelectArg(SqlType.INTEGER, excludedState.mask));
				}
				dataList = qb.query();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to query the filtered collections");
			return new ArrayList<FilteredCollection>();
		}

		List<FilteredCollection> collections = new ArrayList<FilteredCollection>();
		for (FilteredCollectionData data : dataList) {
			// Runs after the data lock is released. Ids whose collection cannot be loaded are
			// skipped, so the result keeps the query's order but may be shorter than it.
			FilteredCollection collection = getFilteredCollection(data.getCollectionId());
			if (collection != null) {
				collections.add(collection);
			}
		}
		return collections;
	}

	/**
	 * @return the collection elements that show the collection
	 */
	public List<CollectionElement> getCollectionElementsWithContentElement(FilteredCollection collection) {
		try {
			synchronized (CollectionElement.DATABASE_LOCK) {
				// Matches on contentElementId, so this finds elements in any collection that point
				// at this collection as their content.
				return CollectionElement.getDao().queryBuilder().where()
						.eq("contentElementId", new SelectArg(SqlType.STRING, collection.getId())).query();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to query the elements of %s", collection.getId());
			return new ArrayList<CollectionElement>();
		}
	}

	/**
	 * @return the filtered collection with the id, built from its stored parent collection, or null
	 */
	public FilteredCollection getFilteredCollection(String id) {
		try {
			// No lock is taken around queryById here; the result is cast to FilteredCollection,
			// and only SQLException is caught.
			return (FilteredCollection) ContentElement.queryById(id, FILTERED_COLLECTION);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the filtered collection %s", id);
			return null;
		}
	}

	/**
	 * @return the stored versions of the article other than the excluded one
	 */
	public List<Article> getOtherVersionArticles(String entityId, String excludedId) {
		try {
			synchronized (Article.DATABASE_LOCK) {
				Dao<Article, String> dao = Article.getDao();
				// Excluding one id within the same entityId leaves the other stored versions; an
				// empty list means no other version is stored.
				return dao.queryBuilder().where()
						.eq("entityId", new SelectArg(SqlType.STRING, entityId))
						.and().ne("id", new SelectArg(SqlType.STRING, excludedId)).query();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to query the other versions of %s", entityId);
			return new ArrayList<Article>();
		}
	}
}
