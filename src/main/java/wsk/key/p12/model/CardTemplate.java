/*
 * Holds a card template row that is read through ORMLite or built and refreshed from a
 * CardTemplateDescriptor. The constructor takes a fresh index from nextIndex, which seeds itself
 * once from the highest stored index, then copies the descriptor's drawing values. updateWith
 * applies the Entity fields, then for a non-shell descriptor reports size changes, copies the
 * drawing values again, empties the distilled cache and marks the row unpersisted. Getters take
 * the Entity read lock and answer defaults or copies instead of null or the live maps. Distilled
 * values sit in a weak map keyed by matrix, then by orientation, and are guarded by synchronizing
 * on that map.
 */
package wsk.key.p12.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.enums.Orientation;
import wsk.key.p12.model.vo.CardTemplateDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.persistence.ModelObjectCache;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.utils.EntityDeliveryServiceParser;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.ModificationKey;

/**
 * Persisted card template: the size of a card in grid cells and how the card is drawn (image,
 * metadata text fields, background, borders, margins, padding). The drawn sizes depend on the
 * matrix and the orientation, so they are distilled per (matrix, orientation) by the browse view
 * and kept here.
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> {

	/** A side of a card, used as key for margins, paddings and borders. */
	public enum Layout {
		TOP, RIGHT, BOTTOM, LEFT
	}

	/** Where the image sits relative to the metadata group. */
	public enum CardBlueprint {
		IMAGE_TOP("imageTop"),
		IMAGE_BOTTOM("imageBottom"),
		IMAGE_LEFT("imageLeft"),
		IMAGE_RIGHT("imageRight"),
		IMAGE_BACKGROUND("imageBackground"),
		IMAGE_ONLY("imageOnly"),
		TEXT_ONLY("textOnly");

		public final String parseValue;

		CardBlueprint(String parseValue) {
			this.parseValue = parseValue;
		}

		/** Unknown or missing values give IMAGE_TOP. */
		public static CardBlueprint parse(String value) {
			// equalsIgnoreCase with a null argument answers false, so a missing value falls
			// through to IMAGE_TOP.
			for (CardBlueprint blueprint : values()) {
				if (blueprint.parseValue.equalsIgnoreCase(value)) {
					return blueprint;
				}
			}
			return IMAGE_TOP;
		}
	}

	public enum TextAlignment {
		LEFT, CENTER, RIGHT;

		/** Unknown or missing values give LEFT. */
		public static TextAlignment parse(String value) {
			for (TextAlignment alignment : values()) {
				if (alignment.name().equalsIgnoreCase(value)) {
					return alignment;
				}
			}
			return LEFT;
		}
	}

	public enum GroupAlignment {
		TOP, CENTER, BOTTOM;

		/** Unknown or missing values give TOP; "middle" is read as CENTER. */
		public static GroupAlignment parse(String value) {
			// Checked before the loop because "middle" matches none of the constant names.
			if ("middle".equalsIgnoreCase(value)) {
				return CENTER;
			}
			for (GroupAlignment alignment : values()) {
				if (alignment.name().equalsIgnoreCase(value)) {
					return alignment;
				}
			}
			return TOP;
		}
	}

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Made from the injected PersistenceManager on the first getDao call, so injection must have
	 * run before any query.
	 */
	static Dao<CardTemplate, String> _dao = null;

	/**
	 * Every query and write on this table synchronizes on this object: in nextIndex, in
	 * Entity.persist through getDatabaseLock, and in Entity.queryForId.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<CardTemplate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
		}
		return _dao;
	}

	/** Last index handed out; read from the table on first use. */
	private static int _lastIndex = -1;

	/**
	 * Static synchronized so that two templates built at once never receive the same index.
	 */
	private static synchronized int nextIndex() {
		if (_lastIndex < 0) {
			// Set to 0 before the query, so a failed or empty query still starts numbering at 1.
			_lastIndex = 0;
			try {
				synchronized (DATABASE_LOCK) {
					// Reads the highest stored index by sorting descending and taking the first
					// row, e.g. a stored maximum of 7 makes the next index 8.
					CardTemplate last = getDao().queryBuilder().orderBy("index", false).queryForFirst();
					if (last != null) {
						_lastIndex = last._index;
					}
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to read the card template indexes");
			}
		}
		return ++_lastIndex;
	}

	@Inject
	EntityDeliveryServiceParser _entityParser;

	/***************************
	 *  Persisted Fields
	 ***************************/

	@DatabaseField(columnName = "index")
	private int _index;

	@DatabaseField(columnName = "width")
	private int _width;

	@DatabaseField(columnName = "height")
	private int _height;

	@DatabaseField(columnName = "blueprint")
	private CardBlueprint _blueprint;

	@DatabaseField(columnName = "backgroundColor")
	private int _backgroundColor;

	@DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
	private CardTemplateDescriptor.TemplateImage _image;

	@DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
	private CardTemplateDescriptor.MetadataGroup _metadataGroup;

	@DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, CardTemplateDescriptor.Border> _borders;

	@DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, String> _margins;

	@DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, String> _padding;

	/**
	 * Distilled drawing values per matrix and orientation. A matrix that is no longer used drops
	 * its entries.
	 */
	private final Map<CardMatrix, Map<Orientation, DistilledCardTemplate>> _distilled =
			new WeakHashMap<CardMatrix, Map<Orientation, DistilledCardTemplate>>();

	/**
	 * Left for ORMLite loading; through Entity() the loaded row starts persisted.
	 */
	CardTemplate() {
		super();
	}

	public CardTemplate(CardTemplateDescriptor descriptor) {
		super(descriptor);
		// The index is taken from the static counter, so it is given only once, when the template
		// is built, and updateWith never changes it.
		_index = nextIndex();
		applyTemplate(descriptor);
	}

	private void applyTemplate(CardTemplateDescriptor descriptor) {
		_width = descriptor.width;
		_height = descriptor.height;
		_blueprint = descriptor.blueprint;
		_backgroundColor = descriptor.backgroundColor;
		_image = descriptor.image;
		_metadataGroup = descriptor.metadataGroup;
		// The side maps are copied, so later changes to the descriptor's maps do not reach this
		// template; the image and metadata group are taken as they are.
		_borders = descriptor.borders == null ? null : new HashMap<Layout, CardTemplateDescriptor.Border>(descriptor.borders);
		_margins = descriptor.margins == null ? null : new HashMap<Layout, String>(descriptor.margins);
		_padding = descriptor.padding == null ? null : new HashMap<Layout, String>(descriptor.padding);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Puts this instance into the DAO's object cache under its id, so later queries for that
		// id can answer this same object; the cache must be a ModelObjectCache or the cast throws.
		try {
			((ModelObjectCache) getDao().getObjectCache()).silentPut(CardTemplate.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
		}
	}

	/**********************************
	 *  Entity overrides
	 **********************************/

	@Override
	public String getType() {
		return "CardTemplate";
	}

	@Override
	protected Dao<CardTemplate, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return _entityParser.parseCardTemplate(inputStream);
	}

	/**
	 * A full descriptor replaces the drawing values; size changes are reported as "width" and
	 * "height". Distilled values are dropped, so they are made again from the new values.
	 */
	@Override
	public List<PropertyChange<CardTemplate>> updateWith(ModificationKey modificationKey, Object caller,
	                                                    EntityDescriptor untypedDescriptor, boolean silent) {
		// Rejects any other descriptor type before locking anything.
		if (!(untypedDescriptor instanceof CardTemplateDescriptor)) {
			throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
		}
		CardTemplateDescriptor descriptor = (CardTemplateDescriptor) untypedDescriptor;
		List<PropertyChange<CardTemplate>> changes;
		_writeLock.lock();
		try {
			// The super call is made silent so that its changes and the size changes below go out
			// together in one dispatch; the write lock is reentrant, so locking again inside super
			// works.
			changes = super.updateWith(modificationKey, caller, descriptor, true);
			// A shell descriptor updates only the Entity fields and leaves the drawing values as
			// they are.
			if (!descriptor.isShell) {
				// Compared before applyTemplate overwrites _width and _height, so the old and new
				// values are both still at hand.
				if (descriptor.width != _width) {
					changes.add(new PropertyChange<CardTemplate>(this, "width", _width, descriptor.width, caller));
				}
				if (descriptor.height != _height) {
					changes.add(new PropertyChange<CardTemplate>(this, "height", _height, descriptor.height, caller));
				}
				applyTemplate(descriptor);
				synchronized (_distilled) {
					// The map is emptied so that the next getDistilled makes fresh holders;
					// holders already handed out keep their old values.
					_distilled.clear();
				}
				// Cleared even if nothing differed, so the next persist writes the row.
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// Dispatched after unlocking, so listeners can call the getters without waiting on the
		// write lock.
		if (!changes.isEmpty() && !silent) {
			_changedSignal.dispatch(changes);
		}
		return changes;
	}

	/***************************
	 *  Getters
	 ***************************/

	/**
	 * A stable number of this template, unique among templates; usable as a view type.
	 */
	public int getIndex() {
		_readLock.lock();
		try {
			return _index;
		} finally {
			_readLock.unlock();
		}
	}

	/** Width in cells; -1 spans the whole row. */
	public int getWidth() {
		_readLock.lock();
		try {
			return _width;
		} finally {
			_readLock.unlock();
		}
	}

	/** Height in cells. */
	public int getHeight() {
		_readLock.lock();
		try {
			return _height;
		} finally {
			_readLock.unlock();
		}
	}

	public CardBlueprint getBlueprint() {
		_readLock.lock();
		try {
			// A row stored without a blueprint reads as IMAGE_TOP, matching CardBlueprint.parse.
			return _blueprint == null ? CardBlueprint.IMAGE_TOP : _blueprint;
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

	/** The image part; null when the card shows no image. */
	public CardTemplateDescriptor.TemplateImage getImage() {
		_readLock.lock();
		try {
			return _image;
		} finally {
			_readLock.unlock();
		}
	}

	/** The metadata group; never null. */
	public CardTemplateDescriptor.MetadataGroup getMetadataGroup() {
		_readLock.lock();
		try {
			// When none is stored, each call returns a new empty group, so changes made to it are
			// not kept.
			return _metadataGroup == null ? new CardTemplateDescriptor.MetadataGroup() : _metadataGroup;
		} finally {
			_readLock.unlock();
		}
	}

	public Map<Layout, CardTemplateDescriptor.Border> getBorders() {
		_readLock.lock();
		try {
			// The copy is an EnumMap, so callers may change it freely and iterate it in TOP,
			// RIGHT, BOTTOM, LEFT order; no stored map gives an empty one.
			EnumMap<Layout, CardTemplateDescriptor.Border> borders = new EnumMap<Layout, CardTemplateDescriptor.Border>(Layout.class);
			if (_borders != null) {
				borders.putAll(_borders);
			}
			return borders;
		} finally {
			_readLock.unlock();
		}
	}

	public Map<Layout, String> getMargins() {
		_readLock.lock();
		try {
			// Same copying rule as getBorders.
			EnumMap<Layout, String> margins = new EnumMap<Layout, String>(Layout.class);
			if (_margins != null) {
				margins.putAll(_margins);
			}
			return margins;
		} finally {
			_readLock.unlock();
		}
	}

	public Map<Layout, String> getPadding() {
		_readLock.lock();
		try {
			EnumMap<Layout, String> padding = new EnumMap<Layout, String>(Layout.class);
			if (_padding != null) {
				padding.putAll(_padding);
			}
			return padding;
		} finally {
			_readLock.unlock();
		}
	}

	/***************************
	 *  Distilled values
	 ***************************/

	/**
	 * True when the values for this matrix and orientation have been distilled.
	 */
	public boolean hasDistilled(CardMatrix matrix, Orientation orientation) {
		synchronized (_distilled) {
			Map<Orientation, DistilledCardTemplate> byOrientation = _distilled.get(matrix);
			// A holder that getDistilled made but its distiller has not yet filled counts as not
			// distilled.
			DistilledCardTemplate distilled = byOrientation == null ? null : byOrientation.get(orientation);
			return distilled != null && distilled.initialized;
		}
	}

	/**
	 * The holder of the values for this matrix and orientation, made empty on first request. Its
	 * distiller fills it, sets initialized and dispatches distillationComplete.
	 */
	public DistilledCardTemplate getDistilled(CardMatrix matrix, Orientation orientation) {
		synchronized (_distilled) {
			Map<Orientation, DistilledCardTemplate> byOrientation = _distilled.get(matrix);
			// CardMatrix does not override equals in its shown code, so entries are kept per
			// matrix instance, and two matrices of equal width get separate entries.
			if (byOrientation == null) {
				byOrientation = new EnumMap<Orientation, DistilledCardTemplate>(Orientation.class);
				_distilled.put(matrix, byOrientation);
			}
			DistilledCardTemplate distilled = byOrientation.get(orientation);
			// Made under the map's lock, so two callers asking for the same matrix and orientation
			// get the same holder.
			if (distilled == null) {
				distilled = new DistilledCardTemplate();
				byOrientation.put(orientation, distilled);
			}
			return distilled;
		}
	}
}
