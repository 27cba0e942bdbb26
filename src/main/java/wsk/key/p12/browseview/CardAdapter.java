/*
 * Presents the cards of a CardMatrix as RecyclerView rows, followed by one extra loading row. The
 * row count is cached in _count and only grows when the matrix's cards-added signal fires; the
 * handler then posts insert notifications to the UI thread. Each card row's view type is its
 * template index and the loading row's is -1. onCreateViewHolder looks the template up in the map
 * given to setDistilledTemplates, so that map must be set before any card view is created.
 * onBindViewHolder then fills card views from the matrix.
 */
package wsk.key.p12.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import wsk.key.p12.R;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Card;
import wsk.key.p12.model.CardMatrix;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.DistilledCardTemplate;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.ThreadUtils;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

    private final CollectionContext _collectionContext;

    private final CollectionElement _collectionElement;
    private final Collection _collection;

    private final CardMatrix _cardMatrix;

    private final ThreadUtils _threadUtils;

    /**
     * Number of card rows the RecyclerView has been told about. It can lag the matrix until a
     * posted insert runs.
     */
    private int _count = 0;
    private SparseArray<DistilledCardTemplate> _distilledTemplates = null;

    private final Signal.Handler<Integer> _cardsInsertedHandler =
            new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(final Integer data) {
            // Notifications and the _count update are made on the UI thread, where RecyclerView
            // expects adapter changes.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bound is inclusive: with _count 3 and data 5, positions 3, 4 and 5 are
                    // reported. Each insert lands ahead of the loading row, which moves down.
                    for (int i = _count; i <= data; ++i)
                        notifyItemInserted(i);

                    // Resyncs from the matrix rather than from data, so the next dispatch starts
                    // from the matrix's real count.
                    _count = _cardMatrix.getCount();
                }
            });
        }
    };

    public CardAdapter(CardMatrix cardMatrix,
                       CollectionContext collectionContext,
                       CollectionElement source,
                       Collection collection,
                       ThreadUtils threadUtils) {

        // Every other method reads the matrix without a null check, so it is rejected here.
        if (cardMatrix == null)
            throw new IllegalArgumentException("The CardMatrix provided to the CardAdapter cannot be null");

        _cardMatrix = cardMatrix;
        _collectionContext = collectionContext;
        _collectionElement = source;
        _collection = collection;
        _threadUtils = threadUtils;

        // Snapshot taken before subscribing; only later additions come through the handler.
        _count = _cardMatrix.getCount();

        _cardMatrix.getCardsAddedSignal().add(_cardsInsertedHandler);
    }

    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        _distilledTemplates= distilledTemplates;
    }

    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder retVal = null;

        // Non-negative view types are template indices. Any value other than these and -1 falls
        // through and returns null.
        if(viewType >= 0)
        {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.browse_view_card, parent, false);

            CardView view = (CardView) itemLayoutView;

            // Throws if setDistilledTemplates was never called. An index missing from the map is
            // only logged, leaving the view without a template.
            DistilledCardTemplate distilledTemplate = _distilledTemplates.get(viewType);
            if (distilledTemplate != null)
                view.setDistilledTemplate(distilledTemplate);
            else
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Unknown ViewType specified: " + viewType);

            // create ViewHolder
            retVal = new ViewHolder(view);
        }
        else if (viewType == -1)
        {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.browse_view_loading_card, parent, false);

            // create ViewHolder
            retVal = new ViewHolder(itemLayoutView);
        }

        return retVal;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Position equal to the matrix count is the loading row and gets no binding.
        if ( position < _cardMatrix.getCount()) {
            Card c = _cardMatrix.get(position);
            // The loading layout is not a CardView, so only card rows are filled.
            if (viewHolder.itemView instanceof CardView) {
                CardView cv = (CardView) viewHolder.itemView;
                cv.setParentCollectionElement(_collectionElement);
                cv.setCollectionContext(_collectionContext);
                cv.setCard(c);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The + 1 is the trailing loading row; an empty matrix still yields one row.
        return _count + 1;
    }

    public CollectionElement getCollectionElement()
    {
        return _collectionElement;
    }

    public Collection getCollection() { return _collection; }

    @Override
    public int getItemViewType(int position) {
        // Uses the live matrix count: with 4 cards, position 4 gives -1 and position 2 gives that
        // card's template index.
        return _cardMatrix != null ?
               position == _cardMatrix.getCount() ? -1 : _cardMatrix.get(position).getTemplate().getIndex() :
               Integer.MIN_VALUE;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public TextView textView1;
        public TextView textView2;
        public TextView textView3;
        public LinearLayout metadataGroup;

        /**
         * Each lookup yields null when the inflated layout has no view with that id.
         */
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            metadataGroup = (LinearLayout) itemLayoutView.findViewById(R.id.metadata_group);
            textView1 = (TextView) itemLayoutView.findViewById(R.id.text_view_1);
            textView2 = (TextView) itemLayoutView.findViewById(R.id.text_view_2);
            textView3 = (TextView) itemLayoutView.findViewById(R.id.text_view_3);
            thumbnailView = (ImageView) itemLayoutView.findViewById(R.id.thumbnail_image);
        }
    }
}
