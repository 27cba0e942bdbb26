/*
 * A vertical drawer list built on a LinearLayout. The constructor fills the injected fields from
 * the application graph, init finds the RecyclerView child and gives it a DrawerAdapter built from
 * those fields, and setCollectionContext passes the context on to that adapter once. On each
 * layout pass onLayout sets bottom padding by app mode, then scrolls so the adapter's selected row
 * is fully visible. The calls must come in order: construction, then init once the children exist,
 * then setCollectionContext, since onLayout and getDrawerAdapter read _list.
 */
package wsk.key.p12.collectionview.drawer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

public class DrawerView extends LinearLayout {

    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject AuthenticationModel _authModel;

    /**
     * Set by the first setCollectionContext call that reaches an adapter, so later calls are
     * ignored even if they pass a different context.
     */
    AtomicBoolean _drawerInitialized = new AtomicBoolean(false);

    private RecyclerView _list;
    private LinearLayoutManager _layoutManager;
    private Context _context;

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        // Injection runs in the constructor, so the fields are set before init or onLayout reads
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void init() {
        // If this runs before the layout's children exist, _list is null and the next calls throw.
        _list = (RecyclerView) findViewById(R.id.drawer_list);
        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        
        _list.setLayoutManager(_layoutManager);
        final DrawerAdapter adapter = new DrawerAdapter(_context, _threadUtils, _signalFactory,
                _authModel, _settingsService, _executor);
        _list.setAdapter(adapter);
    }

    public void setCollectionContext(CollectionContext context) {
        // getAndSet reads and sets the flag in one atomic step, so two racing first calls cannot
        // both forward a context.
        if (!_drawerInitialized.getAndSet(true)) {
            final DrawerAdapter drawerAdapter = (DrawerAdapter) _list.getAdapter();
            if (drawerAdapter != null) {
                drawerAdapter.setCollectionContext(context);
            } else {
                DpsLog.w(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before " +
                        "drawerView was initialized.");
                // Clearing the flag lets a later call made after init still forward its context
                // instead of being dropped.
                _drawerInitialized.set(false);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bottom padding is chosen by mode: preflight reserves the drawer_buy_now_button height,
        // otherwise preview reserves drawer_controls, otherwise it is 0; getDimension returns
        // float pixels and the cast truncates, so 48.7 becomes 48.
        int paddingBottom = 0;
        if (MainApplication.isPreflight()) {
            paddingBottom += (int) getResources().getDimension(R.dimen.drawer_buy_now_button);
        } else {
            if (_settingsService.isPreview()) {
                paddingBottom += (int) getResources().getDimension(R.dimen.drawer_controls);
            }
        }

        // Padding is set before super.onLayout so children are placed inside it; left, top and
        // right are always forced to 0.
        setPadding(0, 0, 0, paddingBottom);

        super.onLayout(changed, l, t, r, b);

        if (getDrawerAdapter() == null) 
            return;

        int selectedIndex = getDrawerAdapter().getSelectedIndex();
        // -1 means nothing is selected. With rows 3 to 7 fully visible and selectedIndex 10, the
        // list scrolls to 10; if no row is fully visible both finders return -1, so any valid
        // selection triggers a scroll.
        if (selectedIndex != -1 &&
            (selectedIndex < _layoutManager.findFirstCompletelyVisibleItemPosition() ||
             selectedIndex > _layoutManager.findLastCompletelyVisibleItemPosition())) {
                 _layoutManager.scrollToPosition(selectedIndex);
        }
    }

    public DrawerAdapter getDrawerAdapter() {
        return (DrawerAdapter) _list.getAdapter();
    }
}
