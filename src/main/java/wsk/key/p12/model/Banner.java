/*
 * Stores one banner row through ORMLite, built from a BannerDescriptor and kept current by
 * updateWith. The constructor and updateWith both parse the tap action with TapAction.parse and
 * keep the url. updateWith collects changes under the write lock, marks the row unsaved and
 * dispatches once after unlocking. postConstruct registers the instance in the DAO's object cache,
 * and getDao shares one DAO that is created on first use.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.vo.BannerDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ModificationKey;

/**
 * Persisted banner entity: a card that, when tapped, may open a web link.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {

	/**
	 * What a tap on the banner does.
	 */
	public enum TapAction {
		NONE("none"), WEB_LINK("webLink");

		public final String parseValue;

		TapAction(String parseValue) {
			this.parseValue = parseValue;
		}

		/**
		 * Unknown or missing values mean the banner does nothing when tapped.
		 */
		public static TapAction parse(String value) {
			for (TapAction action : values()) {
				// equalsIgnoreCase accepts any casing, so "WEBLINK" gives WEB_LINK; a null value
				// matches nothing and falls through to NONE.
				if (action.parseValue.equalsIgnoreCase(value)) {
					return action;
				}
			}
			return NONE;
		}
	}

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call and reused after that.
	 */
	static Dao<Banner, String> _dao = null;

	/**
	 * Returned by getDatabaseLock, so the superclass can lock Banner table work on it.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Banner, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Banner.class, "Banner");
		}
		return _dao;
	}

	@DatabaseField(columnName = "tapAction")
	private TapAction _tapAction = TapAction.NONE;

	/**
	 * The banner's "url" field: the page a WEB_LINK tap opens.
	 */
	@DatabaseField(columnName = "webLinkUrl")
	private String _webLinkUrl;

	Banner() {
		super();
	}

	public Banner(BannerDescriptor descriptor) {
		super(descriptor);
		_tapAction = TapAction.parse(descriptor.tapAction);
		// The url is kept whatever the tap action is, even when it is NONE.
		_webLinkUrl = descriptor.url;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// A failure to register is logged and otherwise ignored.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(Banner.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
		}
	}

	@Override
	public String getType() {
		return "Banner";
	}

	@Override
	protected Dao<Banner, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	/**
	 * Banners are only ever delivered inside a collection's elements; they have no entity
	 * document of their own to parse.
	 */
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return null;
	}

	@Override
	public List<PropertyChange<Banner>> updateWith(ModificationKey modificationKey, Object caller,
	                                              EntityDescriptor untypedDescriptor, boolean silent) {
		if (!(untypedDescriptor instanceof BannerDescriptor)) {
			throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
		}
		BannerDescriptor descriptor = (BannerDescriptor) untypedDescriptor;
		List<PropertyChange<Banner>> changes;
		_writeLock.lock();
		try {
			// silent is true, so the superclass doesn't dispatch; its list is extended here and
			// dispatched once below.
			changes = super.updateWith(modificationKey, caller, descriptor, true);
			// A missing tapAction keeps the current one, but an unknown string parses to NONE and
			// replaces it.
			if (descriptor.tapAction != null) {
				TapAction tapAction = TapAction.parse(descriptor.tapAction);
				if (tapAction != _tapAction) {
					changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, caller));
					_tapAction = tapAction;
				}
			}
			// A null url keeps the stored one, so an update can't clear it.
			if (descriptor.url != null && !descriptor.url.equals(_webLinkUrl)) {
				changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, descriptor.url, caller));
				_webLinkUrl = descriptor.url;
			}
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// Dispatched after the lock is released, and only when something changed and silent is
		// false.
		if (!changes.isEmpty() && !silent) {
			_changedSignal.dispatch(changes);
		}
		return changes;
	}

	public TapAction getTapAction() {
		_readLock.lock();
		try {
			return _tapAction;
		} finally {
			_readLock.unlock();
		}
	}

	public String getWebLinkUrl() {
		_readLock.lock();
		try {
			return _webLinkUrl;
		} finally {
			_readLock.unlock();
		}
	}
}
