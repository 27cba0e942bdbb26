/*
 * Keeps a collection element's id and a transient reference to it. After deserialization the
 * reference is null, and getCollectionElement reloads the element by id; getContentElement and
 * getTemplate both go through it. setLocation is package-private, so only code in this package
 * places a card, and both location accessors use the card's monitor.
 */
package wsk.key.p12.model;

import java.io.Serializable;
import java.sql.SQLException;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.joins.CollectionElement;

/**
 * One card of a browse page: a collection element placed in a CardMatrix. Cards are stored with
 * their matrix, so only the element's id is kept; the element is loaded again when needed.
 */
public class Card implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int _collectionElementId;

	/**
	 * Transient, so it isn't serialized with the matrix; it is restored from _collectionElementId.
	 */
	private transient CollectionElement _collectionElement;

	private CardMatrix.MatrixIndex _location;

	public Card(CollectionElement collectionElement) {
		_collectionElement = collectionElement;
		_collectionElementId = collectionElement.getId();
	}

	public synchronized CollectionElement getCollectionElement() {
		if (_collectionElement == null) {
			// A failed query leaves the field null, so this call returns null and the next call
			// tries again.
			try {
				synchronized (CollectionElement.DATABASE_LOCK) {
					_collectionElement = CollectionElement.getDao().queryForId(_collectionElementId);
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the CollectionElement %d of a Card", _collectionElementId);
			}
		}
		return _collectionElement;
	}

	public ContentElement<?> getContentElement() {
		CollectionElement element = getCollectionElement();
		return element == null ? null : element.getContentElement();
	}

	public CardTemplate getTemplate() {
		CollectionElement element = getCollectionElement();
		return element == null ? null : element.getCardTemplate();
	}

	/**
	 * Where the card sits in its matrix (its top left cell); null until it is placed, unless it
	 * is an island with a preset place.
	 */
	public synchronized CardMatrix.MatrixIndex getLocation() {
		return _location;
	}

	synchronized void setLocation(CardMatrix.MatrixIndex location) {
		_location = location;
	}
}
