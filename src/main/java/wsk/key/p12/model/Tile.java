/*
 * Holds one numbered page of an article as its own database row, with the page's TileData and an
 * installed flag. Setters mark the row dirty through _persisted. persist writes the row once per
 * change unless unpersist has been called. Operation ownership goes to a delegate built with the
 * article, or with no owner for rows loaded from the database.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.articlemodel.TileData;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationOwner;
import wsk.key.p12.operation.OperationOwnerDelegate;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.utils.ModificationKey;

/**
 * One page (tile) of a fixed-layout article: what it shows (TileData, parsed from the article
 * XML) and whether its files are installed.
 * Tile downloads are owned by the tile, under the article's key.
 */
@DatabaseTable
public class Tile implements OperationOwner {

	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<Tile, String> _dao = null;

	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Tile, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Tile.class);
		}
		return _dao;
	}

	/** "<article id>::::<index>" */
	@DatabaseField(columnName = "id", id = true)
	private String _id;

	@DatabaseField(columnName = "articleId", foreign = true)
	private Article _article;

	@DatabaseField(columnName = "index")
	private int _index;

	@DatabaseField(columnName = "installed")
	private boolean _installed;

	@DatabaseField(columnName = "tileData", dataType = DataType.SERIALIZABLE)
	private TileData _tileData;

	/**
	 * False means there are changes not yet written; setters clear it and persist sets it again.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);

	/**
	 * Once set it is never cleared, so an unpersisted tile is never written again.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private final OperationOwnerDelegate _operationOwnerDelegate;

	/**
	 * No-argument constructor for ORMLite, which fills the fields from a stored row, so the object
	 * starts out as already persisted and its delegate has no owner.
	 */
	Tile() {
		_persisted.set(true);
		_operationOwnerDelegate = new OperationOwnerDelegate(null);
	}

	public Tile(Article article, int index, TileData tileData) {
		_article = article;
		_index = index;
		// An index of 3 gives the article id, then the separator, then "3".
		_id = article.getId() + Entity.ID_SEPARATOR + index;
		_tileData = tileData;
		_operationOwnerDelegate = new OperationOwnerDelegate(article);
	}

	public String getId() {
		return _id;
	}

	public int getIndex() {
		return _index;
	}

	public synchronized TileData getTileData() {
		return _tileData;
	}

	public synchronized void setTileData(TileData tileData) {
		// Always marks the row dirty, even when the same data is set again.
		_tileData = tileData;
		_persisted.set(false);
	}

	public synchronized boolean isInstalled() {
		return _installed;
	}

	public synchronized void setInstalled(ModificationKey modificationKey, boolean installed) {
		if (_installed != installed) {
			_installed = installed;
			_persisted.set(false);
		}
	}

	/**
	 * Writes the row when it changed; never after unpersist.
	 */
	public void persist() throws SQLException {
		// getAndSet takes the dirty mark before the write, so when two calls run at once only one
		// writes; after unpersist the mark is still taken but nothing is written.
		if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
			synchronized (DATABASE_LOCK) {
				getDao().createOrUpdate(this);
			}
			DpsLog.d(DpsLogCategory.DATABASE, "Tile %s persisted.", _id);
		}
	}

	/**
	 * Stops any later write of this tile, e.g. once its article's tiles are purged.
	 */
	public void unpersist() {
		_unpersisted.set(true);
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

	@Override
	public String toString() {
		return "Tile " + _id;
	}
}
