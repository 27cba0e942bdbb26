/*
 * Shows one drawer row and handles its click. bindMenuItem stores the DrawerMenuItem, wires a
 * click that passes the row to the hosting CollectionActivity's onDrawerItemSelected, and fills
 * the view by type: an element title with its selection highlight, a sign-in or sign-out label
 * that follows the auth model, or a fixed label. _isSelected tracks the background so colours
 * change only on transitions. ThreadUtils is injected from the application graph in the
 * constructor.
 */
package wsk.key.p12.collectionview.drawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.ThreadUtils;

//Holds the Collection Element Items and Divider Objects
public class DrawerItemHolder
        extends RecyclerView.ViewHolder {
    /**
     * Relabels the row when isSignedIn changes, posting the text change to the UI thread. It reads
     * _menuItem at dispatch time, so a recycled holder now bound to a different row type is left
     * alone.
     */
    Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authchangeSignal = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if (change.getPropertyName().equals("isSignedIn") && _menuItem.type.equals(DrawerMenuItem.ItemType.SIGN_IN)) {
                    // The new value is unboxed directly, so it must be a non-null Boolean.
                    final boolean signedIn = (Boolean)change.getNewValue();
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(signedIn) {
                                ((TextView)itemView).setText(itemView.getContext().getResources().getText(R.string.drawer_sign_out));
                            }
                            else {
                                ((TextView)itemView).setText(itemView.getContext().getResources().getText(R.string.drawer_sign_in));
                            }
                        }
                    });
                }
            }
        }
    };

    @Inject
    ThreadUtils _threadUtils;
    private boolean _isSelected = false;
    private Selector<CollectionElement> _selector;
    private Runnable _navTo;
    private DrawerMenuItem _menuItem;
    private CollectionActivity _activity;

    public DrawerItemHolder(View itemView, Selector<CollectionElement> selector, CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        // Injecting here makes _threadUtils available before the first bind.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void bindMenuItem(DrawerMenuItem menuItem) {
        _menuItem = menuItem;
        // The runnable reads _menuItem when it runs, so a click reports the row bound at that
        // moment.
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting runs the activity callback after the current click handling has
                // returned.
                itemView.post(_navTo);
            }
        });

        switch (menuItem.type) {
            case COLLECTION_ELEMENT: {
                CollectionElement element = (CollectionElement) menuItem.extra;
                if (element != null) {
                    ContentElement<?> contentElement = element.getContentElement();
                    String text = getContentElementText(contentElement);
                    ((TextView) itemView).setText(text);
                    // The shared selector decides the highlight, so rows rebound after
                    // notifyDataSetChanged pick up a new selection.
                    if (_selector.isSelected(element)) {
                        select();
                    } else {
                        deselect();
                    }
                }
                break;
            }
            case SIGN_IN: {
                AuthenticationModel authModel = (AuthenticationModel)menuItem.extra;
                if(authModel.isSignedIn()) {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.drawer_sign_out));
                }
                else {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.drawer_sign_in));
                }
                // Subscribing lets the label follow later sign-in changes without a rebind.
                authModel.getChangedSignal().add(_authchangeSignal);
                deselect();
                break;
            }
            case SETTINGS:
                ((TextView) itemView).setText(itemView.getResources().getText(R.string.drawer_settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView) itemView).setText("Test Activity");
                deselect();
                break;
            case MY_PROJECTS:
                deselect();
                break;
            default:
                // Dividers and the brand image land here; setClickable(false) must come after
                // setOnClickListener, which makes the view clickable again.
                itemView.setClickable(false);
                break;
        }

    }

    /**
     * Picks the first non-empty value of short title, then title, then an untitled label for the
     * content's kind; any other content type gets an empty string. Example: short title "" and
     * title "Issue 3" gives "Issue 3".
     */
    private String getContentElementText(ContentElement content) {
        String text = "";
        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
            text = content.getShortTitle();
        } else if (content.getTitle() != null && !content.getTitle().isEmpty()) {
            text = content.getTitle();
        } else if (content instanceof Article) {
            text = itemView.getResources().getText(R.string.drawer_untitled_article).toString();
        } else if (content instanceof Collection) {
            text = itemView.getResources().getText(R.string.drawer_untitled_collection).toString();
        }
        return text;
    }


    /**
     * A new holder starts unselected and keeps the layout's own background, so a first bind that
     * calls deselect changes nothing.
     */
    public void select() {
        if (!_isSelected) {
            _isSelected = true;
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.collection_drawer_selected_color));
        }
    }

    public void deselect() {
        if (_isSelected) {
            _isSelected = false;
            itemView.setBackgroundColor(itemView.getResources().getColor(R.color.collection_drawer_background));
        }
    }

}
