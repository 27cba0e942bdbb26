/*
 * Declares how the collection view drives a content item through distance-based lifecycle states,
 * how visibility blockers keep it hidden, and how readiness is announced. The collection view
 * calls the on* transitions as the item moves, and callers read the current lifecycle and ready
 * state. Handlers added with addReadyToDisplayHandler hear each ready-state change, receiving the
 * content as the argument.
 */
package wsk.key.p12.content.delegates;

import wsk.key.p12.collectionview.controller.WindowLocation;
import wsk.key.p12.content.IContent;
import wsk.key.p12.signal.Signal;

/**
 * Drives one piece of content through the lifecycle states that the collection view assigns by
 * distance from the focus. It also keeps the content hidden while anything blocks its visibility,
 * and reports when the content is ready to be shown.
 */
public interface IContentLifecycle {

    /**
     * Ordered from farthest to closest: LoadPriority loads a higher ordinal first, so IN_VIEW must
     * stay last.
     */
    enum LifecycleState {
        EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW
    }

    /**
     * NONE until the content has finished loading, FULL once it can be shown as it is.
     */
    enum ReadyState {
        NONE, FULL
    }

    LifecycleState getLifecycleState();

    /**
     * The content stays invisible while at least one blocker is registered. Adding the same blocker
     * twice counts once.
     */
    void addVisibilityBlocker(Object blocker);

    /**
     * Every blocker added must be taken off again with this call before the content can become
     * visible.
     */
    void removeVisibilityBlocker(Object blocker);

    /**
     * A change is reported to every ready-to-display handler, with the content as the argument.
     */
    void setReadyState(ReadyState readyState);

    ReadyState getReadyState();

    /**
     * Handlers receive every later ready-state change, so a handler added after the content is
     * already FULL should also read getReadyState.
     */
    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Transitions called by the collection view as the item changes distance; onNear and onFar
     * also carry a sub-priority and the window location.
     */
    void onInView();

    void onNear(int subPriority, WindowLocation location);

    void onFar(int subPriority, WindowLocation location);

    void onOutside();

    void onExitFar();
}
