package wsk.key.p12;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import wsk.key.p12.analytics.AnalyticsAppEvents;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.persistence.UpgradeHelper;
import wsk.key.p12.utils.Version;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Main application class that needs to know about things that can live for the entire
 * lifetime of the application.
 */
public class MainApplication extends Application implements IAdobeAuthClientCredentials{
	
	
	/**
	 * minimum format version that can be parsed
	 */

	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION=new Version(1,7);

	private ObjectGraph			_graph;

	/**
	 * Static so code without a Context can reach the application; assigned in onCreate before
	 * init() runs.
	 */
	private static Context 		_context;

	private static Activity		_currentActivity;
	private static MainApplication 		_application;
	private static EntityFactory _entityFactory;
	private static SettingsService _settingsService;
	private static UnversionedReference<Publication>	_publication;
    private static boolean _isFirstActivityLaunch = true;
    private static AtomicBoolean _hasRestrictedCollection =new AtomicBoolean(false);
    /*-------------------  Main Application standard lifecycle callbacks -------------------*/
	public void onCreate()
	{ 
		DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");
    	// Set before init() because AnalyticsAppEvents' constructor calls getApplication(), and
    	// init() creates it through the graph.
    	_context = getApplicationContext();
    	_application=this;

    	
    	init();
    	super.onCreate();
  
   	}
	
	
	/*------------------- Initialisation methods -------------------*/

	
	protected void init()
	{
    	// This injects all the fields that need an instance to be injected
    	_graph = ObjectGraph.create(getModules().toArray());
    	
    	
    	//inject statics after graph 
    	 _graph.injectStatics();
    	//set these values ASAP
   	 _entityFactory 		= getApplicationGraph().get(EntityFactory.class);
   	 // _settingsService must be assigned before the background task below and before
   	 // getPublication() read it.
   	 _settingsService	=	getApplicationGraph().get(SettingsService.class);
   	
     	
    
   	 //fetch the delivery endpoint in the background
   	 getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					// Called only for its side effect in the background; the result is discarded
					// and an IOException is swallowed.
					_settingsService.getDeliveryEndpoint();
				}
				catch(IOException e)
				{
				}
			}
		});
   	 
   	 
   		 //try upgrades
   		 getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
   		
    		
    		//if not a preview - associate activity lifecycle
    		if(!_settingsService.isPreview())
    		{
    			// Preview builds skip launch tracking and the activity lifecycle analytics hookup.
    			getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);
    		}
	
    	
    	if (MainApplication.isPreflight())
    	{
			AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
		}
	
	}
	
	protected List<Object> getModules()
	{
		// Override to supply different Dagger modules; init() passes this list straight to
		// ObjectGraph.create.
		return Arrays.asList((Object) new ApplicationModule(this));
	}
	


	
	
	/*-------------------  getters / setters -------------------*/
	/**
	 * Application level static methods
	 */
	
	public static Context getAppContext()
	{
		return _context;
	}
	
	public static Activity getCurrentActivity() 
	{
		return _currentActivity;
	}

	public static void setCurrentActivity(Activity currentActivity) 
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
		_currentActivity = currentActivity;
	}

	// cache the unversioned reference for the application 
	public static synchronized UnversionedReference<Publication> getPublication()	{
		// Loads once and caches. The method lock serialises callers, and DATABASE_LOCK orders the
		// read with other users of that table.
		if (_publication == null)
		{
			// The key is "urn:" plus the project id, so project "abc" is looked up as "urn:abc".
			String id = "urn:" +_settingsService.getProjectId();
		
			// Lock on the shared object
			synchronized (UnversionedReference.DATABASE_LOCK)
			{
				try
				{
					_publication = UnversionedReference.getDao().queryForId(id);
				}
				catch (SQLException e)
				{
					// A database failure is logged and falls through to creating a new reference
					// below rather than throwing.
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
				}
			}
						
			if (_publication == null)
			{
				//publication is not yet linked, create it for the current endpoint
				Publication row = _entityFactory.createPublication(_settingsService.getProjectId(), _settingsService.getPublicationHref());
				// Persisted in the background, so the row may not be stored yet when the reference
				// is returned.
				row.backgroundPersist();
				_publication = _entityFactory.getOrCreateUnversionedReference(row.getEntityId(), row);
			}
		}
			return _publication;
	}
	
	// set the publication reference
	public static synchronized void setPublication(UnversionedReference<Publication> pubLink) 
	{
		// pubLink must have a current publication; getCurrent() is dereferenced without a null
		// check.
		pubLink.getCurrent().revertToShell();
		pubLink.backgroundPersist();
		_publication = pubLink;
	}
	
	
	/**
	 *  get instance of Application object
	  */
	public static MainApplication getApplication() 
	{
	    return _application;
	}
	
	/**
	 * Valid only after onCreate; before that getAppContext() returns null.
	 */
	public static String getResourceString(int id)
	{
		return getAppContext().getResources().getString(id);
	}
	
	/**
	 * get an application graph to satisfy injections on short notice
	 * @return the object graph
	 */
	public ObjectGraph getApplicationGraph()
	{
		return _graph;
	}
	public static boolean getIsFirstActivityLaunch(){
		return _isFirstActivityLaunch;
	}

	public static void setIsFirstActivityLaunch(final boolean isFirstActivityLaunch){
		_isFirstActivityLaunch=isFirstActivityLaunch;
	}

	public static boolean isPreflight() {
		return "viewer".equals("preflight");
	}

	public static void setHasRestrictedCollection(boolean hasRestrictedCollection) {
		synchronized (_hasRestrictedCollection)
		{
			_hasRestrictedCollection.set(hasRestrictedCollection);
		}
	}

	public static boolean getHasRestrictedCollection() {
		synchronized (_hasRestrictedCollection)
		{
			return _hasRestrictedCollection.get();
		}
	}

	@Override
	public String getClientID() {
		return "YOUR_CLIENT_ID";
	}

	@Override
	public String getClientSecret() {
		return _settingsService.isProduction()  ? "YOUR_PRODUCTION_CLIENT_SECRET" : "YOUR_TEST_CLIENT_SECRET";
	}
	
	
	

}
