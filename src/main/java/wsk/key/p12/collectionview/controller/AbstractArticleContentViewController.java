package wsk.key.p12.collectionview.controller;

import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;

/**
 * Base for controllers of an article content view. It tracks the view's cell index and a
 * ready-to-display flag, and it notifies handlers when that flag changes.
 */
public abstract class AbstractArticleContentViewController {

    protected final CollectionContext _context;
    private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<Signal.Handler<Boolean>>();
    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);

    /**
     * -1 means no index has been assigned by setMaxDimensions yet.
     */
    private int _viewableElementIndex = -1;

    public AbstractArticleContentViewController(CollectionContext context, SignalFactory signalFactory) {
        _context = context;
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    /**
     * @param maxDimensions the maximum dimensions of an article element.
     * @param viewableElementIndex the index of the element at which a view will live within the tree.
     */
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {

        _viewableElementIndex = viewableElementIndex;
    }

    /**
     * @return the index at which views handled by this controller are laid out in the content viewport.
     */
    public int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        // The set stops a handler from being registered on the signal twice. Removal only reaches
        // handlers that were added through this class.
        if(_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        if(_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    public boolean isReadyToDisplay() {
        return _isReadyToDisplay.get();
    }

    protected void setReadyToDisplay(boolean isReady) {
        // Dispatches only on a real transition, so calling it repeatedly with the same value
        // notifies nobody. The atomic compare means concurrent callers produce one dispatch per
        // change.
        if(_isReadyToDisplay.compareAndSet(!isReady, isReady)) {
            _readyToDisplaySignal.dispatch(isReady);
        }
    }

    /**
     * @return the view managed by this controller
     */
    abstract View getView();

    /**
     * @param maxSize the size of the object managing the content, distribute into the slices this CVC consumes.
     */
    abstract void updateWindowSize(WindowSize maxSize);

    abstract void setImmediateVisibility(boolean visibleToUser);

    public abstract void setContentScaleToDefault();

    abstract void onLifecycleUpdateStarting();

    abstract boolean addMemoryEstimate(WindowLocation location);

    abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState desiredState);

    abstract void unloadController();

    abstract void setDistanceFromFocusArticle(int distance, boolean visibleToUser);

}
