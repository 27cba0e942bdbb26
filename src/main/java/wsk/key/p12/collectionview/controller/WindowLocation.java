/*
 * Names the nine slots of a window around the item in view: the center plus a near and a far slot
 * in each of four directions. Each constant carries a lifecycle state and a signed distance,
 * positive to the right or down and negative to the left or up. It also carries a sub-priority
 * ordering the four directions within one ring and an enabled flag. State and flag are mutable
 * fields on shared enum constants, so any change is seen by every user of that constant.
 */
package wsk.key.p12.collectionview.controller;

import wsk.key.p12.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation
{
    IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(LifecycleState.FAR, -2, 2, true),
    FAR_UP(LifecycleState.FAR, -2, 3, true);

    private final LifecycleState _initialState;
    private LifecycleState _state;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    private volatile boolean _enabled;

    private WindowLocation(final LifecycleState state, final int distanceFromCenter, final int subPriorityWithinWindow, final boolean initiallyEnabled)
    {
        _initialState = state;
        _state = state;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = initiallyEnabled;
    }

    public LifecycleState getLifecycleState()
    {
        return _state;
    }
    public void setLifecycleState(final LifecycleState state)
    {
        _state = state;
    }

    public int getDistanceFromInView()
    {
        return _distanceFromCenter;
    }
    public int getSubPriorityWithinWindow()
    {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled()
    {
        return _enabled;
    }
    public void setEnabled(final boolean enabled)
    {
        _enabled = enabled;
    }

    /**
     * Restores only the lifecycle state; the enabled flag keeps whatever setEnabled last stored.
     */
    public void reset()
    {
        _state = _initialState;
    }
}
