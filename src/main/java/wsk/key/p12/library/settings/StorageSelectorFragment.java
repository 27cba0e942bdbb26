/*
 * Shows a dialog listing storage locations as single-choice rows and saves the tapped one as the
 * selected location. refreshUi loads the list on the background executor after the activity is
 * created and whenever the storage-changed signal fires. The new list is swapped in on the UI
 * thread before the adapter is notified. Each row shows the on-device name or the SD card name
 * with its size, plus free space or an inaccessible note. The radio button is checked for the
 * location whose volume ID matches the stored selection, and rows for locations that cannot be
 * written are dimmed and disabled.
 */
package wsk.key.p12.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.StorageLocation;
import wsk.key.p12.utils.StorageUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    @Inject
    BackgroundExecutor _executor;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Null until the first background load finishes; it is written only on the UI thread, and the
     * adapter reports zero rows while it is null.
     */
    private List<StorageLocation> _locations;

    /**
     * Added to the storage-changed signal in onCreate, so a storage change reloads the list.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void ignored) {
            refreshUi();
        }
    };

    /**
     * Caches a row's three child views in the row's tag, so recycled rows skip the view lookups.
     */
    class ViewHolder
    {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }

    BaseAdapter _storageAdapter = new BaseAdapter()
    {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // A null convertView means there is no row to recycle, so a new one is inflated and
            // its views are looked up once; otherwise the holder stored in the tag is reused.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list_item_two_lines_single_choice, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView)convertView.findViewById(2131624096);
                viewHolder.sizeView = (TextView)convertView.findViewById(com.adobe.creativesdk.foundation.auth.R.id.text2);
                viewHolder.radioButton = (RadioButton)convertView.findViewById(android.support.v7.appcompat.R.id.radio);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            StorageLocation storageLocation = (StorageLocation) getItem(position);

            // Set the top line text to be "On device" or the name of the external SD card
            //
            if (storageLocation.isInternal())
            {
                viewHolder.titleView.setText(R.string.settings_on_device_name);
            }
            else
            {
                // External names use the total capacity, which getReadableFileSize splits into two
                // parts that fill the template's placeholders.
                viewHolder.titleView.setText(String.format(getResources().getString(R.string.settings_sd_card_name_template),
                        _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
                        _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second));
            }

            // Set the bottom line text to be the amount of free space, or an inaccessible notice
            //
            if (storageLocation.canWrite())
            {
                viewHolder.sizeView.setText(
                        String.format(getResources().getString(R.string.settings_storage_location_summary_template),
                        _fileUtils.getReadableFileSize(storageLocation.getFreeBytes()).first,
                        _fileUtils.getReadableFileSize(storageLocation.getFreeBytes()).second));

                // Alpha is set in both branches because a recycled row keeps the value from the
                // location it showed before.
                convertView.setAlpha(1.0f);
            }
            else
            {
                viewHolder.sizeView.setText(getResources().getString(R.string.settings_sd_card_inaccessible));

                convertView.setAlpha(0.4f);
            }

            // Objects.equal treats two nulls as equal, which matters because onItemClick stores
            // null as the selected ID for internal storage.
            if (Objects.equal(storageLocation.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
            {
                // Both states are set explicitly because a recycled row keeps its old check state.
                viewHolder.radioButton.setChecked(true);
            }
            else
            {
                viewHolder.radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as the item ID, so IDs do not follow a location across
            // reloads.
            return position;
        }

        @Override
        public Object getItem(int position)
        {
            // Called only for positions below getCount, which is 0 while _locations is null.
            return _locations.get(position);
        }

        @Override
        public int getCount()
        {
            return ((_locations == null) ? 0 : _locations.size());
        }

        @Override
        public boolean isEnabled(int position)
        {
            StorageLocation storageLocation = (StorageLocation) getItem(position);
            // Unwritable locations return false, so the list does not pass clicks on them to
            // onItemClick.
            return storageLocation.canWrite();
        }
    };

    public StorageSelectorFragment()
    {
        // Injected in the constructor, so the executor and storage services exist before onCreate
        // registers the handler.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // From this point on, storage changes rerun refreshUi through the handler.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The first load waits for the activity because the background task posts its result
        // through getActivity.
        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent so the ListView becomes the dialog's whole custom view; it shows
        // no rows until refreshUi's load arrives.
        ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);

        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_storage_location_preference_title);
        builder.setView(listView);

        AlertDialog dialog = builder.create();
        // Touching outside the dialog cancels it without changing the selection.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        StorageLocation storageLocation = (StorageLocation) _storageAdapter.getItem(position);

        // Internal storage is recorded as a null volume ID and null capacity; an external location
        // stores its volume ID and total bytes.
        if (storageLocation.isInternal())
        {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else
        {
            _storageUtils.setSelectedLocationVolumeId(storageLocation.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(storageLocation.getTotalBytes());
        }

        // Dismisses even if the activity has already saved its state, where a plain dismiss would
        // throw.
        dismissAllowingStateLoss();
    }

    private void refreshUi()
    {

        // getLocations runs off the main thread. The list is replaced whole on the UI thread, and
        // the adapter is told there.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final List<StorageLocation> locations = _storageUtils.getLocations();

                // Checked after the load because the fragment may have been detached in the
                // meantime, in which case getActivity would return null.
                if (isAdded())
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list reference is replaced only on the UI thread, so this write
                            // and the adapter's reads happen on the same thread.
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
}
