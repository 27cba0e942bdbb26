/*
 * A plain FrameLayout with the two usual constructors, one for code and one for layout inflation.
 * The stacking order of its layers comes from the order its children are added.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view of one collection element (an article or a browse page) inside the collection's scroll
 * view. The content sits at the bottom; splash screen, paywall and update pill are stacked on top
 * of it.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
