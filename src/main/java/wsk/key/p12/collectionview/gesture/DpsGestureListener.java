/*
 * Turns the single stream of callbacks from Android's GestureDetector and ScaleGestureDetector
 * into per-view dispatch. onDown hit-tests the tree under the weakly held root and fixes the list
 * of targets that accepted the down; every later callback reads only that list. _scrollOwner and
 * _scaleTarget remember which target has taken the running scroll or pinch, onUp releases the
 * scroll owner but keeps the list, and setRoot or the next onDown resets everything. The external
 * listener is asked after the targets, or alongside them for callbacks that every party receives.
 */
package wsk.key.p12.collectionview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one listener behind the central {@link DpsGestureDetector}. On each ACTION_DOWN it finds the
 * views under the touch that implement {@link HasOnGestureListener} and hands the gesture to them,
 * deepest first, as described in {@link OnGestureListener}. What no target takes goes to the
 * external listener set by the activity.
 *
 * Shared: the activity sets the root and the external listener on the same instance that the
 * detector reports to.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * A view under the touch together with the listener it handed out for this gesture.
     */
    private static final class Target {
        final View view;
        final OnGestureListener listener;

        Target(View view, OnGestureListener listener) {
            this.view = view;
            this.listener = listener;
        }
    }

    /**
     * Weak so that this singleton does not keep a finished activity's views alive; empty at first,
     * so an onDown before setRoot finds no targets.
     */
    private WeakReference<View> _root = new WeakReference<View>(null);
    private OnGestureListener _externalListener = null;

    /**
     * Targets of the current gesture, deepest first. Kept after onUp, because the confirmed single
     * tap arrives after the pointer is up; replaced on the next onDown.
     */
    private final List<Target> _targets = new ArrayList<Target>();
    /**
     * The target whose canScroll last answered non-null, null when no target holds the scroll.
     */
    private Target _scrollOwner = null;
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    /**
     * Reused by contains for every getLocationOnScreen call, so a hit test allocates no arrays.
     */
    private final int[] _location = new int[2];

    @Inject
    public DpsGestureListener() {
    }

    /**
     * @param root the view whose tree is searched for targets, normally the window's decor view
     */
    public void setRoot(View root) {
        _root = new WeakReference<View>(root);
        // Targets found under an older root would otherwise keep getting callbacks for the rest of
        // the gesture.
        clearTargets();
    }

    /**
     * @param listener gets every onDown and every event that no target takes
     */
    public void setExternalOnGestureListener(OnGestureListener listener) {
        _externalListener = listener;
    }

    private void clearTargets() {
        _targets.clear();
        _scrollOwner = null;
        _scaleTarget = null;
    }

    // Hit test

    private static boolean isActingVisible(View view) {
        // A VisibilityOverrider can keep an INVISIBLE or GONE view, and so its subtree, in the hit
        // test.
        return view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
    }

    private boolean contains(View view, float rawX, float rawY) {
        view.getLocationOnScreen(_location);
        // Sizes use the absolute scale: a 200 px wide view at scaleX 0.5 counts as 100 px wide
        // from its screen location, with the right and bottom edges excluded.
        float width = view.getWidth() * Math.abs(view.getScaleX());
        float height = view.getHeight() * Math.abs(view.getScaleY());
        return rawX >= _location[0] && rawX < _location[0] + width
                && rawY >= _location[1] && rawY < _location[1] + height;
    }

    /**
     * Adds the gesture views under the point to out, deepest first. Within a group only the
     * topmost child that holds a gesture view is followed, so views covered by it are left out;
     * views without a gesture listener do not block the ones below them.
     *
     * @return true if any gesture view was added
     */
    private boolean collectTargets(View view, float rawX, float rawY, List<View> out) {
        // A view that fails either test hides its whole subtree, so children drawn outside their
        // parent's bounds are never hit.
        if (!isActingVisible(view) || !contains(view, rawX, rawY)) {
            return false;
        }
        boolean found = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // From the last child back, because later children are drawn on top.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                // Stops at the first child holding a target: with overlapping children A (index 0)
                // and B (index 1) both under the point, B's targets are collected and A is never
                // searched; A is searched only when B yields none.
                if (collectTargets(group.getChildAt(i), rawX, rawY, out)) {
                    found = true;
                    break;
                }
            }
        }
        // Added after its descendants, which gives the deepest-first order; a gesture view is
        // collected even when none of its children are.
        if (view instanceof HasOnGestureListener) {
            out.add(view);
            found = true;
        }
        return found;
    }

    // GestureDetector.OnGestureListener

    @Override
    public boolean onDown(MotionEvent e) {
        // Drops the previous gesture's targets, scroll owner and pinch target before the new hit
        // test.
        clearTargets();
        boolean handled = false;

        View root = _root.get();
        if (root != null) {
            List<View> views = new ArrayList<View>();
            collectTargets(root, e.getRawX(), e.getRawY(), views);
            for (View view : views) {
                // Every collected view is asked, not only the first, so nested views can all
                // become targets.
                OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
                // Only targets that want the gesture get the rest of it.
                if (listener != null && listener.onDown(e)) {
                    _targets.add(new Target(view, listener));
                    handled = true;
                }
            }
        }

        // The external listener always gets onDown, even when a target took it; the result is true
        // if any party wants the gesture.
        if (_externalListener != null) {
            handled |= _externalListener.onDown(e);
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Every target and the external listener get the press; nothing here can stop the chain.
        for (Target target : _targets) {
            target.listener.onShowPress(e);
        }
        if (_externalListener != null) {
            _externalListener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Deepest first; the first true ends the chain and the external listener is skipped.
        for (Target target : _targets) {
            if (target.listener.onSingleTapUp(e)) {
                return true;
            }
        }
        return _externalListener != null && _externalListener.onSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Rounding drops sub-pixel steps: distances (0.4, 0.3) round to (0, 0) and the step is
        // ignored without being carried into the next one, while (0.4, -0.6) becomes (0, -1).
        final OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));
        if (delta.x == 0 && delta.y == 0) {
            return false;
        }

        OnGestureListener.ScrollDescriptor descriptor = null;
        // The owner keeps the scroll for as long as it keeps taking the steps.
        if (_scrollOwner != null) {
            // Each listener gets its own copy, so one that changes the vector cannot alter what is
            // passed next.
            descriptor = _scrollOwner.listener.canScroll(new OnGestureListener.Vector2D(delta));
            if (descriptor == null) {
                // Once released, the old owner is asked again in the search below along with the
                // other clickable targets.
                _scrollOwner = null;
            }
        }
        if (_scrollOwner == null) {
            for (Target target : _targets) {
                // Only clickable views scroll.
                if (!target.view.isClickable()) {
                    continue;
                }
                descriptor = target.listener.canScroll(new OnGestureListener.Vector2D(delta));
                if (descriptor != null) {
                    _scrollOwner = target;
                    break;
                }
            }
        }

        if (_scrollOwner == null) {
            // With no owner the external listener gets the raw float distances.
            return _externalListener != null && _externalListener.onScroll(e1, e2, distanceX, distanceY);
        }

        // The claim is narrowed by each other target in turn, and a null answer leaves it as is: a
        // claim of (0, 30) that a parent limits to (0, 10) reaches doScroll as (0, 10).
        OnGestureListener.Vector2D scroll = new OnGestureListener.Vector2D(descriptor.consumed);
        for (Target target : _targets) {
            if (target != _scrollOwner) {
                OnGestureListener.Vector2D allowed = target.listener.allowScroll(scroll);
                if (allowed != null) {
                    scroll = allowed;
                }
            }
        }
        // doScroll's result is not used; the step counts as handled whenever an owner exists.
        _scrollOwner.listener.doScroll(new OnGestureListener.Vector2D(delta), scroll, descriptor);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (Target target : _targets) {
            target.listener.onLongPress(e);
        }
        if (_externalListener != null) {
            _externalListener.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The view that scrolled gets the fling first.
        if (_scrollOwner != null && _scrollOwner.listener.onFling(e1, e2, velocityX, velocityY)) {
            return true;
        }
        // The owner was asked above, so it is skipped here.
        for (Target target : _targets) {
            if (target != _scrollOwner && target.listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return _externalListener != null && _externalListener.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * Called by {@link DpsGestureDetector} on ACTION_UP; every target and the external listener get
     * it.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        // Every target gets onUp regardless of what the others return.
        for (Target target : _targets) {
            handled |= target.listener.onUp(e);
        }
        if (_externalListener != null) {
            handled |= _externalListener.onUp(e);
        }
        _scrollOwner = null;
        return handled;
    }

    // GestureDetector.OnDoubleTapListener

    private GestureDetector.OnDoubleTapListener getDoubleTapListener(Target target) {
        // The tap listener comes from the view, not from its gesture listener, and only for
        // targets: a HasOnDoubleTapListener view whose gesture listener declined onDown never gets
        // taps.
        if (target.view instanceof HasOnDoubleTapListener) {
            return ((HasOnDoubleTapListener) target.view).getOnDoubleTapListener();
        }
        return null;
    }

    private GestureDetector.OnDoubleTapListener getExternalDoubleTapListener() {
        // The external listener takes part in taps only if it also implements OnDoubleTapListener.
        if (_externalListener instanceof GestureDetector.OnDoubleTapListener) {
            return (GestureDetector.OnDoubleTapListener) _externalListener;
        }
        return null;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        for (Target target : _targets) {
            GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(target);
            if (listener != null && listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        GestureDetector.OnDoubleTapListener external = getExternalDoubleTapListener();
        return external != null && external.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (Target target : _targets) {
            GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(target);
            if (listener != null && listener.onDoubleTap(e)) {
                return true;
            }
        }
        GestureDetector.OnDoubleTapListener external = getExternalDoubleTapListener();
        return external != null && external.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (Target target : _targets) {
            GestureDetector.OnDoubleTapListener listener = getDoubleTapListener(target);
            if (listener != null && listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        GestureDetector.OnDoubleTapListener external = getExternalDoubleTapListener();
        return external != null && external.onDoubleTapEvent(e);
    }

    // ScaleGestureDetector.OnScaleGestureListener: a target takes part in pinching when its gesture
    // listener is also a scale listener.

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Only targets of the current onDown are asked; the first scale listener that begins owns
        // the whole pinch.
        _scaleTarget = null;
        for (Target target : _targets) {
            if (target.listener instanceof ScaleGestureDetector.OnScaleGestureListener) {
                ScaleGestureDetector.OnScaleGestureListener listener = (ScaleGestureDetector.OnScaleGestureListener) target.listener;
                if (listener.onScaleBegin(detector)) {
                    _scaleTarget = listener;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // With no owner the pinch step reports unhandled.
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }
}
