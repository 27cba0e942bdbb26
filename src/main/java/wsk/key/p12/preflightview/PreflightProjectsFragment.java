/*
 * The fragment builds its views in code: a RecyclerView with an empty-state TextView laid over it.
 * Between onResume and onPause it listens to the model's account refresh signal and to the logo
 * signal of every publication shown, and onPause drops all of them. showAccounts flattens the
 * accounts into one row list, each account header followed by its publications, which
 * ProjectsAdapter draws as two view types. Logo URLs are worked out on the background executor and
 * loaded with Glide on the UI thread, but only while the row still shows the same publication.
 */
package wsk.key.p12.preflightview;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.preflight.MasterAccount;
import wsk.key.p12.model.preflight.PreflightPublication;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * The preflight project list: every account the signed-in user belongs to, each followed by the
 * projects (publications) the user may preview, with the project's logo. The stored list shows
 * at once and is refreshed from the server on every resume; projects not refreshed recently are
 * refreshed too, which may bring a new logo. Picking a project stores it as the preflight
 * publication and opens it.
 */
public class PreflightProjectsFragment extends Fragment {

    /**
     * Fixed English text, not a string resource.
     */
    private static final String NO_PROJECTS_TEXT = "No projects available.";

    /**
     * Injected in onAttach, so these are null until the fragment is attached.
     */
    @Inject PreflightModel _preflightModel;
    @Inject PreferencesService _preferencesService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;

    private RecyclerView _listView = null;
    private TextView _emptyView = null;
    /**
     * Created with the fragment, so it outlives the views made in onCreateView.
     */
    private final ProjectsAdapter _adapter = new ProjectsAdapter();
    /** Publications whose logo changes are followed while the fragment is resumed. */
    private final List<PreflightPublication> _observedPublications = new ArrayList<>();
    /**
     * True between onResume and onPause. showAccounts subscribes and starts refreshes only while
     * it is set, so a late callback after pause re-adds no handlers.
     */
    private boolean _resumed = false;

    public PreflightProjectsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Must come before onResume, which uses _preflightModel.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);

        _listView = new RecyclerView(context);
        _listView.setLayoutManager(new LinearLayoutManager(context));
        _listView.setAdapter(_adapter);
        root.addView(_listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _emptyView = new TextView(context);
        _emptyView.setText(NO_PROJECTS_TEXT);
        _emptyView.setGravity(android.view.Gravity.CENTER);
        // Added after the list, so it draws on top of it when visible.
        root.addView(_emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        _resumed = true;
        // Subscribed before the refresh starts, so a quick result still reaches the handler.
        _preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);
        // The stored list shows at once; the refresh result replaces it through the handler.
        showAccounts(_preflightModel.getAccounts());
        _preflightModel.refreshAccounts();
    }

    @Override
    public void onPause() {
        super.onPause();
        _resumed = false;
        _preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
        // An empty list removes every logo subscription.
        observePublications(new ArrayList<PreflightPublication>());
    }

    /**
     * Dispatches may come from any thread, so the rebind is posted to the UI thread. Every visible
     * row is rebound, which starts its logo load again.
     */
    private final Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
        @Override
        public void onDispatch(String logoHref) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _adapter.notifyDataSetChanged();
                }
            });
        }
    };

    private void observePublications(List<PreflightPublication> publications) {
        // Old subscriptions go first, so a publication shown before and after is not subscribed
        // twice.
        for (PreflightPublication publication : _observedPublications) {
            publication.getLogoHrefChangedSignal().remove(_logoChangedHandler);
        }
        _observedPublications.clear();
        for (PreflightPublication publication : publications) {
            publication.getLogoHrefChangedSignal().add(_logoChangedHandler);
            _observedPublications.add(publication);
        }
    }

    private final Signal.Handler<List<MasterAccount>> _accountsRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(final List<MasterAccount> accounts) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the update if the fragment was detached while the post waited.
                    if (isAdded()) {
                        showAccounts(accounts);
                    }
                }
            });
        }
    };

    /** UI thread only. Accounts without publications are left out. */
    private void showAccounts(List<MasterAccount> accounts) {
        List<Object> rows = new ArrayList<>();
        List<PreflightPublication> shown = new ArrayList<>();
        // A null list gives no rows and shows the empty text.
        if (accounts != null) {
            for (MasterAccount account : accounts) {
                List<PreflightPublication> publications = account.getPublications();
                // Example: account A with two publications and account B with none give the rows
                // A, A's first publication, A's second; B gets no header.
                if (publications != null && !publications.isEmpty()) {
                    rows.add(account);
                    rows.addAll(publications);
                    shown.addAll(publications);
                }
            }
        }
        if (_resumed) {
            observePublications(shown);
            for (PreflightPublication publication : shown) {
                // Only publications that are not recent are refreshed; isRecent decides which
                // those are.
                if (!publication.isRecent()) {
                    publication.refreshEdsPublication();
                }
            }
        }
        _adapter.setRows(rows);
        // Visible exactly when there are no rows.
        _emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openPublication(PreflightPublication publication) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // Without an activity the click is ignored.
            return;
        }
        DpsLog.d(DpsLogCategory.PREFLIGHT, "Opening preflight publication %s", publication.getId());
        // The choice is stored under the "PreflightPublication" preference before navigating.
        _preferencesService.setString("PreflightPublication", publication.getId());
        PreflightNavigator.goToCollectionActivity(activity);
    }

    private class ProjectsAdapter extends RecyclerView.Adapter<RowHolder> {
        /**
         * getItemViewType picks the type by the row's class: headers are MasterAccount rows,
         * everything else is a publication.
         */
        private static final int TYPE_ACCOUNT = 0;
        private static final int TYPE_PUBLICATION = 1;

        private List<Object> _rows = new ArrayList<>();

        void setRows(List<Object> rows) {
            // The given list is kept as is; showAccounts builds a new one on each call.
            _rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return (_rows.get(position) instanceof MasterAccount) ? TYPE_ACCOUNT : TYPE_PUBLICATION;
        }

        @Override
        public int getItemCount() {
            return _rows.size();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // 16 dp in pixels. Example: density 3.0 gives 48 px, and the logo is three times that,
            // 144 px square.
            int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
            TextView textView = new TextView(context);
            if (viewType == TYPE_ACCOUNT) {
                textView.setPadding(padding, padding, padding, padding);
                textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                // For a header the TextView is the whole item and there is no logo view.
                return new RowHolder(textView, textView, null);
            }

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView logoView = new ImageView(context);
            logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int logoSize = padding * 3;
            row.addView(logoView, new LinearLayout.LayoutParams(logoSize, logoSize));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setPadding(padding, 0, 0, 0);
            // Width 0 with weight 1 gives the title all the width left beside the logo.
            row.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            return new RowHolder(row, textView, logoView);
        }

        @Override
        public void onBindViewHolder(final RowHolder holder, int position) {
            Object row = _rows.get(position);
            if (row instanceof MasterAccount) {
                holder.titleView.setText(((MasterAccount) row).getTitle());
                // Headers get no click listener and no logo.
                return;
            }
            final PreflightPublication publication = (PreflightPublication) row;
            holder.titleView.setText(publication.getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPublication(publication);
                }
            });
            // Recorded before the load starts, so a load that finishes after a rebind sees the
            // mismatch.
            holder.boundPublication = publication;
            // Clears the old logo at once, so a recycled row shows no image until its own logo
            // arrives.
            holder.logoView.setImageDrawable(null);
            loadLogo(holder, publication);
        }
    }

    /**
     * The logo href comes from the stored publication, which may have to be read from the
     * database, and turning it into a URL may ask the configuration service, so both run in the
     * background. The holder may have been rebound meanwhile; then nothing is loaded.
     */
    private void loadLogo(final RowHolder holder, final PreflightPublication publication) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                String logoHref = publication.getLogoHref();
                if (logoHref == null || logoHref.isEmpty()) {
                    // No logo href: the row keeps its empty image.
                    return;
                }
                final String url;
                try {
                    url = _settingsService.createDeliveryUrl(logoHref);
                } catch (IOException e) {
                    // The failure is logged and the row stays without a logo.
                    DpsLog.w(DpsLogCategory.PREFLIGHT, e, "Could not build the logo URL of %s", publication.getId());
                    return;
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread, where holders are also rebound, so the
                        // comparison cannot race with onBindViewHolder.
                        if (isAdded() && holder.boundPublication == publication) {
                            // Bound to the fragment, so Glide ties the request to the fragment's
                            // lifecycle; SOURCE keeps the downloaded original in the disk cache.
                            Glide.with(PreflightProjectsFragment.this)
                                    .load(url)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(holder.logoView);
                        }
                    }
                });
            }
        });
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageView logoView;
        /**
         * Set on each publication bind; header holders keep null.
         */
        PreflightPublication boundPublication = null;

        RowHolder(View itemView, TextView titleView, ImageView logoView) {
            super(itemView);
            this.titleView = titleView;
            this.logoView = logoView;
        }
    }
}
