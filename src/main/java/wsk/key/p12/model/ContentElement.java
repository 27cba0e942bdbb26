/*
 * Models a piece of delivered content whose descriptive fields are ORMLite columns, guarded by the
 * read and write locks inherited from Entity. A lookup by id and type tries the static object
 * cache first, then queries the matching table under that type's database lock. updateWith merges
 * a ContentDescriptor under the write lock, records each changed value as a PropertyChange, clears
 * the persisted flag and signals listeners after unlocking. Entitlement checks use the injected
 * EntitlementService. The refresh and purchase calls go through the operation factory and start a
 * new operation only when no matching one is already running.
 */
package wsk.key.p12.model;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.Entitlement;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.vo.ContentDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.PurchaseOperation;
import wsk.key.p12.operation.RefreshEntitlementsOperation;
import wsk.key.p12.operation.RefreshOffersOperation;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.PrimitiveUtils;

public class ContentElement<T extends ContentElement> extends Entity<T> {

	/**
	 * Returns the element of the given type with this id, or null when neither the cache nor the
	 * table has it. Only Collection, Article, FilteredCollection and Banner are handled; any other
	 * string, including a different capitalisation such as article, yields null.
	 */
	public static ContentElement<?> queryById(String id, String elementType) throws SQLException {

		ContentElement<?> ret = null;

		// A cache hit returns at once, without taking any database lock.
		ContentElement<?> cachedContentElement = queryByIdFromCache(id, elementType);

		if (cachedContentElement != null) {
			ret = cachedContentElement;
		}

		else {

			switch (elementType) {

				case "Collection": {

					// Synchronize on the database lock for this collection,
					// i.e. allow only one query per db table at a time
					synchronized (Collection.DATABASE_LOCK) {

						ret = Collection.getDao().queryForId(id);

					}

					break;

				}

				case "Article": {

					// Synchronize on the database lock for this article,
					// i.e. allow only one query per db table at a time
					synchronized (Article.DATABASE_LOCK) {

						ret = Article.getDao().queryForId(id);

					}

					break;

				}

				case "FilteredCollection": {

					// A filtered collection has no row of its own: its id is mapped to the id of
					// its parent collection, the parent is loaded, and the filtered view is taken
					// from it.
					String parentId = Collection.getCollectionIdFromFilteredCollectionId(id);

					// The result is cast to Collection, so this lookup must return one for the
					// Collection type; a null parent leaves ret null.
					Entity<?> entity = Entity.queryForId(parentId, "Collection");
					if (entity != null) {
						ret = ((Collection) entity).getOrCreateFilteredCollection(id); // check if already instantiated,
						// if not create the filtered
						// collection object
					}

					break;

				}

				case "Banner": {
					synchronized (Banner.DATABASE_LOCK) {

						// Same per-table locking as the Collection and Article branches.
						ret = Banner.getDao().queryForId(id);

					}
					break;
				}
			}// end switch

		}

		return ret;

	}// end method

	/**
	 * Mirrors the switch in queryById but reads only the static cache, returning null on a miss or
	 * an unknown type. Switching on a null elementType throws NullPointerException, and the known
	 * types need _modelObjectCache injected first.
	 */
	private static ContentElement<?> queryByIdFromCache(String id, String elementType) throws SQLException {

		ContentElement<?> ret = null;

		switch (elementType) {

			case "Collection": {

				ret = _modelObjectCache.get(Collection.class, id);

				break;

			}

			case "Article": {

				ret = _modelObjectCache.get(Article.class, id);

				break;

			}

			case "FilteredCollection": {

				String parentId = Collection.getCollectionIdFromFilteredCollectionId(id);

				// Only the parent has to be cached; the filtered child is looked up or built on
				// demand, so a FilteredCollection id hits whenever its parent is cached.
				Collection parent = _modelObjectCache.get(Collection.class, parentId);
				if (parent != null) {
					ret = parent.getOrCreateFilteredCollection(id); // check if already instantiated,
					// if not create the filtered
					// collection object
				}

				break;

			}

			case "Banner": {

				ret = _modelObjectCache.get(Banner.class, id);

				break;
			}

		}// end switch

		return ret;

	}// end method

	/**
	 * The read lock makes this wait for any updateWith holding the write lock, so the reference
	 * seen comes from before or after a whole update.
	 */
	public DynamicSizedImageHref getDynamicThumbnailHref() {
		_readLock.lock();
		try {
			return _thumbnailHref;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<T, String> getInternalDao() throws SQLException {
		return null;
	}

	@DatabaseField(columnName = "title")
	private String _title = null;

	@DatabaseField(columnName = "shortTitle")
	private String _shortTitle = null;

	/**
	 * LONG_STRING lets abstracts longer than a normal string column be stored.
	 */
	@DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING)
	private String _abstract = null;

	@DatabaseField(columnName = "shortAbstract")
	private String _shortAbstract = null;

	@DatabaseField(columnName = "category")
	private String _category = null;

	@DatabaseField(columnName = "author")
	private String _author = null;

	@DatabaseField(columnName = "advertiser")
	private String _advertiser = null;

	@DatabaseField(columnName = "isAd")
	private boolean _isAd = false;

	/**
	 * Stored as a serialized Java object, so DynamicSizedImageHref must stay Serializable and
	 * compatible with rows already written.
	 */
	@DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE)
	private DynamicSizedImageHref _thumbnailHref = null;

	@DatabaseField(columnName = "socialSharingUrl")
	private String _socialSharingUrl = null;

	/**
	 * Product ids are kept as one comma-joined string; for example, [p1, p2] becomes p1,p2, and
	 * getProductIds splits it back into a list.
	 */
	@DatabaseField(columnName = "productIds")
	private String _productIds = null;

	@DatabaseField(columnName = "isUpgradePending")
	private boolean _isUpgradePending = false;

	@DatabaseField(columnName = "importance")
	private String _importance = null;

	// Locks that keep the same operation from being started twice concurrently
	private final Object _refreshEntitlementsLock = new Object();

	private final Object _refreshOffersLock = new Object();

	/**
	 * Each operation kind has its own monitor, so a purchase and an entitlement refresh can start
	 * at the same time even though both check the same current state-changing operation.
	 */
	private final Object _purchaseLock = new Object();

	@DatabaseField(columnName = "department")
	private String _department;

	@DatabaseField(columnName = "authorUrl")
	private String _authorUrl;

	/**
	 * Unlike updateWith, this copies every descriptive field straight from the descriptor, so null
	 * values do land in the fields here. Only the thumbnail and socialShare links are read; other
	 * link keys are ignored.
	 */
	protected ContentElement(ContentDescriptor descriptor) {

		super(descriptor);

		_title = descriptor.title;
		_shortTitle = descriptor.shortTitle;
		_abstract = descriptor.longAbstract;
		_shortAbstract = descriptor.shortAbstract;

		_category = descriptor.category;
		_department = descriptor.department;
		_author = descriptor.author;
		_authorUrl = descriptor.authorUrl;

		_isAd = PrimitiveUtils.safeAssign(descriptor.isAd);

		// A null list stays null, which getProductIds later reports as an empty list.
		_productIds = descriptor.productIds != null ? Joiner.on(',').join(descriptor.productIds) : null;
		_importance = descriptor.importance;
		_advertiser = descriptor.advertiser;

		if (descriptor.links != null) {
			Map<String, LinkDescriptor> links = descriptor.links;
			if (links.containsKey("thumbnail")) {
				_thumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
			}
			if (links.containsKey("socialShare")) {
				_socialSharingUrl = links.get("socialShare").href;
			}
		}

	}

	/**
	 * Accepts only a ContentDescriptor. The base fields are merged with silent set to true, so the
	 * base class fires no signal and listeners get one combined list covering both levels.
	 */
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object modifier,
	                                          EntityDescriptor untypedDescriptor, boolean silent) {

		if (!(untypedDescriptor instanceof ContentDescriptor)) {
			throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
		}

		ContentDescriptor descriptor = (ContentDescriptor) untypedDescriptor;

		_writeLock.lock();

		// changes begins with whatever the Entity fields produced, and the checks below append to
		// it.
		List<PropertyChange<T>> changes = super.updateWith(modificationKey, modifier, untypedDescriptor, true);

		try {

			// A null descriptor value means keep the current one, so an update never clears a
			// field, and an equal value adds no change. For example, a stored title A and a
			// descriptor title B give one change from A to B.
			if (descriptor.title != null && !descriptor.title.equals(_title)) {
				changes.add(new PropertyChange<T>((T) this, "title", _title, descriptor.title, null));
				_title = descriptor.title;
			}

			if (descriptor.shortTitle != null && !descriptor.shortTitle.equals(_shortTitle)) {
				changes.add(new PropertyChange<T>((T) this, "shortTitle", _shortTitle, descriptor.shortTitle, null));
				_shortTitle = descriptor.shortTitle;
			}

			if (descriptor.longAbstract != null && !descriptor.longAbstract.equals(_abstract)) {
				changes.add(new PropertyChange<T>((T) this, "abstract", _abstract, descriptor.longAbstract, null));
				_abstract = descriptor.longAbstract;
			}

			if (descriptor.shortAbstract != null && !descriptor.shortAbstract.equals(_shortAbstract)) {
				changes.add(new PropertyChange<T>((T) this, "shortAbstract", _shortAbstract, descriptor.shortAbstract,
						null));
				_shortAbstract = descriptor.shortAbstract;
			}

			if (descriptor.category != null && !descriptor.category.equals(_category)) {
				changes.add(new PropertyChange<T>((T) this, "category", _category, descriptor.category, null));
				_category = descriptor.category;
			}

			if (descriptor.department != null && !descriptor.department.equals(_department)) {
				changes.add(new PropertyChange<T>((T) this, "department", _department, descriptor.department, null));
				_department = descriptor.department;
			}

			if (descriptor.author != null && !descriptor.author.equals(_author)) {
				changes.add(new PropertyChange<T>((T) this, "author", _author, descriptor.author, null));
				_author = descriptor.author;
			}

			if (descriptor.authorUrl != null && !descriptor.authorUrl.equals(_authorUrl)) {
				changes.add(new PropertyChange<T>((T) this, "authorUrl", _authorUrl, descriptor.authorUrl, null));
				_authorUrl = descriptor.authorUrl;
			}

			if (descriptor.advertiser != null && !descriptor.advertiser.equals(_advertiser)) {
				changes.add(new PropertyChange<T>((T) this, "advertiser", _advertiser, descriptor.advertiser, null));
				_advertiser = descriptor.advertiser;
			}

			// isAd is a Boolean here: null is skipped, and any other value is unboxed for the
			// comparison.
			if (descriptor.isAd != null && (_isAd != descriptor.isAd)) {
				changes.add(new PropertyChange<T>((T) this, "isAd", _isAd, descriptor.isAd, null));
				_isAd = descriptor.isAd;
			}

			// Lists are compared through their joined form, so order matters: stored p1,p2 with
			// new [p2, p1] counts as a change, while [p1, p2] does not. The old value is reported
			// as a list via getProductIds.
			if (descriptor.productIds != null) {
				String newProductIds = Joiner.on(',').join(descriptor.productIds);
				if (!newProductIds.equals(_productIds)) {
					changes.add(new PropertyChange<T>((T) this, "productIds", getProductIds(), descriptor.productIds,
							null));
					_productIds = newProductIds;
				}
			}

			if (descriptor.importance != null && !descriptor.importance.equals(_importance)) {
				changes.add(new PropertyChange<T>((T) this, "importance", _importance, descriptor.importance, null));
				_importance = descriptor.importance;
			}

			// A link key missing from the map leaves the stored value as it is; thumbnails are
			// compared with DynamicSizedImageHref.equals.
			if (descriptor.links != null) {
				Map<String, LinkDescriptor> links = descriptor.links;
				if (links.containsKey("thumbnail")) {
					DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("thumbnail"));
					if (!newValue.equals(_thumbnailHref)) {
						changes.add(new PropertyChange<T>((T) this, "thumbnailHref", _thumbnailHref, newValue, null));
						_thumbnailHref = newValue;
					}
				}
				if (links.containsKey("socialShare")) {
					String newValue = links.get("socialShare").href;
					if (!newValue.equals(_socialSharingUrl)) {
						changes.add(
								new PropertyChange<T>((T) this, "socialSharingUrl", _socialSharingUrl, newValue, null));
						_socialSharingUrl = newValue;
					}
				}
			}

			// Any change, including one from the base class, clears the persisted flag, marking
			// the element as differing from its stored row.
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		}

		finally {

			// The signal is sent after unlocking, so listeners on other threads that read this
			// element do not wait behind the write lock.
			_writeLock.unlock();

			// With silent set, nothing is dispatched and the caller gets the list to send itself.
			if (!changes.isEmpty() && !silent) {
				_changedSignal.dispatch(changes);
			}

		}

		return changes;

	}

	public String getTitle() {

		_readLock.lock();

		try {
			return _title;
		}

		finally {
			_readLock.unlock();
		}

	}

	public String getShortTitle() {

		_readLock.lock();

		try {
			return _shortTitle;
		}

		finally {
			_readLock.unlock();
		}

	}

	public String getAbstract() {

		_readLock.lock();

		try {
			return _abstract;
		}

		finally {
			_readLock.unlock();
		}

	}

	public String getShortAbstract() {

		_readLock.lock();

		try {
			return _shortAbstract;
		}

		finally {
			_readLock.unlock();
		}

	}

	public String getCategory() {

		_readLock.lock();

		try {
			return _category;
		}

		finally {
			_readLock.unlock();
		}

	}

	public String getDepartment() {

		_readLock.lock();

		try {
			return _department;
		}

		finally {
			_readLock.unlock();
		}

	}

	public String getAuthor() {

		_readLock.lock();

		try {
			return _author;
		}

		finally {
			_readLock.unlock();
		}

	}

	public String getAdvertiser() {

		_readLock.lock();

		try {
			return _advertiser;
		}

		finally {
			_readLock.unlock();
		}

	}

	public boolean isAd() {

		_readLock.lock();

		try {
			return _isAd;
		}

		finally {
			_readLock.unlock();
		}

	}

	public boolean isUpgradePending() {

		_readLock.lock();

		try {
			return _isUpgradePending;
		}

		finally {
			_readLock.unlock();
		}

	}

	/**
	 * Builds a new mutable list on each call. Empty entries are dropped: a,,b gives [a, b], and an
	 * empty string gives an empty list, as does a null field.
	 */
	public List<String> getProductIds() {

		_readLock.lock();

		try {

			if (_productIds != null) {

				List<String> list = Lists.newArrayList(Splitter.on(',').omitEmptyStrings().split(_productIds));
				return list;

			} else {

				return new ArrayList<String>();

			}

		}

		finally {

			_readLock.unlock();

		}

	}

	/**
	 * Return a string flagging the importance of the items.
	 */
	public String getImportance() {

		_readLock.lock();

		try {
			return _importance;
		}

		finally {
			_readLock.unlock();
		}

	}

	/**
	 * Returns true if the user is currently entitled to view the content of this item.
	 */
	public boolean isEntitled() {

		// The element counts as entitled only when an entitlement exists for these product ids and
		// it reports isEntitlement as true; hasEntitlement below checks only that one exists.
		Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds());
		return entitlement != null && entitlement.isEntitlement();

	}

	/**
	 * Returns true if there is already an entitlement available for this item
	 */
	public boolean hasEntitlement() {

		return _entitlementService.getExistingEntitlement(getProductIds()) != null;

	}

	/**
	 * Returns the running state-changing operation if it is an entitlement refresh. Otherwise a
	 * new one is created and started on the executor, even while another state-changing operation
	 * such as a purchase is running.
	 */
	public RefreshEntitlementsOperation refreshEntitlements() {
		synchronized (_refreshEntitlementsLock) {
			Operation ret = getCurrentStateChangingOperation();

			if (ret instanceof RefreshEntitlementsOperation) {
				ret = (RefreshEntitlementsOperation) ret;
			} else {
				ret = _operationFactory.createRefreshEntitlementsOperation(this);

				try {
					ret.start(_executor);
				} catch (Operation.DoubleStartException e) {
					// A DoubleStartException is only logged; the new operation is still returned.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
			}

			return (RefreshEntitlementsOperation) ret;
		}
	}

	/**
	 * @return always a valid RefreshOffersOperation, returns the current operation if available, otherwise a new
	 * operation
	 */
	public RefreshOffersOperation refreshOffers() {
		synchronized (_refreshOffersLock) {
			RefreshOffersOperation ret = null;

			// Return the first running RefreshOffersOperation, if any
			for (Map.Entry<String, Operation<?>> op : getCurrentOperations().entrySet()) {

				// All current operations are scanned, not only the state-changing one; which match
				// counts as first depends on the map's iteration order.
				if (op.getValue() instanceof RefreshOffersOperation) {
					ret = (RefreshOffersOperation) op.getValue();
					break;
				}
			}

			// If we did not find a running op, create a new one
			if (ret == null) {
				ret = _operationFactory.createRefreshOffersOperation(this);
				try {
					ret.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
			}

			return ret;
		}
	}

	/**
	 * Works like refreshEntitlements. A running PurchaseOperation is returned as it is, even when
	 * productId or activity differ from this call's arguments.
	 */
	public PurchaseOperation purchase(String productId, DpsActivity activity) {
		synchronized (_purchaseLock) {
			Operation ret = getCurrentStateChangingOperation();
			if (ret instanceof PurchaseOperation) {
				ret = (PurchaseOperation) ret;
			} else {
				ret = _operationFactory.createPurchaseOperation(this, productId, activity);
				try {
					ret.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
			}
			return (PurchaseOperation) ret;
		}
	}

	@Override
	protected Object getDatabaseLock() {
		DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
		return null;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return null;
	}

	/**
	 * Set by the members injector; isEntitled and hasEntitlement dereference it, so it must be
	 * injected before either is called.
	 */
	@Inject
	EntitlementService _entitlementService;

	/**
	 * Static and shared by all elements; ContentElement$$StaticInjection.inject sets it, and the
	 * cache lookups read it.
	 */
	@Inject
	static ModelObjectCache _modelObjectCache;

	/**
	 * Package-private no-arg constructor used by the inject adapter's get; ORMLite also needs a
	 * no-argument constructor to build the rows it reads.
	 */
	ContentElement() {
		super();
	}

}
