/*
 * Forwards taps on this TextView to whichever AbstractEntityViewController was last set, passing
 * the pill itself so the controller knows which pill was tapped. The click listener is installed
 * in the constructor and reads the field only when a tap happens.
 */
package wsk.key.p12.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import wsk.key.p12.collectionview.controller.AbstractEntityViewController;

/**
 * The pill shown over an entity when an update is available. A tap hands the update to the
 * controller that owns the pill.
 */
public class UpdatePill extends TextView {

    private AbstractEntityViewController _viewController = null;

    public UpdatePill(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pill that no controller owns yet ignores taps.
                if (_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    /**
     * May be called after inflation or again later; each tap goes to the controller set most
     * recently.
     */
    public void setViewController(AbstractEntityViewController viewController) {
        _viewController = viewController;
    }
}
