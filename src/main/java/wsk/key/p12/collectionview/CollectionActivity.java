/*
 * Home-screen activity that hosts a CollectionFragment inside a drawer layout and connects it to
 * the HUD controller, gesture handling, the navigation drawer, preflight access checks and
 * accessibility-driven menu state. Startup reads a LoadAt from the intent, resolves it to a
 * collection element and uses that to set the drawer indicator. navigateTo then either restarts
 * this activity with a new LoadAt or swaps in a new CollectionFragment, with shared-element
 * transitions on Lollipop and above. _activityNeedsRotation is set in onCreate and gates most of
 * the setup: while it is true, onCreate and onCreateOptionsMenu skip their work, and onResume or
 * onConfigurationChanged recreate the activity once it is in the foreground with the screen on.
 * Listeners are paired across lifecycle callbacks: the preflight handler is added in onResume and
 * removed in onPause, and the accessibility listeners are added in onCreateOptionsMenu and removed
 * in onDestroy.
 */
package wsk.key.p12.collectionview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.view.ActionMode;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.analytics.metrics.ReferralMetrics;
import wsk.key.p12.auth.AuthenticationFragment;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.browseview.view.CardView;
import wsk.key.p12.collectionview.controller.CollectionScrollPositionManager;
import wsk.key.p12.collectionview.controller.CollectionViewUtils;
import wsk.key.p12.collectionview.controller.HudViewController;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.controller.NavigationController;
import wsk.key.p12.collectionview.controller.ViewControllerFactory;
import wsk.key.p12.collectionview.drawer.DrawerMenuItem;
import wsk.key.p12.collectionview.drawer.DrawerView;
import wsk.key.p12.collectionview.gesture.DpsGestureDetector;
import wsk.key.p12.collectionview.gesture.DpsGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.collectionview.view.CollectionDrawerLayout;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.content.RendererFactory;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.image.BitmapFactory;
import wsk.key.p12.library.settings.SettingsActivity;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.preflight.MasterAccount;
import wsk.key.p12.placeholder.TestActivity;
import wsk.key.p12.preflightview.PreflightModel;
import wsk.key.p12.preflightview.PreflightNavigator;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.transition.SimpleTransitionListener;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.PerformanceLogger;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

/**
 *Activity containing the app's "home screen".
 *
 *Responsible for handling app lifecycle tasks
 *such as handling gestures, the drawer and navigation
 *between collections.
 */
public class CollectionActivity extends DpsActivity 
{
	/**
	 * Filled by the constructor through the application graph; the fields are package-private so
	 * the generated inject adapter in this package can assign them.
	 */
	@Inject ViewControllerFactory _controllerFactory;
	@Inject RendererFactory _rendererFactory;
	@Inject BitmapFactory _bitmapFactory;
	@Inject BackgroundExecutor _executor;
	@Inject DpsGestureDetector _gestureDetector;
	@Inject DpsGestureListener _gestureListener;
	@Inject ViewFactory _viewFactory;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject ReferralMetrics _referralMetrics;
	@Inject CollectionViewUtils _collectionViewUtils;
	@Inject ThreadUtils _threadUtils;
	@Inject AuthenticationModel _authenticationModel;
	@Inject PreflightModel _preflightModel;
	
	/**
	 * The fragment currently on screen; navigateTo replaces it, and onBackPressed re-reads it by
	 * the "fragment_tag" tag after the back stack pops.
	 */
	private CollectionFragment _fragment = null;
	private ActionBarDrawerToggle _drawerToggle = null;
	private CollectionDrawerLayout _contentView = null;
	private HudViewController _hudController;
	private DrawerView _drawerView;
	/**
	 * Last context passed to setCollectionContext; onCreate hands it to the drawer only when one
	 * was already set.
	 */
	private CollectionContext _collectionContext;
	/**
	 * Set by onDown when that touch hid a visible HUD, so the single tap that follows does not
	 * toggle the HUD back on.
	 */
	private boolean _hudAlreadyHidden = false;
	/**
	 * Only updated below Lollipop, because action-mode tracking is only installed there.
	 */
	private boolean _isSupportActionModeActive = false;
	/**
	 * Stored only below Lollipop, where the scroll-position handler finishes it when focus moves.
	 */
	private ActionMode _actionMode = null;
	private Menu _menu;
	private View _preflightMyProjectsButton;
	private TextView _previewModeLabel;
	
	/**
	 * Indicates whether the orientation of this activity still has to be
	 * changed to match the preflight orientation or the app settings.
	 */
	private boolean _activityNeedsRotation = false; 
	
	/**
	 * Constructor
	 */
    public CollectionActivity()
    {
		// Injecting in the constructor means every @Inject field is set before onCreate runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
    }
	
	/**
	 * Collection Activity OnCreate 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		
		super.onCreate(savedInstanceState); 
		
		// If a launcher MAIN intent starts this activity while the task already has another root,
		// this copy finishes at once instead of stacking a second home screen.
		if (!this.isTaskRoot()) 
		{
	        final Intent intent = getIntent();
	        final String intentAction = intent.getAction();
	        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) 
	        {
	            DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
	            finish();
	            return;
	        }
		}

		// A true result means the requested orientation differs from the current one, so the rest
		// of setup is skipped; the activity is recreated later in onResume or
		// onConfigurationChanged through shouldRecreate.
		_activityNeedsRotation = _deviceUtils.setOrientationFromPreflightOrientationThenAppSettings(this);
		
		//If we have a pending orientation change, don't run anymore onCreate code
		if(! _activityNeedsRotation)
		{
			if(MainApplication.isPreflight())
			{
				checkAndRevokePreflightAccess();
			}
			
			// Created before the drawer toggle and gesture listeners, since their callbacks call
			// into it.
			_hudController = _controllerFactory.createHudViewController(this);
			
			// Hardware volume keys adjust the media stream while this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			_contentView =  _viewFactory.createCollectionViewContainer(this);
			
			setContentView(_contentView);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			// The anonymous subclass keeps the HUD locked on screen while the drawer is open or
			// partly open.
			_drawerToggle = new ActionBarDrawerToggle(
			        this,                  /* host Activity */
			        _contentView,         /* DrawerLayout object */
			        R.string.drawer_open,
			        R.string.drawer_close
			         )
			{
				@Override public void onDrawerSlide(View drawerView, float slideOffset)
				{
					super.onDrawerSlide(drawerView, slideOffset);
					// An offset of 0 means fully closed, so any positive offset locks the HUD
					// shown and sliding back to 0 releases it.
					if(slideOffset > 0)
						_hudController.lockShown();
					else
						_hudController.unlock();
				};
				
				@Override
				public void onDrawerOpened(View drawerView)
				{
					super.onDrawerOpened(drawerView);
					_hudController.lockShown();
				};
				
				@Override
				public void onDrawerClosed(View drawerView)
				{
					super.onDrawerClosed(drawerView);
					_hudController.unlock();
				};
			};
			
			_contentView.setDrawerListener(_drawerToggle);
	
	
			// A null element or a top-level collection shows the drawer (hamburger) indicator; any
			// nested element turns it off so the home button acts as up.
			LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(getIntent());
			CollectionElement collectionElement = _collectionViewUtils.getCollectionElementFromLoadAt(loadAt);
			updateDrawerToggle(collectionElement);
			
			// The "fragment_tag" tag must match the one used in onSaveInstanceState, onBackPressed
			// and navigateTo.
			_fragment = _viewFactory.createCollectionFragment(this,savedInstanceState,"fragment_tag");
			
			// Called after updateDrawerToggle so the indicator matches the chosen mode and the
			// drawer state.
			_drawerToggle.syncState();
			
			_drawerView = (DrawerView)findViewById(R.id.collection_drawer_view);
			
			if(_drawerView != null)
			{
				_drawerView.init();
				
				// Only a context set before this point is pushed here; later ones reach the drawer
				// through setCollectionContext.
				if(_collectionContext != null)
				{
					_drawerView.setCollectionContext(_collectionContext);
				}
			}
			
			_previewModeLabel = (TextView)findViewById(R.id.collection_preview_mode_label);
			
			if(_previewModeLabel != null)
			{
				// The preview label appears only in preview mode outside preflight; preflight
				// instead shows the My Projects button below.
				if(_settingsService.isPreview() && !MainApplication.isPreflight())
				{
					final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_previewModeLabel.getLayoutParams();
					mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
					
					_previewModeLabel.setVisibility(View.VISIBLE);
				}
				else
				{
					_previewModeLabel.setVisibility(View.GONE);
				}
			}
			
			_preflightMyProjectsButton = findViewById(R.id.button_my_projects);
			
			if (_preflightMyProjectsButton != null)
			{
				if (MainApplication.isPreflight())
				{
					final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
					mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
					
					_preflightMyProjectsButton.setVisibility(View.VISIBLE);
					_preflightMyProjectsButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
						}
					});
				}
				else
				{
					_preflightMyProjectsButton.setVisibility(View.GONE);
				}
			}
			
		}
	}
	
	/**
	 * Shows the revoke access prompt if the current publication may no
	 * longer be viewed in Preflight.
	 */
	private void checkAndRevokePreflightAccess()
	{
		// The current publication's name is the identifier checked against preflight permissions.
		final String publicationId = MainApplication.getPublication().getCurrent().getName();
		
		//If user can't view this publication, we should boot the user out.
		if(!_preflightModel.isPublicationViewPermitted(publicationId))
		{
			// The prompt goes through runOnUiThread so it reaches the UI thread whichever caller
			// runs this, onCreate or the account-refresh handler.
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					_preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
				}
			});
		}
	}

	
	/**
	 * Updates the drawer toggle image based on the collection element's
	 * position in the collection graph.
	 * @param collectionElement Collection element on which the drawer icon will be updated
	 */
	private void updateDrawerToggle(CollectionElement collectionElement)
	{
		// Example: an element nested under a top-level collection sets the indicator to false, and
		// the toggle then shows the up arrow.
		if(collectionElement == null || collectionElement.isTopLevelCollection())
		{
			_drawerToggle.setDrawerIndicatorEnabled(true);
		}
		else
		{
			_drawerToggle.setDrawerIndicatorEnabled(false);
		}
	}
	
	
	/**
	 * Save the collection's fragment
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    // Stores the fragment under "fragment_tag" so it can be restored with the saved state;
	    // nothing is stored when onCreate skipped setup for a pending rotation.
	    if (_fragment != null)
	    	getSupportFragmentManager().putFragment(outState, "fragment_tag", _fragment);
	}
	
	@Override
	protected void onResume() 
	{	
		super.onResume();
		
		// A pending rotation that can be applied now takes priority, and gesture, signal and HUD
		// setup is skipped for this instance.
		if(shouldRecreate())
		{
			recreateActivity();
		}
		else
		{
			// Gestures are detected over the whole decor view, and the external listener below
			// adds the HUD behaviour.
			_gestureListener.setRoot(getWindow().getDecorView());
			_gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener()
			{			
				@Override
				public boolean onDown(MotionEvent e) 
				{				
					// The first touch on a visible HUD hides it and consumes the event.
					boolean retVal = false;
					_hudAlreadyHidden = false;			
					if(_hudController != null && _hudController.isVisible())
					{				
						_hudController.hide();
						_hudAlreadyHidden = true;
						retVal = true;
					}
					return retVal;
				}
	
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) 
				{
					boolean retVal = false;
					
					//Hide the soft keyboard and clear the current focus
					InputMethodManager imm =
							(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					
					View focusedView = getCurrentFocus();
					if(focusedView != null)
					{
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
						focusedView.clearFocus();
					}
					
					// Example: with the HUD hidden, onDown leaves the flag false and the tap
					// toggles the HUD on; with the HUD visible, onDown hides it and sets the flag,
					// so the tap leaves it hidden.
					if(_hudController != null && !_hudAlreadyHidden)
					{
						toggleHud();			
						retVal = true;
					}
					return retVal;
				}
			});
			
			if(MainApplication.isPreflight())
			{
				// Added here and removed in onPause, so account refreshes only trigger the access
				// check while this activity is in the foreground.
				_preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
			}
			
			if(_hudController != null)
			{
				// Each resume shows the HUD briefly and then schedules it to hide.
				_hudController.show();
				_hudController.hideDelayed();
			}
		}
	}
	
	/**
	 * Callback for the account list refreshing event. Checks again whether the
	 * current publication may still be viewed.
	 */
	private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>()
	{
		@Override
		public void onDispatch(List<MasterAccount> collectionAccountList)
		{
			checkAndRevokePreflightAccess();
		}
	};
	
	

	@Override
	protected void onPause() 
	{
		super.onPause();
		if(MainApplication.isPreflight())
		{
			_preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
		}
	}
	
	/**
	 * Callback from collection's drawer view when a
	 * selection has been made.
	 * @param item the selected drawer item
	 */
	public void onDrawerItemSelected(DrawerMenuItem item)
	{		
		// The handled cases fall through to close the drawer; unknown types return early and leave
		// it open.
		switch(item.type)
		{
			case SIGN_IN:
				// The sign-in item acts as a toggle: a signed-in user is signed out, anyone else
				// gets the authentication dialog.
				if(_authenticationModel.isSignedIn())
				{
					_authenticationModel.signOut();
				}
				else
				{
					AuthenticationFragment.showAuthenticationDialog(this);					
				}
			break;

			case SETTINGS:
					Intent intent = new Intent(CollectionActivity.this,SettingsActivity.class);
					startActivity(intent);
			break;
			
			case COLLECTION_ELEMENT:
				final CollectionElement navTo = (CollectionElement)item.extra;
				
				// Navigation is posted with the delay argument 155 instead of running inline from
				// the drawer callback.
				_threadUtils.postOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						CollectionContext context = _fragment.getCollectionContext();

						// Nothing happens when the fragment has no context yet; the drawer is
						// still closed below.
						if(context == null)
							return;
						// When the shown collection is not the drawer's collection, the target is
						// saved as the top-level element's scroll position and persisted, and the
						// activity is restarted at that top-level element with the back stack
						// flushed.
						if(!context.getCollection().equals(context.getDrawerCollection()))
						{
							CollectionElement topLevelElement = context.getDrawerCollectionElement();
							CollectionScrollPosition scrollPosition = new CollectionScrollPosition(navTo.getContentElement().getName());
							NavigationController.ScrollDescriptor scrollDescriptor = new NavigationController.ScrollDescriptor(this,false);
							topLevelElement.setScrollPosition(scrollPosition, scrollDescriptor, false);
							topLevelElement.backgroundPersist();
							LoadAt l = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,topLevelElement.getId(),null,null,context,null);
							navigateTo(l,null,true);
						}
						else
						{
							// Inside the drawer's own collection, navigation stays in this
							// fragment; it animates only when the publication's top-level
							// collection enables horizontal navigation, and the back stack is
							// cleared afterwards.
							NavigationController navController = _fragment.getCollectionContext().getNavigationController();
							boolean animate = ((Collection)MainApplication.getPublication().getCurrent().getTopLevelContent().getContentElement()).isHorizontalNavigationEnabled();
							navController.navTo(navTo, animate);
							navController.clearBackStack();
						}
						
					}
				},155,false);
				
				
			break;
				
			case TEST_ACTIVITY:
				Intent i = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
				startActivity(i);
			break;
			default:
				return;
		
		}

		// Runs only for handled drawer types, because the default case returns before reaching
		// here.
		_contentView.closeDrawer(Gravity.LEFT);
	}
	
	/**
	 * Callback for handling gestures
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
	    // Every touch reaching the activity goes to the injected detector, whose result is
	    // returned as consumed or not.
	    return _gestureDetector.onTouchEvent(ev);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Shared renderer and bitmap resources are released only when the activity is really
		// finishing, not when it is destroyed to be recreated.
		if(isFinishing())
		{
			_rendererFactory.releaseResources();            
            _bitmapFactory.releaseResources(false); 
		}
		
        if(_hudController != null)
        {
        	_hudController.onDestroy();
        }
        
		// Removes the listeners that onCreateOptionsMenu registered.
		_deviceUtils.getAccessibilityManager().removeTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
		_deviceUtils.getAccessibilityManager().removeAccessibilityStateChangeListener(_accessibilityStateChangeListener);
	}
	
	/**
	 * Callback for creating the options menu (HUD menu items)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean retVal = false;
		
		// While a rotation is pending, no menu is inflated and false is returned; _hudController
		// is also unset in that state.
		if(!_activityNeedsRotation)
		{
			retVal = true;
			getMenuInflater().inflate(R.menu.collectionview, menu);
			_menu = menu;
		
			_hudController.setActionBarMenu(menu);
		
			// The download-offers item is always hidden in this activity.
			MenuItem offersItem = menu.findItem(R.id.action_download_offers);
			offersItem.setVisible(false);
			
			// The refresh item starts in the state that matches the current TalkBack setting.
			updateRefreshButton();
			
			AccessibilityManager am = _deviceUtils.getAccessibilityManager();			 
			if(am != null)
			{
				am.addTouchExplorationStateChangeListener(_touchExplorationStateChangeListener);
				am.addAccessibilityStateChangeListener(_accessibilityStateChangeListener);
			}
		}
		
		return retVal;
	} 
	
	/**
	 * Listener for the accessibility service (TalkBack) is turned on or off
	 */	
	private AccessibilityManager.AccessibilityStateChangeListener _accessibilityStateChangeListener = new AccessibilityManager.AccessibilityStateChangeListener()
	{
		@Override
		public void onAccessibilityStateChanged(boolean enabled) 
		{
			updateRefreshButton();
		}		
	};
	
	/**
	 * Listener for when touch exploration is turned on or off. 
	 */
	private AccessibilityManager.TouchExplorationStateChangeListener _touchExplorationStateChangeListener = new AccessibilityManager.TouchExplorationStateChangeListener()
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onTouchExplorationStateChanged(boolean enabled)
		{
			updateRefreshButton();
		}
	};
	
	/**
	 * Callback(s) for menu selection of items on the options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		// The fragment gets the first chance at each item and the drawer toggle the second; the
		// toggle handles home when the drawer indicator is on.
		if(_fragment != null && _fragment.onOptionsItemSelected(item)) return true;
        if (_drawerToggle.onOptionsItemSelected(item)) return true;           
        
		switch(item.getItemId())
		{
			// Items 1 to 5 use plain numeric ids, separate from resource ids, to drive the
			// performance logger's on/off flag and its file and network log actions.
			case 1:  
				PerformanceLogger.isPerformanceLogEnabled = true; 
				break;
			case 2: 
				PerformanceLogger.isPerformanceLogEnabled = false; 
				break;
			case 3: 
				PerformanceLogger.writePerformanceMetricToFile(); 
				break;
			case 4: 
				PerformanceLogger.deletePerformanceMetricFile(); 
				break;
			case 5: 
				PerformanceLogger.writeNetworkLog(); 
				break;
			case R.id.action_refresh:
				refreshCollection();
				break;
			// Up is recorded as a referral UP gesture for the element in focus and then handled
			// like back.
			case android.R.id.home:
				CollectionContext context = _fragment.getCollectionContext();
				if(context != null)
				{
					_referralMetrics.setMetrics(context.getCollectionElementInFocus(),ReferralMetrics.GestureType.UP);
				}
				
				onBackPressed();
			break;
			
			default:
				return super.onOptionsItemSelected(item);
		}
        return true;
	}
	
	/**
	 * Callback for when Activity is switched to.
	 */
	@Override
	 protected void onNewIntent(Intent intent) 
	{
		// Only logs; the intent is not stored, so getIntent still returns the one the activity was
		// started with.
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
	}
	
	/**
	 * Callback for when the system configurations change (rotation)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onConfigurationChanged(newConfig);
		
		// Recreate if a pending rotation can be applied now,
		// otherwise keep the drawer toggle in sync with the new configuration.
		if(shouldRecreate())
		{
			DpsLog.i(DpsLogCategory.ACTIVITY,"Recreating collection activity.");
			recreateActivity();
		}
		else
		{
			_drawerToggle.onConfigurationChanged(newConfig);
		}		
	}

	/**
	 * Collection activity should recreate if it's not paused, the screen is 
	 * on, and the activity still needs to rotate.
	 * @return true if the activity should be recreated
	 */
	private boolean shouldRecreate()
	{
	  
		// isInteractive is used from API 20 and isScreenOn on older releases.
		PowerManager powMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
		boolean isScreenOn = true;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			isScreenOn = powMan.isInteractive(); 
		}
		else
		{
			isScreenOn = powMan.isScreenOn();
		}

		// Example: a pending rotation while paused or with the screen off returns false, and the
		// check runs again on the next resume or configuration change.
		return !isPaused() && isScreenOn && _activityNeedsRotation;
	}
	
	private void recreateActivity()
	{
		// Posting with delay argument 1 defers recreate() until the current lifecycle callback has
		// returned.
		_threadUtils.postOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				recreate();	
			}
		}, 1, false);
	}
	
	@Override
	public void onBackPressed()
	{
	 	// The outgoing fragment's transition view is made visible again before the pop.
	 	if(_fragment != null && _fragment.getTransitionView() != null)
	 		_fragment.getTransitionView().setVisibility(View.VISIBLE);
	 	
	    _contentView.closeDrawers();
	    
	    // The superclass pops the fragment back stack, or finishes the activity when the stack is
	    // empty.
	    super.onBackPressed();
	    
	    // After a pop the visible fragment is the restored previous one, so the field is re-read
	    // by tag and its context pushed to the drawer and toggle.
	    _fragment = (CollectionFragment)getSupportFragmentManager().findFragmentByTag("fragment_tag");
	    
	    if(_fragment != null && _fragment.getCollectionContext() != null)
	    {
	    	setCollectionContext(_fragment.getCollectionContext());
	    }
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back is logged as a referral BACK gesture; when the navigation controller handles it
	    // internally, the key is consumed and no fragment is popped.
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	CollectionContext context = _fragment.getCollectionContext();
	    	
	    	if(context != null)
	    	{
	    		_referralMetrics.setMetrics(context.getCollectionElementInFocus(),ReferralMetrics.GestureType.BACK);
	    		
	    		if(context.getNavigationController() != null && context.getNavigationController().handleBackNavigation())
	    		{
	    			return true;
	    		}
	    	}
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
	{
		//Only the first activity launch populates the accessibility event,
		//afterwards the event is consumed here.
		boolean retVal = true;
		
		// Only the first activity launch in the process lets the event populate normally;
		// afterwards true is returned without populating it.
		if(MainApplication.getIsFirstActivityLaunch())
		{
			MainApplication.setIsFirstActivityLaunch(false);		
			retVal = super.dispatchPopulateAccessibilityEvent(event);
		}
		
		return retVal;
	}
					  

	/**
	 * Check the collection in focus for updates
	 */
	private void refreshCollection()
	{
		// Refresh applies only when the focused element's content is a Collection, and the update
		// check runs on the background executor.
		final CollectionElement finalElement = getCollectionElementInFocus();
		if (finalElement != null && finalElement.getContentElement() instanceof Collection)
		{
			_executor.execute(new Runnable(){
				@Override
				public void run(){
					// Shell content is skipped, and no update check is made for it.
					if(!finalElement.getContentElement().isShell())
					{
						finalElement.getUnversionedReference().checkForUpdate();
					}
				}});
		}
	}

	
	private void updateRefreshButton()
	{
		if(_menu != null)
		{
			MenuItem refreshButton = _menu.findItem(R.id.action_refresh);
			if(refreshButton != null)
			{
				// The refresh item is visible only while TalkBack is on, so it is updated whenever
				// either accessibility listener fires.
				if(_deviceUtils.isTalkbackEnabled())
					refreshButton.setVisible(true);
				else
					refreshButton.setVisible(false);
			}
		}	
	}
	
	
	/**
	 * Get the current collection element in focus.  
	 * @return Collection Element in focus.
	 */
	private CollectionElement getCollectionElementInFocus()
	{
		CollectionElement retVal = null;			
		// The result is null when there is no context or the focus index is out of range; for
		// example, index -1 or an index equal to the list size yields null.
		if(_fragment.getCollectionContext() != null)
		{
			CollectionScrollPosition position =  _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition();
			List<CollectionElement> collectionElements = position.getViewableElements();
			if (position.getFocusIndex() >= 0 && position.getFocusIndex() < collectionElements.size())
			{
				retVal = collectionElements.get(position.getFocusIndex());
			}
		}
		
		return retVal;
	}
		
	public HudViewController getHudViewController()
	{
		return _hudController;
	}
	
	public void setCollectionContext(CollectionContext context)
	{
		_collectionContext = context;
		
		if(_drawerView != null)
		{
			_drawerView.setCollectionContext(context);
		}
		
		// The context must be non-null, because its element is read to update the drawer
		// indicator.
		updateDrawerToggle(context.getCollectionElement());
	}
	
	@SuppressLint("NewApi")
	public void navigateTo(LoadAt loadAt,View sharedElement, boolean flushBackStack)
	{		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// Flushing starts a fresh CollectionActivity carrying the LoadAt under "load_at", with
		// CLEAR_TOP, NEW_TASK and no animation; overridePendingTransition(0, 0) also suppresses
		// the switch animation.
		if(flushBackStack)
		{
			Intent intent = new Intent(this, CollectionActivity.class);
			intent.putExtra("load_at", loadAt);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        startActivity(intent);
	        overridePendingTransition(0, 0);
		}
		else
		{
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			
			TransitionInflater inflator =
					TransitionInflater.from(this);
			
			Transition trans = null;
			
			// On Lollipop and above, the shared element uses the platform move transition, and the
			// outgoing fragment fades only after the move's duration.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				if(inflator != null)
				{
					trans = inflator.inflateTransition(android.R.transition.move);
					
					Fade exit = new Fade();
					exit.setStartDelay(trans.getDuration());
					_fragment.setExitTransition(exit);
					
					Fade reenter = new Fade();
					_fragment.setReenterTransition(reenter);
				}
			}

			// From here, _fragment refers to the new fragment; the old one is only reachable
			// through the back stack.
			_fragment = new CollectionFragment();
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				if(inflator != null)
				{
					_fragment.setSharedElementEnterTransition(trans);
					
					Transition sharedReturn = inflator.inflateTransition(android.R.transition.move);
					_fragment.setSharedElementReturnTransition(sharedReturn);
					
					if(trans != null)
					{
						// When the enter move ends, the new fragment's transition view is hidden
						// on the UI thread.
						trans.addListener(new SimpleTransitionListener()
						{
							@Override
							public void onTransitionEnd(Transition t)
							{
								_threadUtils.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										_fragment.hideTransitionView();								
									}
								});
							}
						});
					}
					
					if(sharedElement != null)
					{
						// When the return move ends, the card's own transition view is hidden.
						sharedReturn.addListener(new SimpleTransitionListener()
						{
							@Override
							public void onTransitionEnd(Transition t)
							{
								_threadUtils.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										((CardView)sharedElement).hideTransitionView();
									}
								});
							}
						});
					}
				}
			}
			
			// The LoadAt travels in the fragment arguments under "load_at", the same key used for
			// the intent extra.
			if(loadAt != null)
			{
				Bundle b = new Bundle();
				b.putSerializable("load_at", loadAt);
				_fragment.setArguments(b);
			}
			
			// A shared element must be a CardView; its transition view's name links the
			// shared-element pair.
			if (sharedElement != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{			
				View transitionView = ((CardView) sharedElement).getTransitionView();
				_fragment.setTransitionName(transitionView.getTransitionName());
				transaction.addSharedElement(transitionView, transitionView.getTransitionName());
			}
			
			// Added to the back stack so back returns to the previous fragment, which
			// onBackPressed then picks up by tag.
			transaction.addToBackStack(null);
			transaction.replace(R.id.collection_fragment_container, _fragment, "fragment_tag");
			transaction.commit();
		}
	}
	
	public void navigateTo(LoadAt loadAt,View sharedElement)
	{
		// Keeps the back stack, so the new collection is pushed as a fragment.
		navigateTo(loadAt,sharedElement,false);
	}

	
	/**
	 * Navigate to the collection's parent if it has one.
	 */
	public void navigateToParent()
	{
		// Captures the current element now, so the runnable can tell whether a pop actually left
		// it.
		_threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0, false);		
	}
	
	/**
	 * Runnable that navigates to the parent of the Collection Element passed in. 
	 */
	private class NavToParentRunnable implements Runnable
	{		
		private final CollectionElement _currentCollectionElement;
		
		/**
		 * Constructor.
		 * 
		 * @param collectionElement collection element whose parent will be navigated to.
		 */
		NavToParentRunnable(CollectionElement collectionElement)
		{
			_currentCollectionElement = collectionElement;
		}
		
		@Override
		public void run()
		{
			// Each run pops one entry; if the shown element is still the captured one, it posts
			// itself again and keeps popping until the element changes or the back stack is empty.
			int fragManagerCount = getSupportFragmentManager().getBackStackEntryCount();
			if (fragManagerCount != 0)
			{
				onBackPressed();
				if (_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement)
				{
					_threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0, false);
				}
			}
		}
	}
	
	public void toggleHud()
	{
		if(_hudController != null)
			_hudController.toggle();
	}

	public boolean isSupportActionModeActive()
	{
		return _isSupportActionModeActive;
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode)
	{
		// below Lollipop, the action mode is finished when the focused element changes
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if (_fragment != null)
			{
				CollectionContext context = _fragment.getCollectionContext();
				if (context != null)
				{
					context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
				}
				_actionMode = mode;
				_isSupportActionModeActive = true;
			}
		}

		// The HUD stays shown for the whole action mode and is unlocked in
		// onSupportActionModeFinished.
		_hudController.lockShown();

		super.onSupportActionModeStarted(mode);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode)
	{
		// below Lollipop, stop watching the focused element
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			if (_fragment != null)
			{
				CollectionContext context = _fragment.getCollectionContext();
				if (context != null)
				{
					context.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
				}
				_isSupportActionModeActive = false;
			}
		}

		_hudController.unlock();

		super.onSupportActionModeFinished(mode);
	}

	private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
	{
		@Override
		public void onDispatch(PropertyChange<CollectionScrollPositionManager> propertyChange)
		{
			// Only scroll-position changes are checked; moving from focus index 2 to 3 finishes
			// the action mode, while an unchanged index leaves it open.
			if ("scrollPosition".equals(propertyChange.getPropertyName()))
			{
				int newIndex = ((CollectionScrollPosition) propertyChange.getNewValue()).getFocusIndex();
				int oldIndex = ((CollectionScrollPosition) propertyChange.getOldValue()).getFocusIndex();
				if (newIndex != oldIndex && _actionMode != null)
				{
					_actionMode.finish();
				}
			}
		}
	};
}
