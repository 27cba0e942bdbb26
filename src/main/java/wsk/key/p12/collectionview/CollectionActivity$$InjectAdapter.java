/*
 * Dagger 1 binding adapter that builds and field-injects a CollectionActivity. During graph
 * linking, attach asks the Linker for one binding per injected field, plus the members injector of
 * DpsActivity. getDependencies then reports all of them to the graph as members-injection
 * dependencies. At injection time, injectMembers pulls one instance from each field binding and
 * writes it straight into the activity's package-private fields. It then delegates to the
 * DpsActivity injector so the superclass fields are filled as well. attach must run before
 * getDependencies, get or injectMembers, because until then every binding field is null.
 */
package wsk.key.p12.collectionview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import wsk.key.p12.analytics.metrics.ReferralMetrics;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.controller.CollectionViewUtils;
import wsk.key.p12.collectionview.controller.ViewControllerFactory;
import wsk.key.p12.collectionview.gesture.DpsGestureDetector;
import wsk.key.p12.collectionview.gesture.DpsGestureListener;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.content.RendererFactory;
import wsk.key.p12.image.BitmapFactory;
import wsk.key.p12.preflightview.PreflightModel;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

/**
 * Injection adapter for collection activity.
 */
public final class CollectionActivity$$InjectAdapter extends Binding<CollectionActivity> implements MembersInjector<CollectionActivity>, Provider<CollectionActivity> 
{
  	/**
  	 * Each field holds the binding for the activity field of the same name; all stay null until
  	 * the Linker calls attach.
  	 */
  	private Binding<ViewControllerFactory> _controllerFactory;
  	private Binding<RendererFactory> _rendererFactory;
  	private Binding<BitmapFactory> _bitmapFactory;
  	private Binding<BackgroundExecutor> _executor;
	private Binding<DpsGestureDetector> _gestureDetector;
	private Binding<DpsGestureListener> _gestureListener;
	private Binding<ViewFactory> _viewFactory;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<ReferralMetrics> _referralMetrics;
	private Binding<CollectionViewUtils> _collectionViewUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<AuthenticationModel> _authenticationModel;
	private Binding<PreflightModel> _preflightModel;
	/**
	 * Members injector for the superclass DpsActivity, used so inherited injected fields are
	 * filled after this class's own fields.
	 */
	private Binding<DpsActivity> supertype;
	
	public CollectionActivity$$InjectAdapter() 
	{
		// The first key is the provide key and the second the members-injection key; the
		// "members/" prefix is how Dagger 1 tells a members injector apart from a provider of the
		// same class.
		super("wsk.key.p12.collectionview.CollectionActivity", "members/wsk.key.p12.collectionview.CollectionActivity", false, CollectionActivity.class);
	}

	@Override
	public void attach(Linker linker) 
	{
		// Keys are fully qualified class names with no qualifier annotations, so each resolves to
		// whatever the graph binds for that plain type; CollectionActivity.class is passed as the
		// requester for error reporting, and this adapter's class loader is used to load the type.
		_controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("wsk.key.p12.collectionview.controller.ViewControllerFactory", CollectionActivity.class, getClass().getClassLoader());
		_rendererFactory = (Binding<RendererFactory>)linker.requestBinding("wsk.key.p12.content.RendererFactory", CollectionActivity.class, getClass().getClassLoader());
		_bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("wsk.key.p12.image.BitmapFactory", CollectionActivity.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding("wsk.key.p12.utils.concurrent.BackgroundExecutor", CollectionActivity.class, getClass().getClassLoader());
		_gestureDetector = (Binding<DpsGestureDetector>)linker.requestBinding("wsk.key.p12.collectionview.gesture.DpsGestureDetector", CollectionActivity.class, getClass().getClassLoader());
		_gestureListener = (Binding<DpsGestureListener>)linker.requestBinding("wsk.key.p12.collectionview.gesture.DpsGestureListener", CollectionActivity.class, getClass().getClassLoader());
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding("wsk.key.p12.utils.factories.ViewFactory", CollectionActivity.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("wsk.key.p12.utils.DeviceUtils", CollectionActivity.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>)linker.requestBinding("wsk.key.p12.configuration.SettingsService", CollectionActivity.class, getClass().getClassLoader());
		_referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding("wsk.key.p12.analytics.metrics.ReferralMetrics", CollectionActivity.class, getClass().getClassLoader());
		_collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("wsk.key.p12.collectionview.controller.CollectionViewUtils", CollectionActivity.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("wsk.key.p12.utils.concurrent.ThreadUtils", CollectionActivity.class, getClass().getClassLoader());
		_authenticationModel = (Binding<AuthenticationModel>)linker.requestBinding("wsk.key.p12.auth.AuthenticationModel", CollectionActivity.class, getClass().getClassLoader());
		_preflightModel = (Binding<PreflightModel>)linker.requestBinding("wsk.key.p12.preflightview.PreflightModel", CollectionActivity.class, getClass().getClassLoader());

		// Requested with the "members/" prefix, so this is DpsActivity's field injector rather
		// than a provider of DpsActivity; the two extra flags are passed through to the Linker.
		supertype = (Binding<DpsActivity>)linker.requestBinding("members/wsk.key.p12.utils.DpsActivity", CollectionActivity.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) 
	{
		// Only the members-injection set is filled and getBindings is left untouched, so the graph
		// sees no constructor dependencies, only field and supertype ones.
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_rendererFactory);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_gestureDetector);
		injectMembersBindings.add(_gestureListener);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_referralMetrics);
		injectMembersBindings.add(_collectionViewUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_authenticationModel);
		injectMembersBindings.add(_preflightModel);
		injectMembersBindings.add(supertype);
	}

	@Override
	public CollectionActivity get() 
	{
		// Creates the activity with its no-argument constructor and then fills its fields through
		// the same path used for members injection.
		CollectionActivity result = new CollectionActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(CollectionActivity object) 
	{
		// Each get() asks the field's binding for an instance, so whether a value is shared or
		// fresh depends on how the graph binds that type; the assignments compile because the
		// target fields are package-private and this adapter shares their package.
		object._controllerFactory = _controllerFactory.get();
		object._rendererFactory = _rendererFactory.get();		
		object._bitmapFactory = _bitmapFactory.get();
		object._executor = _executor.get();
		object._gestureDetector = _gestureDetector.get();
		object._gestureListener = _gestureListener.get();
		object._viewFactory = _viewFactory.get();
		object._deviceUtils = _deviceUtils.get();
		object._settingsService = _settingsService.get();
		object._referralMetrics = _referralMetrics.get();
		object._collectionViewUtils = _collectionViewUtils.get();
		object._threadUtils = _threadUtils.get();
		object._authenticationModel = _authenticationModel.get();
		object._preflightModel = _preflightModel.get();

		// Runs after the subclass fields are set, so superclass injection comes last for every
		// activity passed in.
		supertype.injectMembers(object);
	}
}
