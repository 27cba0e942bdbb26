package wsk.key.p12.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.analytics.metrics.AppMetrics;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.ActivityLifecycleService;

/**
 * Application events that are controlled via the {@link ActivityLifecycleService}
 * from within the {@link wsk.key.p12.MainApplication MainApplication}
 */
@Singleton
public class AnalyticsAppEvents 
{
	@Inject 	AnalyticsTracker		_tracker;
	@Inject		ActivityLifecycleService 	_activityLifecycleService;
	@Inject		SettingsService			_settingsService;
	
	private final AppMetrics		_appMetrics;
	
	//true if we should fire a startup event
	// keep track of which activities from our application are in an 'up' state
	// when the first one starts, we know the application came to the foreground
	// when the last one stops, we know the application went to the background
	private final AtomicBoolean _shouldDispatchStartupEvent	=	new AtomicBoolean(true);
	
	// did we inform that the application launched?
	private final AtomicBoolean _needsContext				=	new AtomicBoolean(true);

	/**
	 * Holds local class names, so two live instances of one activity class add separate entries
	 * and each remove drops only one.
	 */
	private final List<String> _startedActivities;
	
	@Inject
	public AnalyticsAppEvents()
	{
		
		// Fields are injected by hand because the constructor needs _settingsService and
		// _activityLifecycleService before it returns. The application graph must already exist at
		// this point.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_appMetrics = new AppMetrics(_settingsService.getProjectId());
		_startedActivities = new LinkedList<String>();
		// Start and resume share one handler and pause and stop share another. A start then resume
		// adds two entries and a pause then stop removes both, so the list empties only after the
		// last activity stops.
		_activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
		_activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
		_activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
		_activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);
	}
	
	/**
	 * perform first time analytics things
	 */
	public void activityCreated(Context applicationContext)
	{
		// getAndSet lets the launch event fire once even if this is called repeatedly.
		if (_needsContext.getAndSet(false))
		{
			_tracker.trackApplicationLaunched(applicationContext);
		}
	}
	
	private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>()
	{

		@Override
		public void onDispatch(Activity activity) 
		{
			_tracker.onActivityResume(activity);
			
			// AppStartup fires on the first start after launch, and again after each return from
			// the background.
			synchronized (_startedActivities)
			{
				_startedActivities.add(activity.getLocalClassName());
				
				// App startup
				if(_shouldDispatchStartupEvent.getAndSet(false))
				{
					// get a map representation of the metrics object
					Map<String, Object> stateObject = _appMetrics.getMapForObject();
					_tracker.trackAction("AppStartup", stateObject);
				}
			}
		}
	};
	
	private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>()
	{

		@Override
		public void onDispatch(Activity activity) 
		{
			_tracker.onActivityPause();
			
			synchronized (_startedActivities)
			{
				// Clearing the list re-arms the startup flag, so the next start reports AppStartup
				// again.
				_startedActivities.remove(activity.getLocalClassName());
				
				// we moved to the background at the final activity stop
				if(_startedActivities.size() == 0)
				{
					_shouldDispatchStartupEvent.set(true);
					Map<String, Object> stateObject = _appMetrics.getMapForObject();
					_tracker.trackAction("AppSentToBackground", stateObject);
				}
			}
			
		}
	};
}
