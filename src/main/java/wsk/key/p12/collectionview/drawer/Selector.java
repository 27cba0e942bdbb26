/*
 * Holds the single current selection of type T and dispatches every change through a signal made
 * by SignalFactory.
 */
package wsk.key.p12.collectionview.drawer;

import wsk.key.p12.signal.SignalFactory;

public class Selector<T> {

    private final SignalFactory.SignalImpl<T> _changeSignal;
    private T _selection;

    public Selector(SignalFactory signalFactory) {
        _selection = null;
        _changeSignal = signalFactory.createSignal();
    }

    public boolean isSelected(T item) {

        return (item != null) ? item.equals(_selection) : false;
    }

    public void setSelection(T selection) {

        // This compares references, while isSelected uses equals, so a distinct but equal object
        // still replaces the selection and dispatches again.
        if (selection != _selection) {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }

    public T getSelection() {
        return _selection;
    }
}
