/*
 * Android support-library fragment that builds and hosts the view for one collection and reports
 * its lifecycle to listeners. The constructor injects dependencies from the application graph and
 * only then creates five lifecycle signals from the injected factory. onCreateView reuses an
 * already built CollectionView when there is one. Otherwise it builds a CollectionViewController
 * from a LoadAt and sets up the transition view that hideTransitionView fades out. The lifecycle
 * callbacks forward resume, pause and destroy to the controller when it exists, and each
 * dispatches its signal after the superclass call.
 */
package wsk.key.p12.collectionview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.collectionview.controller.CollectionViewController;
import wsk.key.p12.collectionview.controller.CollectionViewUtils;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.controller.ViewControllerFactory;
import wsk.key.p12.collectionview.view.CollectionView;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;

/**
 * The fragment used in {@link CollectionActivity} to display a single collection.
 *
 * The collection displayed is taken from the "load_at" fragment argument if present,
 * otherwise it is loaded from the launching Intent via {@link CollectionViewUtils}.
 */
public class CollectionFragment extends Fragment {

  @Inject
  ViewControllerFactory _controllerFactory;

  @Inject
  AnalyticsTracker _analyticsTracker;

  @Inject
  CollectionViewUtils _collectionViewUtils;

  @Inject
  SignalFactory _signalFactory;

  /**
   * Stays null until the first onCreateView; the lifecycle callbacks check for that, but
   * getCollectionContext does not.
   */
  private CollectionViewController _collectionController = null;
  private CollectionView _contentView = null;
  // Transition view inside _contentView; it is faded out and hidden once the open transition
  // is completed.
  private View _transitionView = null;
  /**
   * Must be set through setTransitionName before onCreateView, which is where it is applied to the
   * transition view.
   */
  private String _transitionName = null;

  private final SignalFactory.SignalImpl<Void> _fragmentStartedSignal;
  private final SignalFactory.SignalImpl<Void> _fragmentResumedSignal;
  private final SignalFactory.SignalImpl<Void> _fragmentPausedSignal;
  private final SignalFactory.SignalImpl<Void> _fragmentStoppedSignal;
  private final SignalFactory.SignalImpl<Void> _fragmentDestroyedSignal;

  public CollectionFragment() {
    // Has to come before the signal fields are set, because _signalFactory is only assigned by
    // this injection.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _fragmentStartedSignal = _signalFactory.createSignal();
    _fragmentResumedSignal = _signalFactory.createSignal();
    _fragmentPausedSignal = _signalFactory.createSignal();
    _fragmentStoppedSignal = _signalFactory.createSignal();
    _fragmentDestroyedSignal = _signalFactory.createSignal();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    CollectionActivity mainActivity = (CollectionActivity)getActivity();
    // A non-null view means this fragment already built its content, for example when its view is
    // recreated, so the controller is reused instead of rebuilt.
    if (_contentView != null) {
      // A view can have only one parent, so it must be detached from the old container before the
      // framework adds it to the new one.
      if (_contentView.getParent() instanceof ViewGroup) {
        ((ViewGroup)_contentView.getParent()).removeView(_contentView);
      }
      // Refresh the HUD with the current context and the element in focus.
      CollectionContext context = _collectionController.getContext();
      if (context != null) {
        mainActivity.getHudViewController().setCollectionContext(context);
        CollectionElement element = context.getCollectionElementInFocus();
        mainActivity.getHudViewController().setFocusContent(element, element.getContentElement());
      }
      return _contentView;
    }

    Bundle args = getArguments();
    LoadAt loadAt;
    boolean hasAnimation = true;
    if (args != null && args.containsKey("load_at")) {
      // The LoadAt is stored as a Serializable in the arguments bundle.
      loadAt = (LoadAt)args.getSerializable("load_at");
    } else {
      loadAt = _collectionViewUtils.getLoadAtFromIntent(getActivity().getIntent());
      // No transition when loading from the launching Intent.
      hasAnimation = false;
    }

    _collectionController = _controllerFactory.createCollectionViewController(
        mainActivity,
        mainActivity.getHudViewController(),
        this,
        loadAt);
    _contentView = (CollectionView)_collectionController.getView();
    CollectionElement elementToDisplay = _collectionController.getCollectionElement();
    _transitionView = _contentView.findViewById(R.id.transitionView);
    // setTransitionName exists only from API 21; on older devices there is no shared transition,
    // so the animation is turned off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      _transitionView.setTransitionName(_transitionName);
    } else {
      hasAnimation = false;
    }
    // Without a transition, mark it completed now and reveal the content.
    if (elementToDisplay == null
        || elementToDisplay.getContentElement().isSideloaded()
        || !hasAnimation) {
      _collectionController.setActivityTransitionCompleted();
      hideTransitionView();
    }
    return _contentView;
  }

  /**
   * Marks the transition completed on the controller and fades the transition view from opaque to
   * transparent over 1000 ms; it needs _collectionController and _transitionView, so it is only
   * usable after onCreateView has built them.
   */
  @SuppressLint("NewApi")
  public void hideTransitionView() {
    _collectionController.setActivityTransitionCompleted();
    ObjectAnimator anim = ObjectAnimator.ofFloat(_transitionView, View.ALPHA, 1f, 0f);
    anim.setDuration(1000);
    anim.addListener(new Animator.AnimatorListener() {

      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // INVISIBLE rather than GONE, so the view keeps its layout space after the fade.
        _transitionView.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });
    anim.start();
  }

  @Override
  public void onStart() {
    super.onStart();
    _fragmentStartedSignal.dispatch(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume: either shows the opt-in prompt or calls setPrivacyStatus with null.
    if (_analyticsTracker.isOptInDialogRequired()) {
      _analyticsTracker.showEnableUsageTrackerPrompt(getActivity());
    } else {
      _analyticsTracker.setPrivacyStatus(null);
    }
    // The controller can still be null if the fragment resumes without onCreateView having built
    // it.
    if (_collectionController != null) {
      _collectionController.onResume();
    }
    _fragmentResumedSignal.dispatch(null);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (_collectionController != null) {
      _collectionController.onPause();
    }
    _fragmentPausedSignal.dispatch(null);
  }

  @Override
  public void onStop() {
    super.onStop();
    _fragmentStoppedSignal.dispatch(null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (_collectionController != null) {
      _collectionController.onDestroy();
    }
    _fragmentDestroyedSignal.dispatch(null);
  }

  public CollectionContext getCollectionContext() {
    // Throws NullPointerException if called before onCreateView has created the controller.
    return _collectionController.getContext();
  }

  public View getTransitionView() {
    return _transitionView;
  }

  public void setTransitionName(String name) {
    _transitionName = name;
  }

  public Signal<Void> getResumedSignal() {
    return _fragmentResumedSignal;
  }

  public Signal<Void> getPausedSignal() {
    return _fragmentPausedSignal;
  }

  public Signal<Void> getDestroyedSignal() {
    return _fragmentDestroyedSignal;
  }
}
