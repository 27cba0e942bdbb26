/*
 * Implements every Transition.TransitionListener callback as an empty method, so subclasses
 * override only what they need. @TargetApi marks it for KitKat, the release that added
 * android.transition; it only silences lint, so callers must still not load it on older releases.
 */
package wsk.key.p12.transition;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.Transition;

/**
 * A TransitionListener that does nothing, for subclasses that override only the callbacks they
 * need.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SimpleTransitionListener implements Transition.TransitionListener {

	@Override
	public void onTransitionStart(Transition transition) {
	}

	@Override
	public void onTransitionEnd(Transition transition) {
	}

	@Override
	public void onTransitionCancel(Transition transition) {
	}

	@Override
	public void onTransitionPause(Transition transition) {
	}

	@Override
	public void onTransitionResume(Transition transition) {
	}
}
