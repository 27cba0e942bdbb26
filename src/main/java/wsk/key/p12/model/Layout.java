/*
 * Stores a browse-page layout as an ORMLite row and keeps it up to date from delivery-service
 * descriptors. A descriptor's card templates are held until postConstruct, where the injected
 * factory turns them into CardTemplate entities and LayoutCardTemplate join rows. updateWith
 * compares each grid field with the stored value, records a PropertyChange for every difference,
 * and then replaces the template set. The caller receives the changes on the changed signal, and a
 * different template set fires the invalidate signal. Field reads and writes go through the
 * entity's read and write locks, and the join list is loaded lazily from the database.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.LayoutCardTemplate;
import wsk.key.p12.model.vo.CardTemplateDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.IslandDescriptor;
import wsk.key.p12.model.vo.LayoutDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.operation.refresh.EntityRefreshOperation;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ModificationKey;

/**
 * Persisted browse-page layout: the grid (cells per row, margins, gutter, cell aspect ratio), its
 * background, its islands and the card templates its cards may use.
 */
@DatabaseTable
public class Layout extends Entity<Layout> {

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Shared by all Layout instances, and created on the first getDao call.
	 */
	static Dao<Layout, String> _dao = null;

	/**
	 * The monitor that getDatabaseLock returns to the base entity for its database work on this
	 * table.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Layout, String> getDao() throws SQLException {
		if (_dao == null) {
			// Needs the injected static _persistenceManager to be set before the first call.
			_dao = _persistenceManager.createDao(Layout.class, "Layout");
		}
		return _dao;
	}

	@Inject
	EntityFactory _entityFactory;

	@Inject
	EntityDeliveryServiceParser _entityParser;

	/***************************
	 *  Persisted Fields
	 ***************************/

	@DatabaseField(columnName = "cellsPerRow")
	private int _cellsPerRow;

	@DatabaseField(columnName = "backgroundColor")
	private int _backgroundColor;

	@DatabaseField(columnName = "useBackgroundImage")
	private boolean _useBackgroundImage;

	@DatabaseField(columnName = "lateralMargin")
	private String _lateralMargin;

	@DatabaseField(columnName = "topMargin")
	private String _topMargin;

	@DatabaseField(columnName = "gutter")
	private String _gutter;

	@DatabaseField(columnName = "layoutType")
	private String _layoutType;

	@DatabaseField(columnName = "cellAspectRatio")
	private float _cellAspectRatio;

	/**
	 * Stored as a serialized blob, so the island list is read and written as one value.
	 */
	@DatabaseField(columnName = "islands", dataType = DataType.SERIALIZABLE)
	private ArrayList<IslandDescriptor> _islands;

	/***************************
	 *  In-memory state
	 ***************************/

	/**
	 * Card template descriptors waiting for postConstruct, where the factory is available.
	 */
	private List<CardTemplateDescriptor> _cardTemplateDescriptors;

	private List<LayoutCardTemplate> _cardTemplates;

	private SignalFactory.SignalImpl<Void> _invalidateSignal;

	Layout() {
		super();
	}

	public Layout(LayoutDescriptor descriptor) {
		super(descriptor);
		_cellsPerRow = descriptor.cellsPerLine;
		_backgroundColor = descriptor.backgroundColor;
		// A missing flag counts as false, here and in updateWith.
		_useBackgroundImage = descriptor.useBackgroundImage != null && descriptor.useBackgroundImage;
		_lateralMargin = descriptor.lateralMargin;
		_topMargin = descriptor.topMargin;
		_gutter = descriptor.gutter;
		_layoutType = descriptor.layoutType;
		_cellAspectRatio = descriptor.cellAspectRatio;
		_islands = descriptor.islands;
		// These are held only until postConstruct, because _entityFactory is injected after
		// construction.
		_cardTemplateDescriptors = getCardTemplateDescriptors(descriptor);
	}

	/**
	 * Full templates embedded in the descriptor, else the shells of its "cardTemplates" link.
	 */
	@SuppressWarnings("unchecked")
	private static List<CardTemplateDescriptor> getCardTemplateDescriptors(LayoutDescriptor descriptor) {
		if (descriptor.cardTemplates != null) {
			return descriptor.cardTemplates;
		}
		// A link whose otherData has no "cardTemplates" entry gives null as well. A null result
		// makes updateWith leave the current templates alone.
		if (descriptor.links != null && descriptor.links.containsKey("cardTemplates")) {
			LinkDescriptor link = descriptor.links.get("cardTemplates");
			if (link.otherData != null) {
				return (List<CardTemplateDescriptor>) link.otherData.get("cardTemplates");
			}
		}
		return null;
	}

	@Override
	public void postConstruct() {
		// The base set-up runs before the signal is created, and the templates are set only after
		// the layout is cached.
		super.postConstruct();
		_invalidateSignal = _signalFactory.createSignal();
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(Layout.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
		}
		if (_cardTemplateDescriptors != null) {
			setCardTemplates(_cardTemplateDescriptors);
			// Cleared so the descriptors are applied only once. Later template changes arrive
			// through updateWith.
			_cardTemplateDescriptors = null;
		}
	}

	/**
	 * Replaces the layout's card templates by those the descriptors name, storing the joins.
	 * Answers whether the set of templates changed.
	 */
	private boolean setCardTemplates(List<CardTemplateDescriptor> descriptors) {
		List<LayoutCardTemplate> oldTemplates = getCardTemplates();
		List<CardTemplate> templates = new ArrayList<CardTemplate>();
		for (CardTemplateDescriptor descriptor : descriptors) {
			CardTemplate template = _entityFactory.getOrCreateCardTemplate(descriptor);
			// A template that fails to persist is logged and still joined to the layout.
			try {
				template.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist CardTemplate %s", template.getId());
			}
			templates.add(template);
		}

		List<LayoutCardTemplate> newTemplates = new ArrayList<LayoutCardTemplate>();
		// Templates are matched by equals against the old joins, and a matched join is reused.
		// Example: old [A, B] and new [B, C] keep B's join, create C's, delete A's, and report
		// changed, since C is new. A reordering [B, A] reports no change.
		boolean changed = oldTemplates.size() != templates.size();
		for (CardTemplate template : templates) {
			LayoutCardTemplate join = null;
			for (LayoutCardTemplate old : oldTemplates) {
				if (template.equals(old.getCardTemplate())) {
					join = old;
					break;
				}
			}
			if (join == null) {
				changed = true;
				join = _entityFactory.createLayoutCardTemplate(this, template);
				try {
					// The layout row has to exist before a join refers to it.
					persist();
					join.persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist the card templates of Layout %s", getId());
				}
			}
			newTemplates.add(join);
		}
		// The old joins not carried over are deleted under the join table's lock, one at a time. A
		// failed delete is logged and the loop continues.
		for (LayoutCardTemplate old : oldTemplates) {
			if (!newTemplates.contains(old)) {
				try {
					synchronized (LayoutCardTemplate.DATABASE_LOCK) {
						LayoutCardTemplate.getDao().delete(old);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove a card template of Layout %s", getId());
				}
			}
		}
		// The in-memory list is swapped only after the database work, so readers see either the
		// whole old set or the whole new one.
		_writeLock.lock();
		try {
			_cardTemplates = newTemplates;
		} finally {
			_writeLock.unlock();
		}
		return changed;
	}

	/**********************************
	 *  Entity overrides
	 **********************************/

	@Override
	public String getType() {
		return "Layout";
	}

	@Override
	protected Dao<Layout, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return _entityParser.parseLayout(inputStream);
	}

	@Override
	protected EntityRefreshOperation createRefreshOperation() {
		return _operationFactory.createLayoutRefreshOperation(this);
	}

	/**
	 * A change of the cell count is reported as "cellsPerRow"; a different set of card templates
	 * invalidates the layout.
	 */
	@Override
	public List<PropertyChange<Layout>> updateWith(ModificationKey modificationKey, Object caller,
	                                              EntityDescriptor untypedDescriptor, boolean silent) {
		// Any other descriptor type is rejected before any state changes.
		if (!(untypedDescriptor instanceof LayoutDescriptor)) {
			throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
		}
		LayoutDescriptor descriptor = (LayoutDescriptor) untypedDescriptor;
		boolean isShellDescriptor = descriptor.isShell;

		List<PropertyChange<Layout>> changes;
		_writeLock.lock();
		try {
			// The base fields are updated with their signal suppressed. Their changes are then
			// dispatched once, together with this method's own.
			changes = super.updateWith(modificationKey, caller, descriptor, true);
			// A shell descriptor (from a link) only carries the entity fields.
			if (!isShellDescriptor) {
				if (descriptor.cellsPerLine != _cellsPerRow) {
					changes.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow, descriptor.cellsPerLine, caller));
					_cellsPerRow = descriptor.cellsPerLine;
				}
				if (descriptor.backgroundColor != _backgroundColor) {
					changes.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor, descriptor.backgroundColor, caller));
					_backgroundColor = descriptor.backgroundColor;
				}
				boolean useBackgroundImage = descriptor.useBackgroundImage != null && descriptor.useBackgroundImage;
				if (useBackgroundImage != _useBackgroundImage) {
					changes.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage, useBackgroundImage, caller));
					_useBackgroundImage = useBackgroundImage;
				}
				if (!equal(descriptor.lateralMargin, _lateralMargin)) {
					changes.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin, descriptor.lateralMargin, caller));
					_lateralMargin = descriptor.lateralMargin;
				}
				if (!equal(descriptor.topMargin, _topMargin)) {
					changes.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, descriptor.topMargin, caller));
					_topMargin = descriptor.topMargin;
				}
				if (!equal(descriptor.gutter, _gutter)) {
					changes.add(new PropertyChange<Layout>(this, "gutter", _gutter, descriptor.gutter, caller));
					_gutter = descriptor.gutter;
				}
				if (!equal(descriptor.layoutType, _layoutType)) {
					changes.add(new PropertyChange<Layout>(this, "layoutType", _layoutType, descriptor.layoutType, caller));
					_layoutType = descriptor.layoutType;
				}
				if (descriptor.cellAspectRatio != _cellAspectRatio) {
					changes.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio, descriptor.cellAspectRatio, caller));
					_cellAspectRatio = descriptor.cellAspectRatio;
				}
				if (!equal(descriptor.islands, _islands)) {
					changes.add(new PropertyChange<Layout>(this, "islands", _islands, descriptor.islands, caller));
					_islands = descriptor.islands;
				}
			}
			// Any change marks the entity as not persisted, so it is written on its next persist.
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		// The templates are updated after the write lock is released, because setCardTemplates
		// takes that lock itself and does database work.
		boolean templatesChanged = false;
		List<CardTemplateDescriptor> templateDescriptors = getCardTemplateDescriptors(descriptor);
		if (templateDescriptors != null) {
			templatesChanged = setCardTemplates(templateDescriptors);
		}

		// silent suppresses only the change list. A changed template set still invalidates the
		// layout.
		if (!changes.isEmpty() && !silent) {
			_changedSignal.dispatch(changes);
		}
		if (templatesChanged) {
			invalidate();
		}
		return changes;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a null is never equal to a non-null value.
	 */
	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/***************************
	 *  Getters
	 ***************************/

	public int getCellsPerRow() {
		_readLock.lock();
		try {
			return _cellsPerRow;
		} finally {
			_readLock.unlock();
		}
	}

	public int getBackgroundColor() {
		_readLock.lock();
		try {
			return _backgroundColor;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean useBackgroundImage() {
		_readLock.lock();
		try {
			return _useBackgroundImage;
		} finally {
			_readLock.unlock();
		}
	}

	/** Side margin of the grid as delivered, e.g. "20px" or "5%". */
	public String getLateralMargin() {
		_readLock.lock();
		try {
			return _lateralMargin;
		} finally {
			_readLock.unlock();
		}
	}

	/** Top margin of the grid as delivered. */
	public String getTopMargin() {
		_readLock.lock();
		try {
			return _topMargin;
		} finally {
			_readLock.unlock();
		}
	}

	/** Space between cells as delivered. */
	public String getGutter() {
		_readLock.lock();
		try {
			return _gutter;
		} finally {
			_readLock.unlock();
		}
	}

	/** Cell height as a fraction of the cell width. */
	public float getCellAspectRatio() {
		_readLock.lock();
		try {
			return _cellAspectRatio;
		} finally {
			_readLock.unlock();
		}
	}

	public List<IslandDescriptor> getIslands() {
		_readLock.lock();
		try {
			// The caller always gets a fresh copy, and an empty list when no islands are stored.
			return _islands == null ? new ArrayList<IslandDescriptor>() : new ArrayList<IslandDescriptor>(_islands);
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The joins to the layout's card templates, loaded from the database on first use.
	 */
	public List<LayoutCardTemplate> getCardTemplates() {
		_readLock.lock();
		try {
			// Fast path: once the list is known, a copy is returned under the read lock.
			if (_cardTemplates != null) {
				return new ArrayList<LayoutCardTemplate>(_cardTemplates);
			}
		} finally {
			_readLock.unlock();
		}
		List<LayoutCardTemplate> loaded = new ArrayList<LayoutCardTemplate>();
		try {
			synchronized (LayoutCardTemplate.DATABASE_LOCK) {
				// The join rows are queried by layoutId outside the entity's locks, under the join
				// table's own lock.
				loaded.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", getId()));
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the card templates of Layout %s", getId());
		}
		_writeLock.lock();
		try {
			// If another thread installed a list in the meantime, that list is kept and the one
			// just loaded is discarded. A failed query installs the empty list, and later calls do
			// not query again.
			if (_cardTemplates == null) {
				_cardTemplates = loaded;
			}
			return new ArrayList<LayoutCardTemplate>(_cardTemplates);
		} finally {
			_writeLock.unlock();
		}
	}

	public boolean hasTemplate(CardTemplate template) {
		// This may trigger the database load in getCardTemplates. Matching uses
		// CardTemplate.equals against each join's template.
		for (LayoutCardTemplate layoutCardTemplate : getCardTemplates()) {
			if (template.equals(layoutCardTemplate.getCardTemplate())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatched when the cards have to be placed again (a template changed its size, or the set
	 * of templates changed).
	 */
	public Signal<Void> getInvalidateSignal() {
		return _invalidateSignal;
	}

	public void invalidate() {
		// The signal is created in postConstruct, and it carries no payload.
		_invalidateSignal.dispatch(null);
	}
}
