/*
 * Wraps the context's default SharedPreferences. Strings are read with null as the absent value,
 * and booleans can be addressed by a raw key or by a string resource id that the context resolves
 * to the key. Writes go through apply, so they show in memory at once and reach disk later.
 */
package wsk.key.p12.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads and writes the application's default SharedPreferences, which the settings screens also
 * use.
 */
@Singleton
public class PreferencesService {

	private final Context _context;
	private final SharedPreferences _preferences;

	@Inject
	public PreferencesService(Context context) {
		_context = context;
		_preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return the stored string, or null when none is stored
	 */
	public String getString(String key) {
		return _preferences.getString(key, null);
	}

	/**
	 * Stores the string; null removes the key.
	 */
	public void setString(String key, String value) {
		SharedPreferences.Editor editor = _preferences.edit();
		// Removing the key instead of storing null keeps getString's null meaning "absent".
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.apply();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return _preferences.getBoolean(key, defaultValue);
	}

	/**
	 * @param keyResId string resource holding the key
	 * @return the stored value, or null when the key was never set
	 */
	public Boolean getBoolean(int keyResId) {
		String key = _context.getString(keyResId);
		// Checking contains first lets callers tell an unset key from a stored false; the default
		// passed below then never takes effect.
		if (!_preferences.contains(key)) {
			return null;
		}
		return _preferences.getBoolean(key, false);
	}

	/**
	 * @param keyResId string resource holding the key
	 */
	public void setBoolean(int keyResId, boolean value) {
		_preferences.edit().putBoolean(_context.getString(keyResId), value).apply();
	}
}
