/*
 * Keeps a bounded stack of collection elements paired with their scroll positions, for stepping
 * back through navigation. Pushes, pops and clears all synchronize on the manager, so they can be
 * called from several threads.
 */
package wsk.key.p12.collectionview.controller;

import java.util.Stack;

import wsk.key.p12.model.ScrollPosition;
import wsk.key.p12.model.joins.CollectionElement;

/**
 * Simplifies back stack management in steps
 */
public class BackStackManager {

    private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();

    public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition) {
        // The oldest entry (index 0 is the bottom of the stack) is dropped first, so the stack
        // never exceeds 27 entries: at 27, a push evicts one and adds one.
        if (_backStacks.size() > 26) {
            _backStacks.remove(0);
        }

        BackStackEntry entry = new BackStackEntry(element, articlePosition);
        this._backStacks.push(entry);
    }

    public synchronized BackStackEntry popFromBackStack() {
        // Returns null on an empty stack instead of letting Stack.pop throw EmptyStackException.
        BackStackEntry entry = null;
        if (!_backStacks.empty()) {
            entry = _backStacks.pop();
        }

        return entry;
    }

    public synchronized void clear() {
        _backStacks.clear();
    }

    /**
     * Immutable pair, set once in the constructor; either value may be null.
     */
    public static class BackStackEntry {
        private final CollectionElement _element;
        private final ScrollPosition _articlePosition;

        public BackStackEntry(CollectionElement element, ScrollPosition articlePosition) {
            this._element = element;
            this._articlePosition = articlePosition;
        }

        public CollectionElement getElement() {
            return _element;
        }

        public ScrollPosition getArticlePosition() {
            return _articlePosition;
        }

    }


}
