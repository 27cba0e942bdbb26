/*
 * Stores a publication's title, getEntity and logo hrefs, social-sharing flag, and a foreign
 * reference to the element that holds its top-level content. A new publication is built from a
 * descriptor, and postConstruct then creates and persists its top-level collection. Later
 * descriptors go through updateWith, which compares the fields under the write lock and records
 * the differences as PropertyChanges. Getters read under the read lock, and getTopLevelContent
 * reloads the stored element on its first call.
 */
package wsk.key.p12.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.ContentDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.model.vo.PublicationDescriptor;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.PrimitiveUtils;

/**
 * Mapped through ORMLite, and only the fields marked DatabaseField are stored.
 */
@DatabaseTable
public class Publication extends Entity<Publication>{
	/**
	 * These are static, so the static injection sets them once for the whole class; getDao and
	 * getTopLevelContentDescriptor depend on them.
	 */
	@Inject static DeviceUtils _deviceUtils;
	@Inject static PersistenceManager _persistenceManager;
	
	/**
	 * Created on the first getDao call and reused after that; getInternalDao returns this same
	 * DAO.
	 */
	static Dao<Publication,String> _dao = null;
	public static Dao<Publication,String> getDao() throws SQLException{
		if(_dao == null){
			_dao = _persistenceManager.createDao(Publication.class, "Publication");
		}
		return _dao;
	}
	
	public static final Object DATABASE_LOCK = new Object();
	
	@Inject EntityFactory _entityFactory;
	@Inject EntityDeliveryServiceParser _entityParser;
	
	/**
	 * Stored as a foreign column that holds the element's id, so a loaded publication carries only
	 * that id until getTopLevelContent queries the full row.
	 */
	@DatabaseField(columnName = "topLevelContent", foreign = true) private CollectionElement _topLevelContent;
	/**
	 * Kept in memory only and never persisted, so it is null on publications loaded from the
	 * database.
	 */
	private ContentDescriptor _topLevelContentDescriptor = null;
	
	Publication() {}
	public Publication(PublicationDescriptor publicationDescriptor) {
		super(publicationDescriptor);
		
		_title = publicationDescriptor.title;
		
		_isSocialSharingEnabled = PrimitiveUtils.safeAssign(publicationDescriptor.socialSharingEnabled);
		
		// A new publication has no stored element to query, so it is marked as loaded; otherwise
		// getTopLevelContent would replace the element that postConstruct sets.
		_hasLoadedTopLevelContent.set(true);
		
		Map<String, LinkDescriptor> links = publicationDescriptor.links;
		if((links != null) && (links.containsKey("getEntity")))
			_getEntityHref = links.get("getEntity").href;

		if((publicationDescriptor.links != null) && (publicationDescriptor.links.containsKey("logo")))
			_logoHref = publicationDescriptor.links.get("logo").href;
		
		// The descriptor gets this publication's id before postConstruct turns it into a
		// collection; a missing descriptor is logged only for publications that are not shells.
		_topLevelContentDescriptor = getTopLevelContentDescriptor(publicationDescriptor);
		if(_topLevelContentDescriptor == null){
			if(!publicationDescriptor.isShell)
				DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
		} else {
			_topLevelContentDescriptor.publicationId = getId();
		}
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		
		// Registers this instance in the DAO's ModelObjectCache under its id; if this fails, the
		// error is only logged and the top-level content is still built.
		try {
			((ModelObjectCache)getDao().getObjectCache()).silentPut(Publication.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
		}
		
		// The collection is persisted before the element that refers to it, so the element's
		// foreign reference points at a stored row; a failure in either step is only logged.
		if(_topLevelContentDescriptor != null){
			Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)_topLevelContentDescriptor);
			_topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);
			
			try {
				collection.persist();
				_topLevelContent.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
			}
		}
	}

	/***************************
	 *  Persisted Fields
	 ***************************/
	
	@DatabaseField(columnName = "getEntityHref") private String _getEntityHref = null;
	@DatabaseField(columnName = "title") private String _title;
	@DatabaseField(columnName = "isSocialSharingEnabled") private boolean _isSocialSharingEnabled;
	@DatabaseField(columnName = "logo")	private String _logoHref;

	/**********************************
	 *  Entity<Publication> Overrides
	 **********************************/
	
	@Override
	protected Dao<Publication, String> getInternalDao() throws SQLException {
		return getDao();
	}
	
	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public String getType() {
		return "Publication";
	}

	@Override
	public List<PropertyChange<Publication>> updateWith(ModificationKey modificationKey, Object source, EntityDescriptor md, boolean logChanges) {
		if(!(md instanceof PublicationDescriptor))
			throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
		PublicationDescriptor publicationDescriptor = (PublicationDescriptor)md;
		
		List<PropertyChange<Publication>> changes;
		_writeLock.lock();
		try {
			// The base class first adds its changes for the shared Entity fields, and the checks
			// below add to the same list.
			changes =  super.updateWith(modificationKey, source, md, true);
		
			// A field changes only when the descriptor gives a value that is not null and differs
			// from the stored one, so a partial descriptor leaves other fields alone. For example,
			// title "A" against a stored "B" records one change from "B" to "A".
			if((publicationDescriptor.title != null) && (!publicationDescriptor.title.equals(_title))){
				changes.add(new PropertyChange<Publication>(this, "title", _title, publicationDescriptor.title, source));
				_title = publicationDescriptor.title;
			}
	
			if((publicationDescriptor.socialSharingEnabled!= null) && (!publicationDescriptor.socialSharingEnabled.equals(_isSocialSharingEnabled))){
				changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", _isSocialSharingEnabled, publicationDescriptor.socialSharingEnabled, source));
				_isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
			}
			
			Map<String, LinkDescriptor> links = publicationDescriptor.links;
			if((links != null) && (links.containsKey("getEntity"))){
				String getEntityHrefTemp = publicationDescriptor.links.get("getEntity").href;
				
				if(!getEntityHrefTemp.equals(_getEntityHref)){
					changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, getEntityHrefTemp, source));
					_getEntityHref = getEntityHrefTemp;
				}
			}
			
			CollectionDescriptor cd = getTopLevelContentDescriptor(publicationDescriptor);
			if(cd == null){
				DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
			}
			
			// The element is replaced when there is none yet or when the descriptor's entityId
			// differs from the current element's content entity id; in that case the old element
			// becomes the change's old value.
			if((cd != null) && ((getTopLevelContent() == null) || (!cd.entityId.equals(getTopLevelContent().getContentElement().getEntityId())))){
				CollectionElement oldTopLevel = getTopLevelContent();
				Collection collection = _entityFactory.getOrCreateFilteredCollection(cd);
				_topLevelContent = _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);
				
				try {
					collection.persist();
					_topLevelContent.persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
				}
				
				changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel, _topLevelContent, source));
			}
			
			String logoHref = getLogoHrefFromDesc((PublicationDescriptor)md);
			if((logoHref != null) && !logoHref.equals(_logoHref)){
				changes.add(new PropertyChange<Publication>(this, "logo", _logoHref, logoHref, source));
				_logoHref = logoHref;
			}
			
			// Any recorded change, including those from the base class, marks the object as no
			// longer matching its stored row.
			if(!changes.isEmpty())
				_persisted.set(false);
		}finally{
			_writeLock.unlock();
		}
		// Dispatched once, after the unlock; the fourth argument silences it as in the base classes.
		if(!changes.isEmpty() && !logChanges)
			_changedSignal.dispatch(changes);
		return changes;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream in) throws EntityDeliveryServiceParserException {
		return _entityParser.parsePublication(in);
	}
	
	/********************
	 *  Getters
	 ********************/
	
	private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
	
	/**
	 * @return the title of this publication
	 */
	public String getTitle() {
		_readLock.lock();
		try{
			return _title;
		}finally{
			_readLock.unlock();
		}
	}
	/**
	 * @return the identifier for this publication for querying in the getEntity format
	 */
	public String getGetEntityHref() {
		_readLock.lock();
		try{
			return _getEntityHref;
		}finally{
			_readLock.unlock();
		}
	}
	
	/**
	 * @return the top level content for the app store
	 */
	public CollectionElement getTopLevelContent() {
		// getAndSet lets only the first caller replace the id-only element with its full row. A
		// failed query is logged and the id-only object stays in place, and the reload itself
		// happens outside the read lock.
		if(!_hasLoadedTopLevelContent.getAndSet(true)){
			if(_topLevelContent!=null){
				try {
					_topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
				}
			}
		}
		
		_readLock.lock();
		try{
			return _topLevelContent;
		}finally{
			_readLock.unlock();
		}
	}
	
	/**
	 * @return the identifier to get a logo for this entity
	 */
	public String getLogoHref() {
		_readLock.lock();
		try{
			return _logoHref;
		}finally{
			_readLock.unlock();
		}
	}
	/*****************
	 * Misc
	 ******************/
	
	@Override
	public boolean isSimilar(EntityDescriptor ed) {
		// If the base check fails, the logo hrefs and the top-level self hrefs must both match,
		// and two nulls count as equal. A descriptor of another type causes a ClassCastException.
		if(super.isSimilar(ed)) return true;
		
		PublicationDescriptor pd = (PublicationDescriptor)ed;
		CollectionDescriptor tlcd = getTopLevelContentDescriptor(pd);
		return 
				Objects.equal(getLogoHref(), getLogoHrefFromDesc(pd)) && 
				Objects.equal((_topLevelContentDescriptor == null)?null:_topLevelContentDescriptor.selfHref, (tlcd == null)?null:tlcd.selfHref) 
		;
	}
	
	/**
	 * Checks the general, tablet and phone browse-page links first, then the general, tablet and
	 * phone embedded descriptors, and tablet entries count only on a tablet. For example, on a
	 * phone whose links hold only the tablet and phone pages, the phone link is used. Neither map
	 * is checked for null.
	 */
	public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor pd) {
		return 
			(pd.links.containsKey("topLevelContentBrowsePage"))?
				linkToCollectionDesc(pd.links.get("topLevelContentBrowsePage")):
			(_deviceUtils.isTablet() && (pd.links.containsKey("topLevelTabletContentBrowsePage")))?
				linkToCollectionDesc(pd.links.get("topLevelTabletContentBrowsePage")):
			(pd.links.containsKey("topLevelPhoneContentBrowsePage"))?
				linkToCollectionDesc(pd.links.get("topLevelPhoneContentBrowsePage")):
			
			(pd.topLevelContent.containsKey("topLevelContent"))?
				pd.topLevelContent.get("topLevelContent"):
			(_deviceUtils.isTablet() && (pd.topLevelContent.containsKey("topLevelTabletContent")))?
				pd.topLevelContent.get("topLevelTabletContent"):
			(pd.topLevelContent.containsKey("topLevelPhoneContent"))?
				pd.topLevelContent.get("topLevelPhoneContent"):
		null;
	}
	
	/**
	 * Turns a link into a shell descriptor: the href serves as the self href and as both the self
	 * and latestVersion links, and the id and name come from the link's extra data.
	 */
	private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink){
		CollectionDescriptor cDesc = new CollectionDescriptor();
		cDesc.selfHref = tlcLink.href;
		cDesc.entityId = (String)tlcLink.otherData.get("entityId");
		cDesc.name = (String)tlcLink.otherData.get("entityName");
		
		Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
		LinkDescriptor linkDesc = new LinkDescriptor();
		linkDesc.name = "self";
		linkDesc.href = tlcLink.href;
		links.put("self", linkDesc);
		links.put("latestVersion", linkDesc);

		cDesc.links = links;
		cDesc.isShell = true;
		
		return cDesc;
	}
		
	/**
	 * Returns null when there is no links map or no logo link, and updateWith treats that as no
	 * change.
	 */
	private String getLogoHrefFromDesc(PublicationDescriptor publicationDescriptor) {
		if((publicationDescriptor.links != null) && (publicationDescriptor.links.containsKey("logo"))){
			LinkDescriptor ld = publicationDescriptor.links.get("logo");
			return ld.href;
		}
		return null;
	}
}
