package wsk.key.p12.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import wsk.key.p12.model.enums.Orientation;

/**
 * Standard class for extensibility for analytics events.
 * 
 */
public class AnalyticsEvent 
{
	/**
	 * Package-private, so only code in this package can name an event type.
	 */
	enum EventType
	{
		SETUP,
		ACTION,
		STATE,
		APP_LAUNCH,
		APP_RESUME,
		APP_PAUSE,
		MEDIA,
		SET_PRIVACY
	}
	
	/**
	 * Fields are public and may be set directly; no constructor sets context, activity or
	 * configValue.
	 */
	public EventType type;						// the event type
	public String eventName;					// the name of the event
	public String pageName;						// the current page name
	public Map<String, Object> eventData;		// supplementary metrics data
	public boolean configValue;					// special analytics configuration

	public Context context;						// context used for analytics
	public Activity activity;					// activity var used for tracker-specific needs
	
	/*-------------- standard constructors ---------- //*/
	/**
	 * used for config events.
	 */
	public AnalyticsEvent(EventType type)
	{
		this.type = type;
	}
	
	/**
	 * used for state events - will use eventName as page name
	 */
	public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData) 
	{
		this.type = type;
		this.eventName = eventName;
		this.eventData = eventData;
	}

	/**
	 * used for action events - will use pageName provided
	 */
	public AnalyticsEvent(EventType type, String eventName, Map<String, Object> eventData, String pageName)
	{
		this.type = type;
		this.eventName = eventName;
		this.eventData = eventData;
		this.pageName = pageName;
	}
	
	/*------------ EventBuilders  ----------*/
	
	public void addNetwork(boolean isOnline)
	{
		// Builders do nothing when eventData is null, as it is after the type-only constructor.
		if(eventData != null)
			eventData.put("dps.app.network", isOnline ? "Online" : "Offline");
	}
	
	/**
	 * orientation must be non-null whenever eventData is set.
	 */
	public void addOrientation(Orientation orientation)
	{
		if(eventData != null)
			eventData.put("dps.app.orientation", orientation.toString());
	}
	
	
	/*------------- getters --------------*/
	public EventType getEventType()
	{
		return type;
	}
	
	public String getEventName()
	{
		return eventName;
	}
	
	public String getPageName()
	{
		// Falls back to eventName, which is how state events built without a pageName get a page
		// name.
		return pageName != null ? pageName : eventName;
	}
	
	public Map<String, Object> getEventData()
	{
		return eventData;
	}
	
	public boolean getEventConfigValue()
	{
		return configValue;
	}
	
	public Context getContextForAnalytics()
	{
		return context;
	}
	
	public Activity getActivityForAnalytics()
	{
		return activity;
	}
}
