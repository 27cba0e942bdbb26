/*
 * Overlays locked content with a paywall: a lock screen carrying the title, author, background
 * image and a tap-to-purchase or tap-to-sign-in button, and a purchase-options screen listing
 * offers. postConstruct must be called once after the children are inflated; it looks them up,
 * wires click and layout listeners, and picks a PaywallMode from whether the content element is an
 * Article or a Collection, its access state and whether a purchasing service exists.
 * goToPaywallScreen switches between the two screens, optionally animated, and updateLayoutParams
 * recomputes the status block position and offers panel height whenever a watched height changes.
 * Offer lists refresh through an entitlement signal handler that is removed on detach and re-added
 * on attach, and the background image URL is built on a background executor and then loaded with
 * Glide on the UI thread.
 */
package wsk.key.p12.collectionview.paywall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.auth.AuthenticationFragment;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.gesture.HasOnDoubleTapListener;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.entitlement.Offer;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.DynamicSizedImageHref;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.purchasing.PurchasingService;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.SizeListeningImageView;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

public class PaywallView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener {
    /**
     * Read from the application context when the class initialises, so that context must already
     * exist. This is the tap-to-purchase button's resting bottom margin on the lock screen.
     */
    private static final int MARGIN_BOTTOM = (int)MainApplication.getAppContext().getResources().getDimension(R.dimen.shelf_shadow_offset);
    /**
     * Bottom margin for the tap-to-purchase button on the purchase-options screen: the base margin
     * plus one double space. Changing between the two margins gives the ChangeBounds transition a
     * new position to animate to.
     */
    private static final int TAP_TO_PURCHASE_MARGIN_BOTTOM_END = MARGIN_BOTTOM + (int)MainApplication.getAppContext().getResources().getDimension(R.dimen.double_space);

    /**
     * Guards postConstruct so a second call throws instead of adding a second set of listeners and
     * signal handlers.
     */
    private boolean _hasPostConstructed = false;
    /**
     * Cached result of the last sign-in check; null until updateAuthenticationState first runs, so
     * that first call always updates the UI.
     */
    private Boolean _showSignInOption = null;
    /**
     * True between the start and the end or cancel of a transition or hide animation; animated
     * screen changes requested meanwhile are dropped.
     */
    private boolean _isAnimating = false;
    /**
     * Collection whose offers are shown and whose product ids filter offer-change signals; when
     * the content element is itself a Collection, postConstruct replaces this with it.
     */
    private Collection _collection = null;
    private ContentElement<?> _contentElement = null;
    private String _parentPath = null;
    private DynamicSizedImageHref _dynamicImageUrl = null;
    /**
     * Claimed with compareAndSet in loadImage so each size gets at most one fetch; the size
     * listener clears it to allow a fetch for new bounds.
     */
    private AtomicBoolean _hasLoadedImage = new AtomicBoolean(false);
    /**
     * Set in postConstruct; stays null when the content element is neither an Article nor a
     * Collection.
     */
    private PaywallMode _paywallMode = null;
    private View _offersViewGroup = null;
    private View _statusViewGroup = null;
    private TextView _statusTitleTextView = null;
    private TextView _statusSubtextTextView = null;
    private View _signInViewGroup = null;
    private TextView _tapToPurchaseView = null;
    private View _closeView = null;
    private OffersRecyclerView _offersRecyclerView = null;
    private View _gradientView = null;
    private SizeListeningImageView _backgroundImageView = null;

    // Services
    private EntitlementService _entitlementService = null;
    private AuthenticationModel _authenticationModel = null;
    private ThreadUtils _threadUtils = null;
    private BackgroundExecutor _executor = null;
    private SettingsService _settingsService = null;

    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Precondition: the child views must already be inflated, because every field below comes from
     * findViewById. A null purchasingService in an app with authentication turns the lock button
     * into a sign-in prompt. The collection argument is kept for articles but replaced when
     * contentElement is itself a Collection.
     */
    public void postConstruct(Collection collection, ContentElement contentElement, EntitlementService entitlementService, AuthenticationModel authenticationModel, ThreadUtils threadUtils, final BackgroundExecutor executor, SettingsService settingsService, PurchasingService purchasingService) {
        // Only allow this to be configured once
        if(_hasPostConstructed) {
            throw new IllegalStateException("Must only call postConstruct once");
        }

        _hasPostConstructed = true;

        _contentElement = contentElement;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;

        // Setup offers and recycler views
        _offersViewGroup = findViewByIdNonFinal(R.id.offers_view_group);
        _statusTitleTextView = (TextView)findViewByIdNonFinal(R.id.status_title_text_view);
        _statusSubtextTextView = (TextView)findViewByIdNonFinal(R.id.status_subtext_text_view);
        _signInViewGroup = findViewByIdNonFinal(R.id.sign_in_view_group);
        _offersRecyclerView = (OffersRecyclerView)findViewByIdNonFinal(R.id.offers_recycler_view);
        _closeView = findViewByIdNonFinal(R.id.close_paywall_view);
        _tapToPurchaseView = (TextView)findViewByIdNonFinal(R.id.tap_to_purchase_view);
        _backgroundImageView = (SizeListeningImageView)findViewByIdNonFinal(R.id.background_image_view);

        // Recomputes margins only when this view's measured height actually changes.
        // updateLayoutParams calls setLayoutParams, which requests another layout, so without the
        // comparison every pass would start a new one.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            private int _previousHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = getMeasuredHeight();
                if (height != _previousHeight) {
                    _previousHeight = height;
                    updateLayoutParams();
                }
            }
        });

        // A new non-zero size clears the loaded flag so that loadImage fetches a rendition sized
        // for the new bounds. Zero sizes are skipped because loadImage needs both dimensions.
        _backgroundImageView.setOnSizeChangedListener(new SizeListeningImageView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                if (width > 0 && height > 0) {
                    _hasLoadedImage.set(false);
                    loadImage();
                }
            }
        });

        // Same height check for the offers panel, whose height changes when offers are set or when
        // it is remeasured in updateLayoutParams.
        _offersViewGroup.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            private int _previousHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = _offersViewGroup.getMeasuredHeight();
                if (height != _previousHeight) {
                    _previousHeight = height;
                    updateLayoutParams();
                }
            }
        });

        // The sign-in row always opens the authentication dialog on the current activity, whatever
        // the mode.
        _signInViewGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = MainApplication.getCurrentActivity();
                AuthenticationFragment.showAuthenticationDialog(activity);
            }
        });

        // Determine how we should handle the tap to purchase click
        // If there is a PurchasingService or the app doesn't use authentication, then we should show the purchase options
        if(purchasingService != null || !_authenticationModel.hasAuthentication()) {
            _tapToPurchaseView.setText(R.string.tap_to_purchase);
            _tapToPurchaseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
                }
            });
        }
        // Otherwise we should prompt the user to sign in
        else {
            _tapToPurchaseView.setText(R.string.tap_to_sign_in);
            _tapToPurchaseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = MainApplication.getCurrentActivity();
                    AuthenticationFragment.showAuthenticationDialog(activity);
                }
            });
        }

        // Assigned after the listeners are set up; the Collection branch below may overwrite it.
        _collection = collection;

        _statusViewGroup = findViewByIdNonFinal(R.id.status_view_group);

        // Check to see if the collection has been paywall decorated and setup the paywall as needed
        _gradientView = findViewByIdNonFinal(R.id.gradient_view);
        _gradientView.setBackgroundResource(R.drawable.paywall_background);
        // Article content is shown either as a metered interstitial or as a protected lock screen.
        if(contentElement instanceof Article) {
            Article article = (Article) contentElement;
            AccessState accessState = article.getAccessState();

            // This view is being used to show metered interstitials
            if(accessState == AccessState.METERED && entitlementService.isMeteringEnabled()) {
                // Both conditions are needed: a metered article with metering disabled falls
                // through to PROTECTED.
                _paywallMode = PaywallMode.METERED;
                _statusViewGroup.setVisibility(View.VISIBLE);
            } else {
                _paywallMode = PaywallMode.PROTECTED;
                // Show a special article background for protected articles
                findViewByIdNonFinal(R.id.article_background).setVisibility(View.VISIBLE);
                _statusTitleTextView.setText(MainApplication.getPublication().getCurrent().getTitle());
                // Protected articles follow offer changes so the offers list and the status text
                // stay current; onDetachedFromWindow removes this handler.
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            }

            // One-shot listener: once the button has a real height, it removes itself and
            // positions the status block, because the lock-screen layout subtracts that height.
            _tapToPurchaseView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (_tapToPurchaseView.getMeasuredHeight() > 0) {
                        _tapToPurchaseView.removeOnLayoutChangeListener(this);
                        updateLayoutParams();
                    }
                }
            });

            // Provide the Title and Author text
            // Metered Case
            if(_paywallMode == PaywallMode.METERED) {
                _statusTitleTextView.setText(R.string.metered_title);
                // Only "day", "week" and "month" get their own subtitle; any other value,
                // including null, keeps the n-days string, since equals is called on the literal.
                String meteringPeriod = entitlementService.getMeteringPeriod();
                int stringId = R.string.metered_subtitle_n_days;
                if("day".equals(meteringPeriod)) {
                    stringId = R.string.metered_subtitle_day;
                } else if("week".equals(meteringPeriod)) {
                    stringId = R.string.metered_subtitle_week;
                } else if("month".equals(meteringPeriod)) {
                    stringId = R.string.metered_subtitle_month;
                }

                _statusSubtextTextView.setText(stringId);
            }

            _closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToPaywallScreen(PaywallScreen.LOCK, true);
                }
            });

            // The article paywall enables the recycler's custom gestures and passes true to
            // OffersAdapter; the offers dialog below passes false for both.
            _offersRecyclerView.setCustomGesturesEnabled(true);
            _offersRecyclerView.setAdapter(new OffersAdapter(_collection, true, entitlementService, _executor));
        } else if(_contentElement instanceof Collection) {
            _collection = (Collection)_contentElement;
            // This view will be used to show the Offers Dialog which is essentially the entire paywall
            if(purchasingService != null && ((FilteredCollection)_collection).isVisible()) {
                // The cast requires the collection to be a FilteredCollection. The offers dialog
                // is the whole paywall: close, gradient and tap button are hidden here, and
                // onAttachedToWindow moves straight to the purchase options.
                _paywallMode = PaywallMode.OFFERS_DIALOG;
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);

                _statusViewGroup.setVisibility(View.VISIBLE);
                _statusTitleTextView.setText(MainApplication.getPublication().getCurrent().getTitle());
                _statusSubtextTextView.setText(R.string.offers_dialog_subtitle);
                _closeView.setVisibility(View.GONE);
                _gradientView.setVisibility(View.INVISIBLE);
                _tapToPurchaseView.setVisibility(View.INVISIBLE);

                _offersRecyclerView.setCustomGesturesEnabled(false);
                _offersRecyclerView.setAdapter(new OffersAdapter(_collection, false, entitlementService, _executor));
            } else {
                // A protected collection gets no offers adapter and no offers handler, so
                // onDetachedFromWindow skips its handler removal for this case.
                _paywallMode = PaywallMode.PROTECTED;
                // Show a special article background for protected articles
                findViewByIdNonFinal(R.id.article_background).setVisibility(View.VISIBLE);
                _closeView.setVisibility(View.GONE);

                // Don't display the persistent protected status view if signed out
                // We don't have enough room to manage all the states, and when signed out a collection at the top level
                //  doesn't offer anything interesting
                if(_authenticationModel.isSignedIn()) {
                    // When signed out the status block stays in its layout default and only the
                    // lock button shows.
                    _statusViewGroup.setVisibility(View.VISIBLE);
                    _statusTitleTextView.setText(R.string.info_title);
                    _statusSubtextTextView.setText(R.string.collection_protected_description);
                    _tapToPurchaseView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Checked on every attach, so re-attaching an offers dialog replays the transition into
        // the purchase options.
        if(_paywallMode == PaywallMode.OFFERS_DIALOG) {
            // Give the layout a chance to be configured on initial view
            post(new Runnable() {
                @Override
                public void run() {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
                }
            });
        }

        // Re-subscribes and pulls the current offers, since changes dispatched while detached were
        // not received.
        if(_needsUpdateOnReAttach) {
            _needsUpdateOnReAttach = false;
            _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            updateOffersOnUiThread();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Remove the signal handler
        if((_paywallMode == PaywallMode.PROTECTED || _paywallMode == PaywallMode.OFFERS_DIALOG) && _offersRecyclerView.getAdapter() != null) {
            _entitlementService.getOffersChangedSignal().remove(_offersChangedHandler);
            _needsUpdateOnReAttach = true;
        }
    }

    // Helper to get around the issue of findViewById being final
    View findViewByIdNonFinal(int id) {
        return findViewById(id);
    }

    /**
     * When animate is true, a delayed transition records the current scene and animates the
     * visibility and margin changes made in the switch. A call made while a transition runs
     * returns early and changes nothing. Without animation the new state is applied at once.
     */
    @SuppressLint("NewApi")
    private void goToPaywallScreen(final PaywallScreen screen, boolean animate) {
        View firstScreen = findViewByIdNonFinal(R.id.paywall_first_screen);

        // Slide requires API 21, which the NewApi suppression covers. Older devices get only the
        // fade, and on LOCK their status layout is recomputed when the transition ends rather than
        // in the switch.
        final boolean isLollipop = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        if(animate) {
            if(_isAnimating) {
                return;
            }

            // Create the transition set and animate
            TransitionSet transitionSet = new TransitionSet();
            // 500 ms for every transition in the set.
            transitionSet.setDuration(500);
            Fade fade = new Fade();
            // We don't want the paywall background to fade out on dismiss
            if(_paywallMode == PaywallMode.OFFERS_DIALOG) {
                fade.addTarget(_gradientView);
            }
            transitionSet.addTransition(fade);

            if(isLollipop) {
                Slide firstSlide = new Slide(Gravity.TOP);
                firstSlide.addTarget(firstScreen);
                transitionSet.addTransition(firstSlide);

                ChangeBounds tapToPurchaseTransition = new ChangeBounds();
                tapToPurchaseTransition.addTarget(_tapToPurchaseView);
                transitionSet.addTransition(tapToPurchaseTransition);

                ChangeBounds statusTransition = new ChangeBounds();
                statusTransition.addTarget(_statusViewGroup);
                transitionSet.addTransition(statusTransition);

                Slide offersSlide = new Slide(Gravity.BOTTOM);
                offersSlide.addTarget(_offersViewGroup);
                transitionSet.addTransition(offersSlide);
            }

            transitionSet.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    _isAnimating = true;
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    _isAnimating = false;
                    if (!isLollipop && screen == PaywallScreen.LOCK) {
                        updateLayoutParams();
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    _isAnimating = false;
                }

                @Override
                public void onTransitionPause(Transition transition) { }

                @Override
                public void onTransitionResume(Transition transition) { }
            });

            // Must run before the visibility and layout changes below so the framework can capture
            // the starting state.
            TransitionManager.beginDelayedTransition(this, transitionSet);
        }

        switch(screen) {
            case LOCK:
                firstScreen.setVisibility(View.VISIBLE);
                _tapToPurchaseView.setVisibility(View.VISIBLE);
                _offersViewGroup.setVisibility(View.INVISIBLE);
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(View.INVISIBLE);
                }

                // Restoring the resting margin before updateLayoutParams places the status block
                // relative to the button's lock-screen position.
                if(isLollipop) {
                    // Reset tap to purchase bounds
                    LayoutParams tapToPurchaseViewLayoutParams = (LayoutParams)_tapToPurchaseView.getLayoutParams();
                    tapToPurchaseViewLayoutParams.bottomMargin = MARGIN_BOTTOM;
                    _tapToPurchaseView.setLayoutParams(tapToPurchaseViewLayoutParams);

                    updateLayoutParams();
                }
                break;
            case PURCHASE_OPTIONS:
                firstScreen.setVisibility(View.INVISIBLE);
                _tapToPurchaseView.setVisibility(View.INVISIBLE);
                _offersViewGroup.setVisibility(View.VISIBLE);
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(View.VISIBLE);
                }

                if(_paywallMode == PaywallMode.OFFERS_DIALOG) {
                    _gradientView.setVisibility(View.VISIBLE);
                } else if(isLollipop) {
                    LayoutParams tapToPurchaseViewLayoutParams = (LayoutParams)_tapToPurchaseView.getLayoutParams();
                    tapToPurchaseViewLayoutParams.bottomMargin = TAP_TO_PURCHASE_MARGIN_BOTTOM_END;
                    _tapToPurchaseView.setLayoutParams(tapToPurchaseViewLayoutParams);
                }

                // Runs on every API level here, because the offers panel is now visible and must
                // be sized.
                updateLayoutParams();
                break;
            default:
                // Reached only if a PaywallScreen constant is added without a case here.
                throw new IllegalArgumentException("Unhandled screen type: " + screen);
        }
    }

    /**
     * Positions the status block with a top margin computed from measured heights, so results are
     * zero-based until the first measure. When offers are visible, with parent 1000, status 200
     * and offers measuring 500: maxHeight is 800, the offers height is 500 and the status margin
     * is 1000-500-200=300. Offers measuring 900 are capped to 800, giving margin 0. On the lock
     * screen, with a button margin of 40 and button height 60: 1000-40-60-200=700, placing the
     * status block just above the button.
     */
    private void updateLayoutParams() {
        LayoutParams statusViewLayoutParams = (LayoutParams) _statusViewGroup.getLayoutParams();
        if(_offersViewGroup.getVisibility() == View.VISIBLE) {
            int statusHeight = _statusViewGroup.getMeasuredHeight();
            int maxHeight = getMeasuredHeight() - statusHeight;
            // Measures the panel at exact width and at most maxHeight so a short offer list
            // reports its natural height.
            _offersViewGroup.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
            // Update height to the max we can measure on screen, if the shelves contents are smaller it won't be completely full.
            LayoutParams offersLayoutParams = (LayoutParams) _offersViewGroup.getLayoutParams();
            offersLayoutParams.height = Math.min(_offersViewGroup.getMeasuredHeight(), maxHeight);

            statusViewLayoutParams.topMargin = getMeasuredHeight() - offersLayoutParams.height - statusHeight;

            _offersViewGroup.setLayoutParams(offersLayoutParams);
        } else {
            LayoutParams tapToPurchaseViewLayoutParams = (LayoutParams)_tapToPurchaseView.getLayoutParams();
            statusViewLayoutParams.topMargin = getMeasuredHeight() - tapToPurchaseViewLayoutParams.bottomMargin - _tapToPurchaseView.getMeasuredHeight() - _statusViewGroup.getMeasuredHeight();
        }

        _statusViewGroup.setLayoutParams(statusViewLayoutParams);
    }

    /**
     * On API 21 and later, a circular reveal shrinks from the centre with radius max(width,
     * height)/2 down to 0 over 700 ms, and the view becomes GONE only when it ends. Older devices
     * fade instead, setting GONE right after starting the transition so the fade animates that
     * change.
     */
    @SuppressLint("NewApi")
    public void hidePaywall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
            Animator animator = ViewAnimationUtils.createCircularReveal(this, getMeasuredWidth() / 2, getMeasuredHeight() / 2, radius, 0f);
            animator.setDuration(700);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    _isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Visibility changes only on a completed animation; a cancelled reveal leaves
                    // the view visible.
                    PaywallView.this.setVisibility(GONE);
                    _isAnimating = false;

                    // We have to clear the animation in order for our visibility to actually be respected
                    PaywallView.this.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    _isAnimating = false;
                }
            });
            animator.start();
        } else {
            Fade fadeTransition = new Fade();
            fadeTransition.setDuration(700);
            fadeTransition.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    _isAnimating = true;
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    _isAnimating = false;

                    // We have to clear the animation in order for our visibility to actually be respected
                    PaywallView.this.clearAnimation();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    _isAnimating = false;
                }

                @Override
                public void onTransitionPause(Transition transition) { }

                @Override
                public void onTransitionResume(Transition transition) { }
            });
            TransitionManager.beginDelayedTransition(this, fadeTransition);

            // Must follow beginDelayedTransition so the fade sees the change from visible to gone.
            PaywallView.this.setVisibility(GONE);
        }
    }

    /**
     * Loads at once only if the image view already has a size; otherwise the size listener
     * triggers the load. A second call after a successful claim does not reload until the size
     * changes, because the loaded flag stays set.
     */
    public void setImageViewUrl(String parentPath, DynamicSizedImageHref dynamicImageHref) {
        _parentPath = parentPath;
        _dynamicImageUrl = dynamicImageHref;
        loadImage();
    }

    public void setTitle(String title) {
        ((TextView) findViewByIdNonFinal(R.id.paywall_title)).setText(title);
    }

    /**
     * A null or empty author hides the byline; otherwise it is formatted into the byline string
     * resource.
     */
    public void setAuthor(String author) {
        View authorView = findViewByIdNonFinal(R.id.paywall_author);
        if(author == null || author.isEmpty()) {
            authorView.setVisibility(GONE);
        }
        else {
            authorView.setVisibility(VISIBLE);
            ((TextView) authorView).setText(String.format(getResources().getString(R.string.description_byline), author));
        }
    }

    /**
     * Set on detach by modes that unsubscribed, so attach knows to re-subscribe and refresh.
     */
    private boolean _needsUpdateOnReAttach = false;
    /**
     * Set equality ignores order, so a dispatch matches when it carries exactly this collection's
     * product ids. Signals about other collections are ignored, and the refresh is always posted
     * to the UI thread.
     */
    private final Signal.Handler<Set<String>> _offersChangedHandler = new Signal.Handler<Set<String>>() {
        @Override
        public void onDispatch(Set<String> productIds) {
            if(productIds.equals(ImmutableSet.copyOf(_collection.getProductIds()))) {
                updateOffersOnUiThread();
            }
        }
    };

    /**
     * Call after postConstruct, since it uses the authentication model and child views. Example:
     * with authentication available and the user signed out, the flag is true and the sign-in row
     * shows; after signing in it becomes false, differs from the cache, and the row is hidden and
     * the layout recomputed.
     */
    public void updateAuthenticationState() {
        // Don't show the sign in option when auth isn't available or we're already signed in
        boolean showSignInOption = _authenticationModel.hasAuthentication() && !_authenticationModel.isSignedIn();

        // Don't update the UI unless our show sign in state has changed
        if(_showSignInOption == null || (_showSignInOption.booleanValue() != showSignInOption)) {
            // Update our cached authentication state
            _showSignInOption = showSignInOption;

            // Only a protected article's subtext depends on sign-in state; the other modes set
            // fixed text in postConstruct.
            if(_paywallMode == PaywallMode.PROTECTED) {
                if(_contentElement instanceof Article) {
                    updateStatusTextForProtectedArticle();
                }
            }

            // Update the tap to sign in view
            _signInViewGroup.setVisibility(showSignInOption ? View.VISIBLE : View.GONE);
            updateLayoutParams();
        }
    }

    public ImageView getBackgroundImageView() {
        return _backgroundImageView;
    }

    /**
     * Reads the cached sign-in flag, so updateAuthenticationState must have set it first. The
     * sign-in prompt takes precedence over offers; otherwise a non-empty offer list gives the
     * purchase text and none gives the protected text.
     */
    private void updateStatusTextForProtectedArticle() {
        // Determine what status sub text we should use
        if(_paywallMode == PaywallMode.PROTECTED) {
            if(_showSignInOption) {
                _statusSubtextTextView.setText(R.string.paywall_get_content_view_description_sign_in);
            }
            else {
                List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                if(offers != null && !offers.isEmpty()) {
                    _statusSubtextTextView.setText(R.string.paywall_get_content_view_description_purchase);
                }
                else {
                    // There are no offers associated with this article
                    _statusSubtextTextView.setText(R.string.paywall_get_content_view_description_protected);
                }
            }
        }
    }

    /**
     * Offer-change signals may arrive on any thread, so all work is posted to the UI thread. It
     * fetches the current offers for the collection, updates the subtext, hands the list to the
     * adapter and re-sizes the offers panel. The cast needs the OffersAdapter that postConstruct
     * installs in the subscribing modes.
     */
    private void updateOffersOnUiThread() {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Offer> offers = _entitlementService.getExistingOffers(_collection);

                DpsLog.d(DpsLogCategory.OFFERS, "Offers changed. Updating paywall offers for element %s to %s", _collection.getId(), offers);

                updateStatusTextForProtectedArticle();
                // This will get auto recycled now that we've set this
                ((OffersAdapter) _offersRecyclerView.getAdapter()).setOffers(offers);
                updateLayoutParams();
            }
        });
    }

    private void loadImage() {
        // Ensure we have a size and haven't already loaded (since this is called from both a size change and the url being set)
        if(_parentPath != null && _dynamicImageUrl != null && _backgroundImageView.getWidth() > 0 && _backgroundImageView.getHeight() > 0 && _hasLoadedImage.compareAndSet(false, true)) {
            // createDeliveryUrl can throw IOException, so the URL is built on the background
            // executor rather than the UI thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Set the cover thumbnail url
                    try {
                        // Requests a rendition matching the view's current width and height, read
                        // on the executor thread.
                        final String url = _settingsService.createDeliveryUrl(_parentPath, _dynamicImageUrl.getHrefForSize(_backgroundImageView.getWidth(), _backgroundImageView.getHeight()));

                        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching paywall background %s", url);
                        DpsLog.d(DpsLogCategory.DOWNSAMPLING, "paywall %s x %s url: %s", _backgroundImageView.getWidth(), _backgroundImageView.getHeight(), url);

                        // Ensure we are operating on the UI Thread
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Don't try and display the image if it failed to load
                                if (url != null) {
                                    Context context = MainApplication.getAppContext();
                                    // Using the application context keeps the request from
                                    // depending on an activity; the image is centre-cropped,
                                    // cross-faded in, and its source cached on disk.
                                    Glide.with(context)
                                            .load(url)
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_backgroundImageView);
                                }
                            }
                        });
                    } catch (final IOException e) {
                        // The failure is only logged; the loaded flag stays set, so no retry
                        // happens until the view's size changes.
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get paywall thumbnail url");
                    }
                }
            });
        }
    }

    /**
     * The same listener instance serves both gesture getters below; double-tap callbacks keep
     * their default behaviour.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Always return true so that we get the rest of the events
            return true;
        }
    };

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * PROTECTED: lock screen with offers or sign-in; METERED: metering interstitial for an
     * article; OFFERS_DIALOG: collection shown straight on the purchase options.
     */
    private enum PaywallMode {
        PROTECTED,
        METERED,
        OFFERS_DIALOG
    }

    /**
     * LOCK shows the first screen and tap button; PURCHASE_OPTIONS shows the offers panel instead.
     */
    private enum PaywallScreen {
        LOCK,
        PURCHASE_OPTIONS
    }
}
