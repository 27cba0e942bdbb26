/*
 * Holds a background executor and a collection fragment from construction, and receives its
 * collection context afterwards through postConstruct.
 */
package wsk.key.p12.content.overlays.binding;

import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.CollectionFragment;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * One per collection context, made by the view controller factory. It is tied to its context in
 * postConstruct, which runs while the context is still being built.
 */
public class OverlayBindingActionService {

    private final BackgroundExecutor _executor;
    private final CollectionFragment _fragment;
    /**
     * Null until postConstruct has run; it can also be read only after that call.
     */
    private CollectionContext _context = null;

    public OverlayBindingActionService(BackgroundExecutor executor, CollectionFragment fragment) {
        _executor = executor;
        _fragment = fragment;
    }

    /**
     * Called from the CollectionContext constructor, so only the parts of the context set before
     * this call may be read here (the metering dwell manager is still null).
     */
    public void postConstruct(CollectionContext context) {
        _context = context;
    }
}
