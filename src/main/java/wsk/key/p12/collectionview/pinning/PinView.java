/*
 * Drives a small pin button from a collection's pin state and its pin operation. It redraws
 * whenever the pin manager adds an operation, the collection changes, or the observed operation
 * changes state. Signals are joined only while the view is attached and bound to a collection, and
 * every handler goes through postUpdate, which has ThreadUtils run update. update picks one of
 * four looks, with failure taking precedence over progress, and keeps observeOperation pointed at
 * the collection's current pin operation. Clicks either start pinning or open the pin dialog.
 */
package wsk.key.p12.collectionview.pinning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.collectionview.view.OperationProgressWheel;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.pinning.PinCollectionOperationList;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * The pin (save for offline) control of a collection. It shows the collection's pin state: not
 * pinned, pinning (with the progress of the pin operation), pinned, or failed. Tapping it pins an
 * unpinned collection; in every other state it opens the dialog that offers unpin, resume or
 * cancel. Only collections that allow downloading show it.
 *
 * Inflated from its layout, then postConstruct, then bound with setCollectionElement.
 */
public class PinView extends FrameLayout {

    /**
     * Null until postConstruct. update returns early while it is null, so an attach before
     * postConstruct draws nothing.
     */
    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private CollectionEvents _collectionEvents = null;

    private ImageView _iconView = null;
    private OperationProgressWheel _progressWheel = null;

    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    private Operation<OperationProgress> _observedOperation = null;
    private boolean _isListening = false;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents) {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;

        Context context = getContext();
        // 40 dp for both the wheel and the icon; at density 3 that is 120 px.
        int size = Math.round(40 * context.getResources().getDisplayMetrics().density);

        // The wheel is added first, so the icon, added after it, draws on top of it in the center.
        _progressWheel = new OperationProgressWheel(context, null);
        _progressWheel.setVisibility(View.INVISIBLE);
        addView(_progressWheel, new LayoutParams(size, size, Gravity.CENTER));

        _iconView = new ImageView(context);
        _iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(_iconView, new LayoutParams(size, size, Gravity.CENTER));

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinClicked();
            }
        });

        // Hidden until update finds a bound collection that allows downloading.
        setVisibility(View.GONE);
    }

    /**
     * Binds the control to a collection element. Elements whose content is not a FilteredCollection
     * that allows downloading hide the control.
     */
    public void setCollectionElement(CollectionElement collectionElement) {
        // Must run before _collection is replaced, because stopListening removes the handler from
        // the signal of the collection that was bound until now.
        stopListening();
        _collectionElement = collectionElement;
        ContentElement<?> content = (collectionElement == null) ? null : collectionElement.getContentElement();
        _collection = (content instanceof FilteredCollection) ? (FilteredCollection) content : null;
        // A detached view joins no signals; onAttachedToWindow joins them later.
        if (isAttachedToWindow()) {
            startListening();
        }
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startListening();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopListening();
    }

    private void onPinClicked() {
        if (_collection == null) {
            return;
        }
        PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
        // Pins only when the collection has no pin state and no pin operation exists. A failed,
        // pinned or running pin, or an existing operation, opens the dialog instead.
        if (_collection.isPinStateSet(FilteredCollection.PinState.NONE) && operation == null) {
            DpsLog.d(DpsLogCategory.PINNING, "Pin requested from the pin control for %s", _collection.getId());
            _pinManager.pinCollection(_collectionElement, _collection);
            _collectionEvents.trackDownloadStart(_collection);
        } else {
            PinCollectionDialogFragment.showDialog(MainApplication.getCurrentActivity(), _collectionElement, _collection);
        }
    }

    private void startListening() {
        // _isListening keeps the handlers from being added twice, since both attaching and
        // setCollectionElement call this.
        if (!_isListening && _collection != null) {
            _isListening = true;
            _pinManager.getOperationAddedSignal().add(_operationAddedHandler);
            _collection.getChangedSignal().add(_collectionChangedHandler);
        }
    }

    private void stopListening() {
        if (_isListening) {
            _isListening = false;
            _pinManager.getOperationAddedSignal().remove(_operationAddedHandler);
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        // Always drops the operation handler, even when no signals were joined.
        observeOperation(null);
    }

    private final Signal.Handler<FilteredCollection> _operationAddedHandler = new Signal.Handler<FilteredCollection>() {
        @Override
        public void onDispatch(FilteredCollection collection) {
            // Read once into a local, so the null check and the id comparison use the same value.
            FilteredCollection bound = _collection;
            // The signal fires for any collection; only an operation for a collection with the
            // bound collection's id triggers a redraw.
            if (bound != null && bound.getId().equals(collection.getId())) {
                postUpdate();
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            postUpdate();
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _operationStateHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            postUpdate();
        }
    };

    private final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    private void postUpdate() {
        _threadUtils.runOnUiThread(_updateRunnable);
    }

    /**
     * Follows the state signal of the collection's current pin operation, so the icon changes when
     * it ends.
     */
    private void observeOperation(Operation<OperationProgress> operation) {
        // Passing the same instance, null included, does nothing, so update can call this on every
        // pass without adding the handler twice.
        if (_observedOperation == operation) {
            return;
        }
        if (_observedOperation != null) {
            _observedOperation.getStateChangeSignal().remove(_operationStateHandler);
        }
        _observedOperation = operation;
        if (_observedOperation != null) {
            _observedOperation.getStateChangeSignal().add(_operationStateHandler);
        }
    }

    /** UI thread only. */
    private void update() {
        if (_pinManager == null) {
            return;
        }
        FilteredCollection collection = _collection;
        // Covers both an unbound view and a collection that doesn't allow downloading; the wheel
        // is also detached from any operation.
        if (collection == null || !collection.getAllowDownload()) {
            observeOperation(null);
            _progressWheel.setOperation(null);
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        PinCollectionOperationList operation = _pinManager.getPinOperation(collection);
        // While not listening, no operation handler is kept, so a detached view leaves no handler
        // behind on an operation.
        observeOperation(_isListening ? operation : null);

        // Example: a collection in PIN_IN_PROGRESS whose operation is FAILED shows the error icon,
        // because failed is computed first and forces inProgress to false.
        boolean failed = collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)
                || (operation != null && operation.getState() == OperationState.FAILED);
        boolean inProgress = !failed && (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
                || (operation != null && operation.isActive()));

        if (inProgress) {
            // The operation may be null here when only the pin state says the pin is in progress.
            _progressWheel.setOperation(operation);
            _progressWheel.setVisibility(View.VISIBLE);
            _iconView.setImageResource(android.R.drawable.stat_sys_download);
        } else {
            _progressWheel.setOperation(null);
            _progressWheel.setVisibility(View.INVISIBLE);
            if (failed) {
                _iconView.setImageResource(android.R.drawable.stat_notify_error);
            } else if (collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
                _iconView.setImageResource(android.R.drawable.stat_sys_download_done);
            } else {
                _iconView.setImageResource(android.R.drawable.arrow_down_float);
            }
        }
    }
}
