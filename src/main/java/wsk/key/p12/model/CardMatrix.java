/*
 * Places cards on a grid with a fixed column count that grows by rows on demand, and keeps the
 * order in which the cards were placed. A layout step asks canFit about a candidate top-left cell,
 * then calls add, which grows _cells, marks every covered cell and stores the location on the
 * card. The search resumes from the shared _nextPagingIndex, which callers change in place. After
 * a batch, notifyApplyDone dispatches the last position on a signal that is made when first
 * needed. Placement and reads synchronize on the matrix; the chunk and the signal are transient,
 * so a deserialized matrix has neither until they are set or requested.
 */
package wsk.key.p12.model;

import java.io.Serializable;
import java.util.ArrayList;

import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

/**
 * The grid of a browse page: a fixed number of columns and as many rows as the cards need. Cards
 * are kept in the order they were placed, which is the order the browse view shows them in.
 * Stored with its collection; the chunk and the signal are not stored.
 */
public class CardMatrix implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A cell of the matrix. */
	public static class MatrixIndex implements Serializable {
		private static final long serialVersionUID = 1L;
		public int row;
		public int column;

		public MatrixIndex() {
		}

		public MatrixIndex(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public String toString() {
			return "(" + row + "," + column + ")";
		}
	}

	private final int _width;

	/** Cards in placement order. */
	private final ArrayList<Card> _cards = new ArrayList<Card>();

	/** Occupied cells, one array of _width entries per row. */
	private final ArrayList<Card[]> _cells = new ArrayList<Card[]>();

	/** Where the next search for a free cell starts; moved by LayoutAlgorithm. */
	private final MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);

	/**
	 * After deserialization this is null until setPagedChunk is called.
	 */
	private transient ISignalingPagedChunk _pagedChunk;

	/**
	 * Made only in getCardsAddedSignalImpl, because a transient field comes back null after
	 * deserialization; listeners never see null.
	 */
	private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal;

	public CardMatrix(ISignalingPagedChunk pagedChunk, int width) {
		_pagedChunk = pagedChunk;
		_width = width;
	}

	/** Number of columns. */
	public int getWidth() {
		return _width;
	}

	public synchronized int getCount() {
		return _cards.size();
	}

	/** The card placed at the given position of the placement order. */
	public synchronized Card get(int position) {
		return _cards.get(position);
	}

	/**
	 * The live search start. LayoutAlgorithm changes it in place.
	 */
	public MatrixIndex getNextPagingIndex() {
		return _nextPagingIndex;
	}

	/**
	 * A template width of -1 spans the row, e.g. in a 4-column matrix it counts as 4.
	 */
	private int widthOf(Card card) {
		int width = card.getTemplate().getWidth();
		return width == -1 ? _width : width;
	}

	private int heightOf(Card card) {
		// A template height below 1 counts as 1, so every card covers at least one row.
		return Math.max(1, card.getTemplate().getHeight());
	}

	/**
	 * True when every cell the card would cover, with its top left at (row, column), is inside
	 * the columns and free.
	 */
	public synchronized boolean canFit(int row, int column, Card card) {
		int width = widthOf(card);
		int height = heightOf(card);
		// Rejects the card if it would cross the right edge, e.g. width 4, column 2, card width 3
		// gives 5 > 4.
		if (row < 0 || column < 0 || column + width > _width) {
			return false;
		}
		// Rows at or past _cells.size() do not exist yet and count as free, because add creates
		// them.
		for (int r = row; r < row + height && r < _cells.size(); r++) {
			Card[] cells = _cells.get(r);
			for (int c = column; c < column + width; c++) {
				if (cells[c] != null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Places the card with its top left at (row, column) and appends it to the order.
	 */
	public synchronized void add(int row, int column, Card card) {
		int width = widthOf(card);
		int height = heightOf(card);
		// Appends empty rows until the card's bottom row exists, e.g. 2 rows, row 1, height 3
		// grows the list to 4.
		while (_cells.size() < row + height) {
			_cells.add(new Card[_width]);
		}
		for (int r = row; r < row + height; r++) {
			Card[] cells = _cells.get(r);
			// The c < _width bound keeps the writes inside the row array even when canFit was
			// skipped.
			for (int c = column; c < column + width && c < _width; c++) {
				cells[c] = card;
			}
		}
		card.setLocation(new MatrixIndex(row, column));
		_cards.add(card);
	}

	/** Number of rows in use. */
	public synchronized int getRowCount() {
		return _cells.size();
	}

	/**
	 * Tells listeners that a batch of cards was placed, passing the position of the last card.
	 */
	public void notifyApplyDone() {
		// With no cards placed this dispatches -1.
		getCardsAddedSignalImpl().dispatch(getCount() - 1);
	}

	public Signal<Integer> getCardsAddedSignal() {
		return getCardsAddedSignalImpl();
	}

	/**
	 * Synchronized so that two first callers share one signal instead of each making its own.
	 */
	private synchronized SignalFactory.SignalImpl<Integer> getCardsAddedSignalImpl() {
		if (_cardsAddedSignal == null) {
			_cardsAddedSignal = new SignalFactory.SignalImpl<Integer>();
		}
		return _cardsAddedSignal;
	}

	public synchronized ISignalingPagedChunk getPagedChunk() {
		return _pagedChunk;
	}

	public synchronized void setPagedChunk(ISignalingPagedChunk pagedChunk) {
		_pagedChunk = pagedChunk;
	}
}
