/*
 * Turns the application-wide Android activity lifecycle callbacks into signals that other code can
 * subscribe to. The constructor registers an inner listener with the application and creates one
 * signal per event from the SignalFactory. Each callback then dispatches either the activity
 * itself or, for create and save-state, an ActivityBundle that pairs the activity with its Bundle.
 * Only the started, resumed, paused and stopped signals have getters; the other four are
 * dispatched but stay private to this class.
 */
package wsk.key.p12.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;

/**
 * Dispatches signals for various activity lifecycle events
 */
@Singleton
public class ActivityLifecycleService {

	/**
	 * Pairs an activity with the Bundle that Android passed to onActivityCreated or
	 * onActivitySaveInstanceState. On a first create Android passes no saved state, so bundle is
	 * null then.
	 */
	public static class ActivityBundle {
		public final Activity activity;
		public final Bundle bundle;
		
		public ActivityBundle(final Activity activity, final Bundle bundle) {
			this.activity = activity;
			this.bundle = bundle;
		}
	}

	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal; // Dispatched right after the resumed signal
	private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
	private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
	private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

	@Inject
	public ActivityLifecycleService(final MainApplication app, final SignalFactory signalFactory) {
		// The listener is an inner class, so it dispatches on this instance's signal fields.
		// Because it is registered on the application rather than on one activity, it sees every
		// activity in the process.
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());
		// Each call creates a separate signal. Java infers createSignal's type argument from the
		// field it is assigned to.
		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();
	}
	
	public Signal<Activity> getActivityStartedSignal() {
		return _activityStartedSignal;
	}

	public Signal<Activity> getActivityResumedSignal() {
		return _activityResumedSignal;
	}
	
	public Signal<Activity> getActivityPausedSignal() {
		return _activityPausedSignal;
	}

	public Signal<Activity> getActivityStoppedSignal() {
		return _activityStoppedSignal;
	}

	private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// A fresh ActivityBundle is built for every callback, so subscribers never share a
			// bundle object across events.
			_activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}

		@Override
		public void onActivityStarted(Activity activity) {
			_activityStartedSignal.dispatch(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			_activityResumedSignal.dispatch(activity);
			// Both signals receive the same activity, always in this order: resumed first, then
			// post-resumed.
			_activityPostResumedSignal.dispatch(activity);			
		}

		@Override
		public void onActivityPaused(Activity activity) {
			_activityPausedSignal.dispatch(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			_activityStoppedSignal.dispatch(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			_activityDestroyedSignal.dispatch(activity);
		}
		
	}

}
