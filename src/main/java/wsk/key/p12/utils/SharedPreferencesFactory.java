/*
 * Hands out the context's named SharedPreferences files; name and mode are passed unchanged to
 * Context.getSharedPreferences, for example Context.MODE_PRIVATE.
 */
package wsk.key.p12.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens named SharedPreferences files of the application.
 */
@Singleton
public class SharedPreferencesFactory {

	private final Context _context;

	@Inject
	public SharedPreferencesFactory(Context context) {
		_context = context;
	}

	public SharedPreferences getSharedPreferences(String name, int mode) {
		return _context.getSharedPreferences(name, mode);
	}
}
