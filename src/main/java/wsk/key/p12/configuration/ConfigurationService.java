/*
 * Keeps the viewer-role endpoint map, fetching it over HTTP on first use and mirroring it into
 * shared preferences as an offline fallback. getEndpoints asks for a fresh map only while the
 * in-memory map is empty. refreshEndpoints calls the config host and has ConfigurationParser read
 * the body, then setEndpoints swaps the map and rewrites the preference file, which
 * getCachedEndpoints reads back when the request fails.
 */
package wsk.key.p12.configuration;

import android.content.SharedPreferences;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.SharedPreferencesFactory;

@Singleton
class ConfigurationService {

	private Map<String, String> _endpoints = new ConcurrentHashMap<String, String>();

	@Inject
	public ConfigurationService() {
	}

	@Inject
	ConfigurationParser _configParser;

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	HttpUtils _httpUtils;

	public synchronized Map<String, String> getEndpoints(String configHost)
			throws IOException {
		if (_endpoints.isEmpty()) {
			try {
				refreshEndpoints(configHost);
			} catch (IOException e) {
				// A failed request is tolerated when stored endpoints exist; getCachedEndpoints
				// has then filled _endpoints from preferences, so the cached map is returned.
				if (getCachedEndpoints().isEmpty()) {
					throw e;
				}
			}
		}
		return _endpoints;
	}

	public Map<String, String> getCachedEndpoints() {
		if (_endpoints.isEmpty()) {
			SharedPreferences prefs = _sharedPreferencesFactory
					.getSharedPreferences("ConfigurationPrefs", 0);

			@SuppressWarnings("unchecked")
			Map<String, String> endpoints = (Map<String, String>) prefs.getAll();
			if (endpoints != null && !endpoints.isEmpty()) {
				_endpoints.putAll(endpoints);
			}
		}
		return _endpoints;
	}

	public synchronized void refreshEndpoints(String configHost)
			throws IOException {

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		queryParams.add(new BasicNameValuePair("role", "viewer"));
		// For a configHost of h the URL becomes h/1? followed by the single role/viewer pair as
		// encoded by HttpUtils.
		Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
				.url(configHost + "/1?"
						+ _httpUtils.encodeUrlParameters(queryParams)).get();
		Request request = requestBuilder.build();

		Response resp = _httpUtils.getHttpClient().newCall(request).execute();
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");

		if (!resp.isSuccessful()) {
			// A non-2xx reply becomes an IOException whose message is the response body, which
			// lets getEndpoints fall back to the cache.
			throw new IOException(resp.body().string());
		}
		setEndpoints(_configParser.parseViewerRoles(resp.body().byteStream()));
	}

	private synchronized void setEndpoints(Map<String, String> endpoints) {

		// Unchanged endpoints are not stored again; null or empty ones are rejected.
		if (endpoints != null && endpoints.equals(_endpoints)) {
			return;
		} else if (endpoints == null || endpoints.isEmpty()) {
			// IllegalArgumentException is unchecked, so it passes the IOException fallback in
			// getEndpoints and reaches the caller.
			throw new IllegalArgumentException("Endpoints shouldn't be null");
		}

		_endpoints = endpoints;

		SharedPreferences prefs = _sharedPreferencesFactory
				.getSharedPreferences("ConfigurationPrefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing first stops names dropped from the new map from lingering in the preference
		// file; apply then writes it asynchronously.
		editor.clear();
		for (Map.Entry<String, String> e : _endpoints.entrySet())
			editor.putString(e.getKey(), e.getValue());

		editor.apply();
	}
}
