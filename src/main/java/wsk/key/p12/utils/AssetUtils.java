package wsk.key.p12.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility for managing and querying assets within the application
 */
@Singleton
public class AssetUtils {

	private Context _context;

	/**
	 * Holds the Context from the graph for the lifetime of this singleton.
	 */
	@Inject public AssetUtils(Context context) {
		_context = context;
	}
	
}
