/*
 * Iterates a list outward from a starting index, alternating between the higher and lower
 * neighbours, so items near the start come out first. Each next() returns the element at the
 * current index and then works out the following index through getNextIndex, which moves one of
 * two counters. The lookup either wraps past the ends or turns back to the other side when one
 * side runs out. Iteration ends after list.size() - 1 steps, when the current index is set to -1.
 */
package wsk.key.p12.utils;

import java.util.Iterator;
import java.util.List;

public class DpsIterator<T> implements Iterator<T> {

    private final List<T> _list;
    private final int _firstInitialIndex;
    private final int _lastInitialIndex;

    /**
     * _currentIndex is the index next() will return; the two counters are the furthest positions
     * reached below and above the start; _numIterations counts steps taken by getNextIndex.
     */
    private int _currentIndex = 0;
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;
    private int _numIterations = 0;

    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    public enum TraversalType {
        OUTWARD_HIGH_INDEX_FIRST,
        OUTWARD_LOW_INDEX_FIRST
    };

    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround) {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType, boolean wrapsAround) {
        if (list == null) {
            throw new IllegalArgumentException("List must not be null");
        }

        // On an empty list the index checks are skipped and hasNext is false from the start,
        // because index 0 is not below a size of 0.
        if ( ! list.isEmpty()) {
            if (firstInitialIndex < 0 || firstInitialIndex >= list.size()) {
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());
            }

            if (lastInitialIndex < 0 || lastInitialIndex >= list.size()) {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());
            }

            if (lastInitialIndex < firstInitialIndex) {
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
            }
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        _backwardCounter = _currentIndex = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    @Override
    public boolean hasNext() {
        if (_currentIndex < 0 ||
            _currentIndex >= _list.size()) {
            return false;
        }

        return true;
    }

    @Override
    public T next() {
        T next = _list.get(_currentIndex);

        // This stepping through a range only applies when the first and last indices differ, which
        // the public constructor never sets up because it passes the same index for both.
        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
            _currentIndex++;
        } else {

            switch (_traversalType)
            {
                case OUTWARD_HIGH_INDEX_FIRST:
                case OUTWARD_LOW_INDEX_FIRST:
                    // Stops once the step count reaches one less than the list size. getNextIndex
                    // increments the count.
                    _currentIndex = _numIterations >= _list.size() - 1 ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return next;
    }

    private int getNextIndex() {
        int nextIndex;

        switch (_traversalType)
        {
            case OUTWARD_LOW_INDEX_FIRST:
                // Even step counts go down first and odd ones go up; the post-increment means the
                // parity is checked before the count grows.
                if (_numIterations++ % 2 == 0) {
                    //even
                    nextIndex = --_backwardCounter;
                } else {
                    nextIndex = ++_forwardCounter;
                }
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                if (_numIterations++ % 2 == 0) {
                    //even
                    nextIndex = ++_forwardCounter;
                } else {
                    nextIndex = --_backwardCounter;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        // Without wrapping, hitting an end moves the other counter instead; e.g. size 5, start 4,
        // high first gives 4, 3, 2, 1, 0, while with wrapping it gives 4, 0, 3, 1, 2.
        if (nextIndex < 0) {
            if (_wrapsAround) {
                nextIndex = nextIndex + _list.size();
            } else {
                nextIndex = ++_forwardCounter;
            }
        } else if (nextIndex >= _list.size()) {
            if (_wrapsAround) {
                nextIndex = nextIndex % _list.size();
            } else {
                nextIndex = --_backwardCounter;
            }
        }

        return nextIndex;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    public int getIndexOfNextItem() {
        // Returns -1 once iteration has finished, rather than a stale index.
        return hasNext() ? _currentIndex : -1;
    }

}
