/*
 * Lists storage locations from the context's files directory and its external files directories.
 * The user's chosen volume id and its capacity are kept in a private preferences file. The
 * storage-changed signal carries no value; it fires for media broadcasts and for a real change of
 * the selected id. Nothing is cached: every call to getLocations rebuilds the list from the
 * volumes present at that moment.
 */
package wsk.key.p12.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;

/**
 * Knows the storage locations the app can use (the device's own storage and any removable
 * volume), and which of them the user selected. The storage-changed signal fires when the
 * selection changes or a volume is mounted or removed.
 */
@Singleton
public class StorageUtils {

	private static final String STORAGE_PREFS = "StoragePrefs";
	private static final String SELECTED_VOLUME_ID = "selectedVolumeId";
	private static final String SELECTED_CAPACITY = "selectedCapacity";

	/**
	 * The cache folder name that the Android Universal Image Loader uses inside a cache directory.
	 */
	private static final String UNIVERSAL_IMAGE_LOADER_CACHE = "uil-images";

	private final Context _context;
	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

	private final BroadcastReceiver _mediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every listed media event, whatever the volume, dispatches the same null payload.
			_storageChangedSignal.dispatch(null);
		}
	};

	@Inject
	public StorageUtils(Context context, SignalFactory signalFactory) {
		_context = context;
		_storageChangedSignal = signalFactory.createSignal();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry the volume as a file: data URI, and a filter with no data scheme
		// does not match intents that carry data, so without this line the receiver would get
		// nothing.
		filter.addDataScheme("file");
		_context.registerReceiver(_mediaReceiver, filter);
	}

	public Signal<Void> getStorageChangedSignal() {
		return _storageChangedSignal;
	}

	/**
	 * @return the device's own storage first, then each removable volume that is present
	 */
	public List<StorageLocation> getLocations() {
		List<StorageLocation> locations = new ArrayList<StorageLocation>();
		locations.add(new StorageLocation(_context.getFilesDir(), null, true));

		// The first external files dir is the primary (built-in) shared storage; the others are
		// removable volumes.
		File[] externalDirs = _context.getExternalFilesDirs(null);
		// Entry 0 is skipped. A null entry is a volume that is not available now, and it is left
		// out.
		for (int i = 1; i < externalDirs.length; i++) {
			File dir = externalDirs[i];
			if (dir != null) {
				locations.add(new StorageLocation(dir, getVolumeId(dir), false));
			}
		}
		return locations;
	}

	/**
	 * @param volumeId a volume id, or null for the device's own storage
	 * @return the location, or null when no present volume has the id
	 */
	public StorageLocation getLocation(String volumeId) {
		for (StorageLocation location : getLocations()) {
			// A null id matches only the internal location. Any other id is compared with each
			// removable volume's folder name, so the id of a removed volume gives null.
			if (volumeId == null ? location.isInternal() : volumeId.equals(location.getVolumeId())) {
				return location;
			}
		}
		return null;
	}

	/**
	 * @return the selected volume's id, or null when the device's own storage is selected
	 */
	public String getSelectedLocationVolumeId() {
		return getPreferences().getString(SELECTED_VOLUME_ID, null);
	}

	public void setSelectedLocationVolumeId(String volumeId) {
		// The old value is read before the write so the signal fires only on a real change: null
		// to "X", "X" to "Y" or "X" to null, but not "X" to "X".
		String old = getSelectedLocationVolumeId();
		SharedPreferences.Editor editor = getPreferences().edit();
		if (volumeId == null) {
			editor.remove(SELECTED_VOLUME_ID);
		} else {
			editor.putString(SELECTED_VOLUME_ID, volumeId);
		}
		// apply updates the in-memory preferences at once, so listeners woken by the dispatch
		// below already read the new id.
		editor.apply();
		if (old == null ? volumeId != null : !old.equals(volumeId)) {
			_storageChangedSignal.dispatch(null);
		}
	}

	/**
	 * Stores the total size of the selected volume; null clears it.
	 */
	public void setSelectedLocationCapacity(Long capacity) {
		// Unlike a change of the selected id, a change of capacity dispatches no signal.
		SharedPreferences.Editor editor = getPreferences().edit();
		if (capacity == null) {
			editor.remove(SELECTED_CAPACITY);
		} else {
			editor.putLong(SELECTED_CAPACITY, capacity);
		}
		editor.apply();
	}

	/**
	 * @param type the kind of files directory, as for Context.getExternalFilesDirs; null for the
	 *             root of the app's files
	 * @return the app's external files directory on each volume; an entry is null for a volume that
	 *         is not available
	 */
	public List<File> getExternalStorageDirs(String type) {
		// Arrays.asList alone is fixed-size; the copy lets callers add or remove entries.
		return new ArrayList<File>(Arrays.asList(_context.getExternalFilesDirs(type)));
	}

	/**
	 * @return the cache folders that an earlier image loader used, inside every cache directory of
	 *         the app; they may not exist
	 */
	public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
		List<File> dirs = new ArrayList<File>();
		dirs.add(new File(_context.getCacheDir(), UNIVERSAL_IMAGE_LOADER_CACHE));
		for (File cacheDir : _context.getExternalCacheDirs()) {
			if (cacheDir != null) {
				dirs.add(new File(cacheDir, UNIVERSAL_IMAGE_LOADER_CACHE));
			}
		}
		return dirs;
	}

	private SharedPreferences getPreferences() {
		return _context.getSharedPreferences(STORAGE_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The volume id is the name of the volume's mount folder, e.g. "1234-ABCD" for
	 * /storage/1234-ABCD/Android/data/&lt;package&gt;/files.
	 */
	private static String getVolumeId(File appDir) {
		String path = appDir.getAbsolutePath();
		int android = path.indexOf(File.separator + "Android" + File.separator);
		// Trace: "/storage/1234-ABCD/Android/data/pkg/files" has "/Android/" at index 18, so the
		// root is "/storage/1234-ABCD" and the id is "1234-ABCD". With no "/Android/" folder, or
		// one at index 0, the whole path is used and the id is its last name.
		String root = android > 0 ? path.substring(0, android) : path;
		return new File(root).getName();
	}
}
