/*
 * Holds the mutable public state that a PeekabooView shows for one entry: its view controller,
 * collection size, download flag and timing, running operation, window location and lifecycle
 * state.
 */
package wsk.key.p12.placeholder.peekaboo;

import wsk.key.p12.collectionview.controller.AbstractEntityViewController;
import wsk.key.p12.collectionview.controller.WindowLocation;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

public class PeekabooInfo {

    public AbstractEntityViewController viewController = null;
    public int currentCollectionSize = 0;
    public boolean downloaded = false;
    public Long downloadStartTime = 0L;
    /**
     * A value of 0 is drawn as N/A by PeekabooView.
     */
    public Long downloadDuration = 0L;
    public Operation<OperationProgress> operation = null;
    public WindowLocation location = null;
    public IContentLifecycle.LifecycleState state = null;

}
