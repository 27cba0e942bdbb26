/*
 * Creates views and the collection fragment for an activity. Inflated views come from the
 * activity's LayoutInflater and are cast to the expected class; a resource whose root is another
 * type fails with ClassCastException. Views that need services get them in a postConstruct call
 * right after inflation, taken from the injected fields, so this object must be field-injected
 * first. The collection fragment is restored from saved state when it can be; otherwise it is
 * added in a new transaction.
 */
package wsk.key.p12.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.browseview.view.UpdatePill;
import wsk.key.p12.collectionview.CollectionFragment;
import wsk.key.p12.collectionview.paywall.PaywallView;
import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.collectionview.pinning.PinView;
import wsk.key.p12.collectionview.view.ArticleView;
import wsk.key.p12.collectionview.view.CollectionDrawerLayout;
import wsk.key.p12.collectionview.view.CollectionView;
import wsk.key.p12.collectionview.view.EntityView;
import wsk.key.p12.collectionview.view.SplashScreenView;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.content.ScrollView2D;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.purchasing.PurchasingService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Use for instantiating views incorporating the appropriate dependencies. 
 *
 */
@Singleton
public class ViewFactory
{
	/**
	 * These fields are filled by field injection, not by the constructor. In this class they are
	 * only read, to be passed into the postConstruct calls below.
	 */
	@Inject
	EntitlementService _entitlementService;
	
	@Inject
	AuthenticationModel _authModel;
	
	@Inject
	ThreadUtils _threadUtils;
	
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	SettingsService _settingsService;
	
	@Inject
	PinManager _pinManager;

	@Inject
	CollectionEvents _collectionEvents;

	@Inject
	PurchasingService _purchasingService;
	
	@Inject 
	public ViewFactory()
	{		
	}
	
	public ScrollView2D createScrollView(Activity activity)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the inflated view has no parent and its root layout parameters are not
		// applied.
		return (ScrollView2D) inflater.inflate(2130903111, null);
	}
	
	public ArticleView createArticleView(Activity activity)
	{
		return new ArticleView(activity);
	}
	
	public EntityView createBrowseView(Activity activity)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (EntityView) inflater.inflate(2130903103, null);
	}
	
	public SplashScreenView createSplashScreenView(Activity activity, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent with attachToRoot false gives the view layout parameters from parent but
		// does not add the view to parent.
		SplashScreenView splashScreenView = (SplashScreenView) inflater.inflate(2130903112, parent, false);
		splashScreenView.postConstruct();
		return splashScreenView;
	}
	
	public PaywallView createPaywallView(Activity activity, ViewGroup parent, Collection collection, 
			ContentElement home)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PaywallView paywallView = (PaywallView) inflater.inflate(2130903105, parent, false);
		// Receives the collection, the home element and six injected services. Any of these is
		// null if this factory was never injected.
		paywallView.postConstruct(collection, home, _entitlementService, _authModel, _threadUtils, _executor, _settingsService, _purchasingService);
		return paywallView;
	}
	
	public UpdatePill createUpdatePill(Activity activity, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UpdatePill updatePill = (UpdatePill) inflater.inflate(2130903113, parent, false);
		return updatePill;
	}

	public PinView createPinView(Activity activity, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PinView pinView = (PinView) inflater.inflate(2130903107, parent, false);
		// Gets only the pin manager, the thread utilities and the collection events.
		pinView.postConstruct(_pinManager, _threadUtils, _collectionEvents);
		return pinView;
	}
	
	public CollectionView createCollectionFragmentLayout(Activity activity)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CollectionView layout = (CollectionView) inflater.inflate(2130903086, null);
		return layout;
	}

	public CollectionDrawerLayout createCollectionViewContainer(Context context)
	{
		// Takes any Context rather than an Activity, because only the inflater service is needed.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CollectionDrawerLayout layout = (CollectionDrawerLayout) inflater.inflate(2130903066, null);
		return layout;
	}

	/**
	 * Returns the fragment for fragmentTag, reusing the one stored under that key in
	 * savedInstanceState when it is present.
	 */
	public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String fragmentTag)
	{
		CollectionFragment result = null;
		
		// With no saved state, a new fragment is added.
		if (savedInstanceState == null)
		{			
			result = addFragment(activity, fragmentTag);
		}
		else
		{
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			
			result = (CollectionFragment) fragmentManager.getFragment(savedInstanceState, fragmentTag);
						
			// If the saved state holds no fragment under this key, a new one is added, so the
			// result is not null.
			if (result == null)
			{
				// create a new fragment and add it
				result = addFragment(activity, fragmentTag);
			}
						 
		}
		return result;
	}
	
	private CollectionFragment addFragment(FragmentActivity activity, String fragmentTag)
	{
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		CollectionFragment collectionFragment = new CollectionFragment();
		
		// Adds the fragment to the container view with this id, under fragmentTag so it can be
		// found by tag later.
		fragmentTransaction.add(2131624033, collectionFragment, fragmentTag);

		// commit schedules the transaction rather than running it at once, so the returned
		// fragment is not yet attached when this method returns.
		fragmentTransaction.commit();
		return collectionFragment;
	}
}
