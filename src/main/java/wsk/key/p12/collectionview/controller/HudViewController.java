/*
 * Drives the collection screen's support action bar and the pin control in its menu from state
 * that callers push in. setCollectionContext and setFocusContent store their values and hand
 * _updateRunnable to ThreadUtils.runOnUiThread, while show, hide, hideDelayed and toggle act on
 * the action bar at once. Every delayed hide goes through the one _hideRunnable on a main-looper
 * Handler, so each show, hide or new hideDelayed cancels the pending one. _visible records the
 * last show or hide, and _locked turns hide into a no-op until unlock.
 */
package wsk.key.p12.collectionview.controller;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import wsk.key.p12.analytics.metrics.ReferralMetrics;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.pinning.PinView;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

/**
 * The heads-up display of the collection screen: the support action bar, shown over the content
 * and hidden again. It shows on resume and hides after a delay, a tap toggles it, and while it is
 * locked (open drawer, action mode) it stays shown. Its title follows the content in focus, and
 * its menu carries the pin control for the collection in focus.
 *
 * Created before the activity has a content view; all views are looked up later.
 */
public class HudViewController {

    /**
     * How long the HUD stays up after hideDelayed.
     */
    static final int HIDE_DELAY_MS = 3000;

    /**
     * Source of the support action bar, which is fetched on every use rather than kept, so each
     * method copes with it being null.
     */
    private final AppCompatActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ViewFactory _viewFactory;
    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread whichever thread called
     * hideDelayed.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private CollectionContext _collectionContext = null;
    private CollectionElement _focusElement = null;
    private ContentElement<?> _focusContent = null;
    private PinView _pinView = null;
    /**
     * Starts true, so the first toggle hides the bar even if show was never called.
     */
    private boolean _visible = true;
    private boolean _locked = false;

    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending delayed hide.
     */
    private final Runnable _hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateFocusDisplay();
        }
    };

    public HudViewController(AppCompatActivity activity, ThreadUtils threadUtils, ReferralMetrics referralMetrics,
                             BackgroundExecutor executor, NetworkUtils networkUtils, EntitlementService entitlementService,
                             AuthenticationModel authenticationModel, ViewFactory viewFactory, PreferencesService preferencesService) {
        _activity = activity;
        _threadUtils = threadUtils;
        _viewFactory = viewFactory;
    }

    public void setCollectionContext(CollectionContext context) {
        _collectionContext = context;
        _threadUtils.runOnUiThread(_updateRunnable);
    }

    public void setFocusContent(CollectionElement element, ContentElement content) {
        _focusElement = element;
        _focusContent = content;
        _threadUtils.runOnUiThread(_updateRunnable);
    }

    /**
     * Adds the pin control to the action bar menu.
     */
    public void setActionBarMenu(Menu menu) {
        if (_pinView == null) {
            _pinView = _viewFactory.createPinView(_activity, null);
        } else if (_pinView.getParent() instanceof ViewGroup) {
            // A menu created again takes over the control from the previous one.
            ((ViewGroup) _pinView.getParent()).removeView(_pinView);
        }
        // No id and an empty title: the item exists only to carry the pin view in the action bar.
        MenuItem pinItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "");
        pinItem.setActionView(_pinView);
        pinItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Called directly so the pin view is bound to the current focus as soon as the menu holds
        // it.
        updateFocusDisplay();
    }

    public void show() {
        // Cancelling first keeps an earlier hideDelayed from hiding the bar right after it was
        // shown.
        _handler.removeCallbacks(_hideRunnable);
        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        _visible = true;
    }

    /**
     * Hides the HUD unless it is locked shown.
     */
    public void hide() {
        // Returns before removing callbacks, so a pending delayed hide stays queued and meets this
        // check again when it fires.
        if (_locked) {
            return;
        }
        _handler.removeCallbacks(_hideRunnable);
        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        _visible = false;
    }

    public void hideDelayed() {
        // Restarts the delay: calls at 0 ms and 2000 ms hide the bar at 5000 ms, not 3000 ms.
        _handler.removeCallbacks(_hideRunnable);
        _handler.postDelayed(_hideRunnable, HIDE_DELAY_MS);
    }

    public void toggle() {
        // Goes by the recorded flag, not by the action bar's own state.
        if (_visible) {
            hide();
        } else {
            show();
        }
    }

    public boolean isVisible() {
        return _visible;
    }

    /**
     * Shows the HUD and keeps it shown until {@link #unlock()}.
     */
    public void lockShown() {
        _locked = true;
        show();
    }

    public void unlock() {
        // Neither hides nor schedules a hide; the bar stays up until hide or hideDelayed is
        // called.
        _locked = false;
    }

    public void onDestroy() {
        _handler.removeCallbacks(_hideRunnable);
        _handler.removeCallbacks(_updateRunnable);
        // The pin view itself is kept, only unbound from its collection element.
        if (_pinView != null) {
            _pinView.setCollectionElement(null);
        }
        _collectionContext = null;
        _focusElement = null;
        _focusContent = null;
    }

    /**
     * Title from the content in focus. The pin control is bound to the collection in focus: the
     * focused browse page's collection, or the collection the focused article is paged in.
     */
    private void updateFocusDisplay() {
        ActionBar actionBar = _activity.getSupportActionBar();
        // With no focus content the previous title stays; a null title shows as empty.
        if (actionBar != null && _focusContent != null) {
            String title = _focusContent.getTitle();
            actionBar.setTitle(title != null ? title : "");
        }

        if (_pinView != null) {
            CollectionElement pinElement = null;
            // A focused collection pins its own element; any other content pins the context's
            // collection, and with no context the pin view is unbound with null.
            if (_focusContent instanceof Collection) {
                pinElement = _focusElement;
            } else if (_collectionContext != null) {
                pinElement = _collectionContext.getCollectionElement();
            }
            _pinView.setCollectionElement(pinElement);
        }
    }
}
