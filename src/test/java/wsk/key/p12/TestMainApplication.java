/*
 * Hooks into the Robolectric test lifecycle. Each test's app starts from cleared static state, and
 * its activities and background work are shut down after the test.
 */
package wsk.key.p12;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * Robolectric uses this in place of MainApplication (its "Test" + application name rule). Each
 * test gets a fresh app: this first drops the static state an earlier test's app left behind, and
 * after the test ends what the app still runs.
 */
public class TestMainApplication extends MainApplication implements TestLifecycleApplication {
	@Override
	public void onCreate() {
		// Runs before super.onCreate, so the app starts against reset statics rather than the
		// previous test's leftovers.
		AppTestSupport.resetStatics();
		super.onCreate();
	}

	@Override public void beforeTest(Method method) {}

	@Override public void prepareTest(Object test) {}

	@Override public void afterTest(Method method) {
		AppTestSupport.afterTest();
	}
}
