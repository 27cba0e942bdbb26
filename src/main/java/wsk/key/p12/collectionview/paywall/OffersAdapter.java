/*
 * Shows a collection's offers as rows built in code, one per offer with label, description and
 * price, and starts a purchase when an available row is tapped. The list is filled from the
 * entitlement service's existing offers at construction. setOffers replaces it as a whole, and
 * both paths keep their own copy, so later changes to the caller's list don't reach the adapter.
 * Each view holder keeps the offer it was last bound to. Its click listener reads that offer and
 * calls purchase, which looks up the current activity and hands the purchase call to the
 * background executor.
 */
package wsk.key.p12.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.entitlement.Offer;
import wsk.key.p12.model.Collection;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * One row per offer for the collection: label, description and price. Tapping an available
 * offer starts its purchase through the collection.
 */
public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OfferViewHolder> {

    /**
     * Shown in the price column instead of the offer's price whenever the offer is free.
     */
    private static final String FREE_PRICE_TEXT = "Free";

    private final Collection _collection;
    /**
     * True when the list lives in the article pager, where taps arrive through the app's gesture
     * detector rather than as framework touches. Rows then get no pressed-state background.
     */
    private final boolean _customGestures;
    private final BackgroundExecutor _executor;
    /**
     * Never null: the constructor and setOffers both keep an empty list when given null, so
     * getItemCount and onBindViewHolder need no null checks.
     */
    private List<Offer> _offers = new ArrayList<>();

    public OffersAdapter(Collection collection, boolean customGestures, EntitlementService entitlementService, BackgroundExecutor executor) {
        _collection = collection;
        _customGestures = customGestures;
        _executor = executor;
        // A null result leaves the empty list from the field initializer in place, so the adapter
        // starts with zero rows.
        List<Offer> offers = entitlementService.getExistingOffers(collection);
        if (offers != null) {
            _offers = new ArrayList<>(offers);
        }
    }

    /**
     * Replaces the list; null empties it. Must be called on the UI thread.
     */
    public void setOffers(List<Offer> offers) {
        _offers = (offers == null) ? new ArrayList<Offer>() : new ArrayList<>(offers);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _offers.size();
    }

    @Override
    public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OfferViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(OfferViewHolder holder, int position) {
        holder.bind(_offers.get(position));
    }

    /**
     * Purchases need a DpsActivity. When the current activity is null or of another type, the tap
     * is only logged and dropped. The activity is read on the tapping thread, and the purchase
     * call itself then runs on the executor.
     */
    private void purchase(final Offer offer) {
        final Activity activity = MainApplication.getCurrentActivity();
        if (!(activity instanceof DpsActivity)) {
            DpsLog.w(DpsLogCategory.OFFERS, "No current activity to purchase offer %s from", offer.id);
            return;
        }
        DpsLog.d(DpsLogCategory.OFFERS, "Purchasing offer %s for %s", offer.id, _collection.getId());
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                _collection.purchase(offer.id, (DpsActivity) activity);
            }
        });
    }

    class OfferViewHolder extends RecyclerView.ViewHolder {
        private final TextView _label;
        private final TextView _description;
        private final TextView _price;
        private Offer _offer = null;

        OfferViewHolder(Context context) {
            // The row is a plain horizontal LinearLayout. All child views are created here once
            // and reused by bind for every offer this holder shows.
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // With a density of 2, padding is 32 px at the sides and 16 px at top and bottom, and
            // the minimum height of 56 dp becomes 112 px.
            int padding = dp(context, 16);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setMinimumHeight(dp(context, 56));
            // The pressed-state background only reacts to framework touches, so rows driven by
            // custom gestures get none.
            if (!_customGestures) {
                TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
                row.setBackground(attributes.getDrawable(0));
                attributes.recycle();
            }

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the text column take all the width the price leaves, so
            // long labels wrap instead of pushing the price off the row.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            _label = new TextView(context);
            _label.setTextColor(Color.WHITE);
            _label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            _label.setTypeface(Typeface.DEFAULT_BOLD);
            texts.addView(_label);

            _description = new TextView(context);
            _description.setTextColor(Color.LTGRAY);
            _description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            texts.addView(_description);

            _price = new TextView(context);
            _price.setTextColor(Color.WHITE);
            _price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            _price.setPadding(padding, 0, 0, 0);
            row.addView(_price, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the offer bound at tap time, so a recycled holder purchases what it
                    // currently shows. Unavailable offers do nothing even if a click gets through.
                    if (_offer != null && _offer.isAvailable) {
                        purchase(_offer);
                    }
                }
            });
        }

        void bind(Offer offer) {
            _offer = offer;
            _label.setText(offer.label);
            _description.setText(offer.description);
            // A null or empty description collapses its view, so the label sits vertically
            // centered on its own.
            _description.setVisibility(offer.description == null || offer.description.isEmpty() ? View.GONE : View.VISIBLE);
            _price.setText(offer.isFree ? FREE_PRICE_TEXT : offer.price);
            // Disabled rows are also skipped by the recycler view's custom tap handling, and the
            // half alpha marks them visually.
            itemView.setEnabled(offer.isAvailable);
            itemView.setAlpha(offer.isAvailable ? 1f : 0.5f);
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel; 16 dp at
     * density 1.5 gives 24.
     */
    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
