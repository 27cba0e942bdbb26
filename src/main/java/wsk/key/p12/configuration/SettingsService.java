package wsk.key.p12.configuration;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.model.enums.Marketplace;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.BackdoorUtils;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * One instance per graph. Construction loads the settings, registers the network handler, queues
 * an endpoint refresh and passes the preview flag to HttpUtils.
 */
@Singleton
public class SettingsService 
{		
	@Inject
	public SettingsService(LocalSettingsReader localSettingsReader,
			BackgroundExecutor backgroundExecutor,
			NetworkUtils networkUtils,
			BackdoorUtils backdoorUtils,
			ConfigurationService configurationService,
			HttpUtils httpUtils,
			PreferencesService preferencesService)
	{
		_localSettingsReader = localSettingsReader;
		_configurationService = configurationService;
		_networkUtils = networkUtils;
		_backgroundExecutor = backgroundExecutor;
		_httpUtils = httpUtils;
		
		_preferencesService = preferencesService;
				
		// Fetched once here. Every getter below reads this map, and a missing path yields null.
		_settings = _localSettingsReader.getSettings();
		
		// The handler is registered before the refresh is queued. If the refresh succeeded first,
		// its remove would run before this add, and the handler would never be removed.
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_backgroundExecutor.execute(_refreshEndpointsRunnable);
		// isPreview() is cached on first call, so HttpUtils gets the value fixed at construction.
		_httpUtils.setIsPreview(isPreview());
	}
	
	public String getString(String path)
	{
		// A non-String value stored at the path throws ClassCastException.
		return (String) _settings.get(path);
	}
	
	public Integer getInteger(String path)
	{
		String stringValue = getString(path);
		Integer intValue = null;
		if (stringValue != null)
		{
			// Non-numeric or out-of-range text gives null, e.g. "3000000000" does not fit an int.
			intValue = Ints.tryParse(stringValue);
		}
		return intValue;
	}
	
	public Long getLong(String path)
	{
		String stringValue = getString(path);
		Long longValue = null;
		if (stringValue != null) {
			// Unparseable text gives null rather than throwing.
			longValue = Longs.tryParse(stringValue);
		}
		return longValue;
	}
	
	/**
	 * Returns the Boolean value associated with the setting at the provided path.
	 * Only handles "true" and "false" values - will return null otherwise.  
	 */
	public Boolean getBoolean(String path)
	{
		String value = getString(path);
		Boolean booleanValue = null;
		if (value != null)
		{
			// Case-insensitive: "TRUE" gives true, while "yes" or "1" give null.
			if ("true".equalsIgnoreCase(value))
			{
				booleanValue = true;
			}
			else if ("false".equalsIgnoreCase(value))
			{
				booleanValue = false;
			}
		}
		return booleanValue;
	}	
	
	public String getProjectId() {
		// In preflight the id comes from preferences, and the ProjectId setting is ignored.
		return MainApplication.isPreflight() ? _preferencesService.getString("PreflightPublication") : getString("ProjectId");
	}
	
	/**
	 * Returns the delivery endpoint, if it exists.  Otherwise, returns null.
	 */
	public String getDeliveryEndpoint() throws IOException
	{
		// Asks the configuration service on every call and can throw IOException. A key absent
		// from the map gives null.
		return isPreview() ?
				_configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("preview_edge")
				: _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("edge");
	}

	public String getCachedDeliveryEndpoint() {
		// Uses only the cached endpoint map and does no call that can throw IOException. Returns
		// null when the key is absent.
		return isPreview() ?
				_configurationService.getCachedEndpoints().get("preview_edge")
				: _configurationService.getCachedEndpoints().get("edge");
	}
	
	public String getEntitlementEndpoint() throws IOException
	{
		return _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("entitlement");
	}
	
	public String getLoggingEndpoint() throws IOException
	{
		return _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("logging");
	}
	
	public String getAuthEndpoint() throws IOException
	{
		return _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("amas");
	}
	
	/**
	 * Returns true if this app is configured to access the production back-end.
	 */
	public boolean isProduction()
	{
		// The setting must be present, since a null value fails on toLowerCase(). Lowercasing
		// makes "Stage" match as well. Any URL without either substring counts as production.
		String configUrl = getString("Endpoints/ConfigurationService").toLowerCase();
		return !configUrl.contains("stage") && !configUrl.contains("jupiter");
	}

	public String getPublicationHref() {
		// For example, ProjectId "abc" gives "/publication/abc".
		return "/publication/" + getProjectId();
	}
	
	/**
	 * Returns an absolute URL for a delivery endpoint given a relative link.
	 * @param relativePath The relative URL; must be non-null and non-empty
	 * @throws IOException 
	 * @throws IllegalArgumentException Thrown if the provided relative path is null or empty.
	 * @throws IllegalStateException Thrown if no delivery endpoint could be resolved.
	 */
	public String createDeliveryUrl(String relativePath) throws IOException
	{
		if (relativePath == null || relativePath.isEmpty())
		{
			throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
		}
		String baseUrl = getDeliveryEndpoint();
		if (baseUrl == null)
		{
			throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
		}
		return baseUrl + relativePath;
	}
	
	public String createDeliveryUrlOnUiThread(String relativePath)
	{
		if (relativePath == null || relativePath.isEmpty()) {
			throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
		}

		String baseUrl = getCachedDeliveryEndpoint();
		// Returns null instead of throwing when no cached endpoint exists.
		return (baseUrl == null) ? null : baseUrl + relativePath;
	}
	
	/**
	 * Resolves relativePath against the current path.  If relativePath contains
	 * a ':' it is returned as is.  Root-relative paths are converted into an
	 * absolute delivery URL using the current delivery endpoint; other paths
	 * are resolved against the directory of currentPath.
	 * 
	 * @param currentPath The currently open path; must be non-null.
	 * @param relativePath A relative or absolute URL; must be non-null.
	 */
	 public String createDeliveryUrl(String currentPath, String relativePath) throws IOException
	 {
		 // Any colon counts as absolute, so the text is returned unchanged.
		 if (!relativePath.contains(":"))
		 {
			 if (relativePath.startsWith("/"))
			 {
				 // Relative to the root
				 relativePath = createDeliveryUrl(relativePath);
			 }
			 else
			 {
				 // Relative to the current location
				 String basePath = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);			
				 // "x/y/page.html" with "img.png" gives "x/y/img.png". When currentPath has no
				 // slash, the base is "" and relativePath is unchanged.
				 relativePath = basePath + relativePath;
			 }
		 }
		 return relativePath;
	 }
	
	/**
	 * Convenience method for determining which marketplace the app is configured to support.
	 */
	public Marketplace getMarketplace()
	{
		Marketplace marketplace;
		try
		{
			// Matching is case-sensitive. A missing setting throws here and falls through to NONE.
			if (getString("Marketplace").equals("GooglePlay"))
			{
				marketplace = Marketplace.GOOGLE;
			}
			else
			{
				marketplace = Marketplace.NONE;
			}
		}
		catch (Throwable e)
		{
			marketplace = Marketplace.NONE;
		}
		return marketplace;
	}
			
	// Cached result of isPreview()
	private Boolean _isPreview = null;
	
	/**
	 * Allows apps to see if they're currently in a preview state so that TOC/article
	 * rendering can change as appropriate.
	 */
	public boolean isPreview() 
	{
		// Computed once, so later changes to settings or preflight state are not seen. Missing or
		// non-boolean values count as false.
		if (_isPreview == null)
		{
			if (MainApplication.isPreflight()) {
				_isPreview = true;
			} else {
				_isPreview = getBoolean("ShowUnpublishedContent");
				if (_isPreview == null)
				{
					_isPreview = false;
				}
			}
		}
		return _isPreview;
	}
	
	/**
	 * Refreshes the endpoints from the configuration service when online.
	 */
	private final Runnable _refreshEndpointsRunnable = new Runnable() {
		
		@Override
		public void run() {
			// When offline nothing happens, and the handler stays registered so the next network
			// change retries.
			if (_networkUtils.isOnline())
			{
				try {
					_configurationService.getEndpoints(getString("Endpoints/ConfigurationService"));
                    // Reached only if getEndpoints returns without IOException. On failure the
                    // exception is swallowed and the handler is kept.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);  //Successful refresh; we can remove the handler
				} catch (IOException e) {}
			}				
		}
	};
	
	/**
	 * While registered, every network change queues another refresh.
	 */
	private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
	{
		@Override
		public void onDispatch(PropertyChange<NetworkUtils> data)
		{
			// Retry the endpoint refresh whenever the network changes
			_backgroundExecutor.execute(_refreshEndpointsRunnable);
		}
	};
	
	
	private LocalSettingsReader _localSettingsReader;
	private ConfigurationService _configurationService;
	private NetworkUtils _networkUtils;
	private BackgroundExecutor _backgroundExecutor;
	private HttpUtils _httpUtils;
	private PreferencesService _preferencesService;
	
	private Map<String, Object> _settings;
	
}
