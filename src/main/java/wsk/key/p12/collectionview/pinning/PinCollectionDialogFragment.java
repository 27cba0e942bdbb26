/*
 * Shows a confirmation dialog about pinning or unpinning a collection and carries out the user's
 * choice. showDialog passes the element id and collection id through the fragment's argument
 * bundle. onAttach injects the dependencies from the application graph. onCreateDialog reloads
 * both objects and chooses a message, and decides whether the positive button re-pins or unpins
 * from the pin state and the last pin operation. Unpinning always runs on the background executor,
 * while re-pinning is called straight from the click handler.
 */
package wsk.key.p12.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import java.sql.SQLException;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.operation.pinning.PinCollectionOperationList;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * This dialog fragments pops a confirmation dialog to tell the user about
 * consequences of pinning/unpinning of content.
 */
public class PinCollectionDialogFragment extends DialogFragment
{
    @Inject
    PinManager _pinManager;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Stays null if the database lookup fails, and is then passed to pinCollection as null.
     */
    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;

    /**
     * Does nothing if the activity is null or a dialog with this tag is already showing, so
     * repeated calls don't stack dialogs. element and collection must be non-null, because their
     * ids are read without a check.
     */
    public static void showDialog(Activity activity, CollectionElement element, FilteredCollection collection) {
        FragmentManager fm = (activity == null) ? null : activity.getFragmentManager();

        if (fm != null
                && fm.findFragmentByTag("PinCollectionDialog") == null) {
            PinCollectionDialogFragment fragment = new PinCollectionDialogFragment();

            // pass arguments to fragment
            Bundle arguments = new Bundle();
            arguments.putInt("collectionElementId", element.getId());
            arguments.putString("collectionId", collection.getId());
            fragment.setArguments(arguments);

            fragment.show(fm, "PinCollectionDialog");
            // Commits the show right away, so that a second call arriving immediately afterwards
            // finds the tag and returns.
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // get arguments
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        // -1 is the default returned for a missing key, so an element whose real id is -1 would
        // also be rejected.
        Integer collectionElementId = arguments.getInt("collectionElementId", -1);
        if (collectionElementId == -1) {
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        }

        // The lookup is serialized on the shared lock, and an SQLException is swallowed, leaving
        // _collectionElement null.
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                _collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
            }
            catch (SQLException e) {
                // do nothing
            }
        }

        String collectionId = arguments.getString("collectionId");

        if (collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        // The result is used below without a null check.
        _collection = _databaseUtils.getFilteredCollection(collectionId);

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());

        // states
        int buttonPosId; // label of the positively directed button
        int buttonNegId; // label of the negatively directed button
        final Boolean resumeDownload; // defines if a new pin request is triggered

        // dialog message
        String messageText;

        // Every branch uses the same button labels and differs only in the message and
        // resumeDownload. PINNED shows a message formatted with the collection name and its
        // positive button unpins. PINNED_WITH_ERROR offers to resume, so its positive button
        // re-pins. Otherwise the last pin operation decides the case.
        if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            // 1st if: pinned 

            // text message
            messageText = String.format(getResources().getString(R.string.collection_pinned_alert), _collection.getName());

            // button label
            buttonPosId = R.string.unpin_explain_button_positive;
            buttonNegId = R.string.cancel;

            // false makes the positive button unpin and the negative button only dismiss.
            resumeDownload = Boolean.valueOf(false);
        }
        else if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            // 2nd if: this is a case where the operation got postponed in the first place. The user may want to resume it now.

            // text message
            messageText = getResources().getString(R.string.collection_pin_postponed_alert);

            // button label
            buttonPosId = R.string.unpin_explain_button_positive;
            buttonNegId = R.string.cancel;

            resumeDownload = Boolean.valueOf(true);
        }
        else {
            // The result is null when no pin operation is known, and then the final else branch
            // shows the plain warning.
            PinCollectionOperationList lastOp = _pinManager.getPinOperation(_collection);
            // For example, a failed operation whose throwable is a DistributionException with
            // NETWORK_UNAVAILABLE shows the no-internet message, and its positive button re-pins.
            if (lastOp != null && OperationState.FAILED == lastOp.getState()) {
                // previous pin failed, describe reason
                final Throwable throwable = lastOp.getThrowable();
                // check if it was caused from a missing network connection
                if ((throwable instanceof DistributionException) && ((DistributionException) throwable).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                    messageText = getResources().getString(R.string.dialog_message_no_internet);
                }
                else {
                    messageText = getResources().getString(R.string.collection_pin_postponed_alert);
                }

                // The error code is logged only for a DistributionException, and null is logged
                // otherwise.
                DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s", messageText, throwable,
                        (throwable instanceof DistributionException) ? ((DistributionException) throwable).getErrorCode() : null);

                buttonPosId = R.string.unpin_explain_button_positive;
                buttonNegId = R.string.cancel;

                resumeDownload = Boolean.valueOf(true);
            }
            else {
                // everything else

                messageText = getResources().getString(R.string.collection_pinned_warning);

                buttonPosId = R.string.unpin_explain_button_positive;
                buttonNegId = R.string.cancel;

                resumeDownload = Boolean.valueOf(false);
            }
        }

        // The message is parsed as HTML, so the string resources can carry markup.
        adBuilder.setMessage(Html.fromHtml(messageText));
        final Boolean resumeDownloadCaptured = resumeDownload;
        adBuilder.setPositiveButton(buttonPosId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // true re-pins using the element loaded above. false cancels in the background,
                // first recording an analytics event if a download is still running.
                if (resumeDownloadCaptured.booleanValue()) {
                    _pinManager.pinCollection(_collectionElement, _collection);
                }
                else {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // issue analytics event if the download is being terminated
                            if (_collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)) {
                                _collectionEvents.trackDownloadTerminatedByUserCancellation(_collection);
                            }

                            // request unpinning
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        adBuilder.setNegativeButton(buttonNegId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // When a resume was offered, declining it unpins to drop the failed or postponed
                // pin. Otherwise cancelling just closes the dialog.
                if (resumeDownloadCaptured.booleanValue()) { // drop the pending pin request
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _pinManager.unpinCollection(_collection);
                        }
                    });
                }
                dialog.dismiss();
            }
        });

        AlertDialog ad = adBuilder.create();
        // Showing the dialog first installs its content view, so findViewById can find the message
        // TextView in order to center it.
        ad.show();
        TextView tv = (TextView) ad.findViewById(android.R.id.message);
        tv.setGravity(Gravity.CENTER);

        return ad;
    }

}
