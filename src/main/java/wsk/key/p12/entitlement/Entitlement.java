/*
 * Maps one entitlement row in the local database through ORMLite. A grant is built from a server
 * descriptor, checked for expiry from its timestamp and duration, and written or deleted under one
 * shared lock. The DAO is created lazily from the injected persistence manager. A non-entitlement
 * marker has no product id or ticket. persist and unpersist skip it, and isExpired always reports
 * it expired.
 */
package wsk.key.p12.entitlement;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.persistence.PersistenceManager;

/**
 * A stored grant of one product to this user, with the signed ticket that proves it to the
 * delivery service. A non-entitlement is an in-memory marker that the server was asked and did
 * not grant the product; it is never stored.
 */
@DatabaseTable
public class Entitlement {

	/**
	 * Static injection: this must be set before the first getDao call, or that call fails.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call and then shared by every entitlement.
	 */
	static Dao<Entitlement, String> _dao = null;

	/**
	 * Serialises writes and deletes of entitlement rows across all instances.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Entitlement, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Entitlement.class);
		}
		return _dao;
	}

	@DatabaseField(columnName = "productId", id = true)
	private String _productId;

	/**
	 * Stored as one serialized Java list, so the column holds bytes rather than one row per
	 * source.
	 */
	@DatabaseField(columnName = "sources", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _sources = new ArrayList<String>();

	@DatabaseField(columnName = "accessTicket", dataType = DataType.LONG_STRING)
	private String _accessTicket;

	/** Seconds. */
	@DatabaseField(columnName = "duration")
	private long _duration;

	/** Milliseconds. */
	@DatabaseField(columnName = "timeStamp")
	private long _timeStamp;

	@DatabaseField(columnName = "signature")
	private String _signature;

	@DatabaseField(columnName = "signingKeyId")
	private String _signingKeyId;

	/** Stored rows are always grants. */
	private boolean _isEntitlement = true;

	/** Used by ORMLite for stored grants. */
	Entitlement() {
	}

	public Entitlement(EntitlementDescriptor descriptor) {
		_productId = descriptor.productId;
		if (descriptor.sources != null) {
			// Copies the list so later changes to the descriptor do not reach this grant; a null
			// list keeps the empty default.
			_sources = new ArrayList<String>(descriptor.sources);
		}
		_accessTicket = descriptor.accessTicket;
		_duration = descriptor.duration;
		_timeStamp = descriptor.timeStamp;
		_signature = descriptor.signature;
		_signingKeyId = descriptor.signingKeyId;
	}

	/**
	 * A marker for a product the user is known not to own.
	 */
	public static Entitlement createNonEntitlement() {
		Entitlement marker = new Entitlement();
		marker._isEntitlement = false;
		return marker;
	}

	public String getProductId() {
		return _productId;
	}

	/**
	 * A mutable copy of the sources; never null.
	 */
	public synchronized List<String> getSources() {
		// Copies under the monitor so callers can change the result without touching this grant; a
		// null field still yields an empty list.
		return _sources == null ? new ArrayList<String>() : new ArrayList<String>(_sources);
	}

	public synchronized void setSources(List<String> sources) {
		_sources = sources == null ? new ArrayList<String>() : new ArrayList<String>(sources);
	}

	public boolean isEntitlement() {
		return _isEntitlement;
	}

	/**
	 * True once the grant's duration has passed since it was received. A marker has no grant and
	 * counts as expired.
	 */
	public boolean isExpired() {
		if (!_isEntitlement) {
			return true;
		}
		// The duration is in seconds and is converted to milliseconds. For example, timeStamp
		// 1,000,000 and duration 3,600 expire after 4,600,000 ms. At exactly 4,600,000 the grant
		// still holds because the comparison is strict.
		return System.currentTimeMillis() > _timeStamp + _duration * 1000L;
	}

	public String getAccessTicket() {
		return _accessTicket;
	}

	public String getSignature() {
		return _signature;
	}

	public String getSigningKeyId() {
		return _signingKeyId;
	}

	/**
	 * Stores the grant; markers are never stored. Failures are logged.
	 */
	public void persist() {
		if (!_isEntitlement) {
			return;
		}
		try {
			synchronized (DATABASE_LOCK) {
				// createOrUpdate keys on the product id, so persisting the same product again
				// replaces its row.
				getDao().createOrUpdate(this);
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist the entitlement for %s", _productId);
		}
	}

	/**
	 * Removes the stored grant. Failures are logged.
	 */
	public void unpersist() {
		if (!_isEntitlement) {
			return;
		}
		try {
			synchronized (DATABASE_LOCK) {
				// Deletes by product id only, so any stored row for this product goes, whatever
				// its content.
				getDao().deleteById(_productId);
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove the entitlement for %s", _productId);
		}
	}
}
