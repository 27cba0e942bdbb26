/*
 * Builds the app's settings screen from the settings XML resource, then prunes it to what applies.
 * The privacy policy link stays only when a URL is configured, and the analytics opt-in checkbox
 * only outside preview mode. The storage location, metered download, endpoint and publication ID
 * entries are removed from the general group in every case. The application graph fills the
 * injected services in the constructor, and DeviceUtils supplies the version and build summaries.
 * refreshUi runs once the activity exists and on each storage-handler dispatch, setting the
 * storage entry's summary and enabled state from StorageUtils; tapping that entry opens at most
 * one StorageSelectorFragment dialog.
 */
package wsk.key.p12.library.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.BackdoorUtils;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.StorageLocation;
import wsk.key.p12.utils.StorageUtils;

public class SettingsFragment extends PreferenceFragment
{
    @Inject
    SettingsService _settingsService;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;
    
    @Inject
    BackdoorUtils _backdoorUtils;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * These fields are looked up by resource-string keys in onCreate, and several lookups are
     * cast, so a key that resolves to a preference of another type fails there with
     * ClassCastException.
     */
    private PreferenceScreen _mainPreferenceScreen = null;
    private PreferenceGroup _generalPreferenceGroup = null;
    private Preference _analyticsEnabledPreference = null;
    private Preference _meteredDownloadPreference = null;
    private Preference _storageLocationPreference = null;
    private Preference _privacyPolicyPreference = null;
    private PreferenceGroup _aboutPreferenceGroup = null;
    private Preference _versionPreference = null;
    private Preference _buildPreference = null;
    private ListPreference _endPointsListPreference = null;
    private ListPreference _publicationIdListPreference = null;

    /**
     * Reruns refreshUi when dispatched; the Void payload carries nothing, so each dispatch reads
     * the current storage state afresh.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void ignored) {
            refreshUi();
        }
    };

    public SettingsFragment()
    {
        // Injection runs in the constructor, before onCreate, so every @Inject field is set before
        // any lifecycle method reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The XML must be loaded first, because every findPreference call below searches the
        // hierarchy it creates.
        addPreferencesFromResource(R.xml.settings);

        _backdoorUtils.loadBackdoorFile();

        _mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.main_preference_screen_key));

        _generalPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.general_preference_group_key));
        _meteredDownloadPreference = findPreference(getResources().getString(R.string.metered_download_preference_key));
        _analyticsEnabledPreference= findPreference(getResources().getString(R.string.analytics_enabled_preference_key));
        _storageLocationPreference = findPreference(getResources().getString(R.string.storage_location_preference_key));
        _privacyPolicyPreference = findPreference(getResources().getString(R.string.privacy_policy_preference_key));

        _aboutPreferenceGroup = (PreferenceGroup) findPreference(getResources().getString(R.string.about_preference_group_key));
        _versionPreference = findPreference(getResources().getString(R.string.version_preference_key));
        _buildPreference = findPreference(getResources().getString(R.string.build_preference_key));

        // A null and an empty string both count as no URL; in that case the entry is removed and
        // never gets a click listener.
        if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl")))
        {
            _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
        }
        else
        {
            _privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The URL is read again at click time rather than captured here, so the value
                    // current at the click is what opens.
                    Uri parsedUri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                    // The click is tracked before the browser activity starts, with the parsed
                    // URI's string form and null as the third argument.
                    _analyticsTracker.trackURLClick(parsedUri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
                    startActivity(intent);
                    return true;
                }

            });
        }

        // In preview mode the analytics checkbox is removed; otherwise it is shown checked
        // according to the tracker's current opt-in state.
        if (_settingsService.isPreview())
        {
            _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
        }
        else
        {
            CheckBoxPreference checkboxPreference = (CheckBoxPreference)_analyticsEnabledPreference;
            checkboxPreference.setChecked(_analyticsTracker.isOptedIn());
            _analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                /**
                 * Called when a Preference has been changed by the user. This is
                 * called before the state of the Preference is about to be updated and before the state is persisted.
                 *
                 * @param preference The changed Preference.
                 * @param newValue The new value of the Preference.
                 * @return True to update the state of the Preference with the new value.
                 */
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Non-Boolean values skip the tracker call but are still accepted by returning
                    // true, so the checkbox state is updated either way.
                    if (newValue instanceof Boolean) {
                        _analyticsTracker.setPrivacyStatus(((Boolean) newValue).booleanValue());
                    }
                    return true;
                }
            });
        }

        // Removed in every case, regardless of configuration or preview mode.
        _generalPreferenceGroup.removePreference(_storageLocationPreference);
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference);

        // The marketing version becomes the version entry's summary and the client version becomes
        // the build entry's summary.
        String marketingVersion = _deviceUtils.getMarketingVersion();
        String clientVersion = _deviceUtils.getClientVersion();
        _versionPreference.setSummary(marketingVersion);
        _buildPreference.setSummary(clientVersion);

        _endPointsListPreference = (ListPreference) findPreference(getResources().getString(R.string.url_endpoint_preference_key));
        _publicationIdListPreference = (ListPreference) findPreference(getResources().getString(R.string.publication_id_preference_key));

        _generalPreferenceGroup.removePreference(_endPointsListPreference);
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);

        // Checked after all removals so that an emptied group heading is dropped from the main
        // screen. Example: in preview mode with no privacy policy URL, every entry looked up above
        // is removed, and the group goes only if the XML gives it no other children.
        if (_generalPreferenceGroup.getPreferenceCount() == 0)
        {
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // refreshUi waits until this point because it needs the fragment attached in order to use
        // getResources.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        if (preference == _storageLocationPreference)
        {
            // The tag lookup prevents a second dialog when the entry is tapped while one is
            // showing. executePendingTransactions commits the show at once, so the next tap's
            // lookup already finds it.
            if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null)
            {
                StorageSelectorFragment storageSelectorFragment = new StorageSelectorFragment();
                storageSelectorFragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
        }
        // Returns false for every preference, so default click handling still runs, including for
        // the storage entry.
        return false;
    }

    /**
     * Updates the summary and enabled state of the storage location preference.
     */
    private void refreshUi()
    {
        // Does nothing while the fragment is not added, since getResources would fail then.
        if (isAdded())
        {
            // Resolves the stored volume ID to a location; a null result leaves both the summary
            // and the enabled state unchanged.
            StorageLocation storageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

            if (storageLocation != null)
            {
                // Summary cases: internal storage shows the on-device text, a writable external
                // location shows the SD card template, and an unwritable one shows the
                // inaccessible text.
                if (storageLocation.isInternal())
                {
                    _storageLocationPreference.setSummary(R.string.settings_storage_preference_summaryOnDeviceSelected);
                }
                else
                {
                    if (storageLocation.canWrite())
                    {
                        // getReadableFileSize returns a pair whose first and second fill the
                        // template's two placeholders; it is computed twice on the same total byte
                        // count.
                        _storageLocationPreference.setSummary(String.format(getResources().getString(R.string.settings_sd_card_name_template), _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first, _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second));
                    }
                    else
                    {
                        _storageLocationPreference.setSummary(R.string.settings_storage_preference_summarySdCardInaccessible);
                    }
                }

                List<File> filesDirs = _storageUtils.getExternalStorageDirs(null);
                // Removes every null entry, so only directories that actually resolved are counted
                // below.
                filesDirs.removeAll(Collections.singleton(null));

                // The entry is enabled when at least one external directory remains or the current
                // selection is external, so a selection already on external storage can still be
                // changed. Example: dirs [null] with an internal selection leaves size 0, so the
                // entry is disabled.
                _storageLocationPreference.setEnabled(((filesDirs.size() > 0) || !storageLocation.isInternal()));
            }
        }
    }

}
