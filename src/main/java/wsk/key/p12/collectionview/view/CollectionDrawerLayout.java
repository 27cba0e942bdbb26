/*
 * A DrawerLayout that decides at the start of each touch whether to handle it at all. Only touches
 * that begin near the left edge, or that begin while a drawer is showing, reach the drawer logic.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

/**
 * The drawer layout of the collection screen. It only keeps touches that can move a drawer, so
 * all other touches fall through to the activity and its central gesture detector.
 */
public class CollectionDrawerLayout extends DrawerLayout {

    /**
     * Touches that start left of this x position (in pixels) may open the drawer by swiping.
     */
    public static final int SWIPE_OPEN_THRESHOLD = Math.round(20 * Resources.getSystem().getDisplayMetrics().density);

    /**
     * Decided on ACTION_DOWN for the whole touch.
     */
    private boolean _handlingTouch = false;

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isAnyDrawerVisible() {
        return isDrawerVisible(Gravity.START) || isDrawerVisible(Gravity.END);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Example: with a system density of 2 the threshold is 40 px, so a down at x 30 is
            // handled and a down at x 50 is refused unless a drawer is visible. The choice holds
            // until the next down.
            _handlingTouch = ev.getX() < SWIPE_OPEN_THRESHOLD || isAnyDrawerVisible();
        }
        // The drawer layout would take every touch; those that can't move a drawer are refused.
        if (!_handlingTouch) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
