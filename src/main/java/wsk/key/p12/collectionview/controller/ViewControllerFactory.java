/*
 * Builds the collection view's controllers and helpers, holding the services the object graph
 * injects and handing each new object only the subset it needs. createEntityViewController and
 * createArticleContentViewController pick a concrete controller from the content element they are
 * given. The other methods forward their arguments to a single constructor.
 * createCollectionContext passes the factory itself into the context, so code holding a context
 * can call back here for further objects. The fields are set only after construction, so the
 * methods that pass injected services along would hand out nulls if called before injection
 * completes.
 */
package wsk.key.p12.collectionview.controller;

import android.support.v7.app.AppCompatActivity;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.analytics.BannerEvents;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.analytics.metrics.ReferralMetrics;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.CollectionFragment;
import wsk.key.p12.collectionview.paywall.MeteringDwellManager;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.content.overlays.binding.OverlayBindingActionService;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.article.ApplicationDownloadManager;
import wsk.key.p12.operation.article.CollectionDownloadManager;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

@Singleton
public class ViewControllerFactory {
    /**
     * Package-private rather than private so the injection adapter in this package can assign
     * them; each stays null until injectMembers runs after the constructor.
     */
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject ViewFactory _viewFactory;
    @Inject SettingsService _settingsService;
    @Inject NetworkUtils _networkUtils;
    @Inject CollectionEvents _collectionEvents;
    @Inject ArticleEvents _articleEvents;
    @Inject BannerEvents _bannerEvents;
    @Inject ReferralMetrics _referralMetrics;
    @Inject EntitlementService _entitlementService;
    @Inject AuthenticationModel _authenticationModel;
    @Inject OperationFactory _operationFactory;
    @Inject PreferencesService _preferencesService;
    @Inject PurgeManager _purgeManager;

    @Inject public ViewControllerFactory() { }

    /**
     * Chooses the controller by the runtime type of the element's content. An Article yields an
     * ArticleViewController, which also receives the content cast to Article. A Collection yields
     * a BrowseViewController with a larger service set, including the operation factory and purge
     * manager. offsetFromCenter, inView and preventNewDownloads reach either controller unchanged.
     */
    public AbstractEntityViewController createEntityViewController(CollectionContext collectionContext, CollectionElement collectionElement, int offsetFromCenter, boolean inView, boolean preventNewDownloads)
    {
        AbstractEntityViewController viewController;
        ContentElement<?> content = collectionElement.getContentElement();
        if(content instanceof Article)
        {
            viewController = new ArticleViewController(collectionContext, collectionElement, (Article)content, offsetFromCenter, inView, preventNewDownloads, _viewFactory, _executor, _threadUtils, _deviceUtils, _signalFactory, _articleViewUtils);
        }
        else if(content instanceof Collection)
        {
            viewController = new BrowseViewController(collectionContext, collectionElement, offsetFromCenter, inView, preventNewDownloads, _threadUtils, _executor, _settingsService, _deviceUtils, _viewFactory, _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, _signalFactory, _operationFactory, _purgeManager);
        }
        else
        {
            // Any other content type ends here. A null content element also lands here, because
            // instanceof is false for null; content.getClass() then throws NullPointerException
            // before the IllegalArgumentException is built.
            throw new IllegalArgumentException("Unhandled collection element type: " + content.getClass().getSimpleName());
        }

        return viewController;
    }

    /**
     * Decides between HTML and fixed-layout content by asking ArticleViewUtils about the element's
     * content, not by its Java type; inView is passed only to the fixed-layout controller.
     */
    public AbstractArticleContentViewController createArticleContentViewController(CollectionContext collectionContext, CollectionElement collectionElement, int offsetFromCenter, boolean inView)
    {
        AbstractArticleContentViewController contentViewController;

        // Whichever branch runs, both controllers receive the same signal factory and the
        // collection and article event services.
        if(_articleViewUtils.isHtmlArticle(collectionElement.getContentElement()))
        {
            contentViewController = new HtmlArticleContentViewController(collectionContext, collectionElement, offsetFromCenter, _signalFactory, _collectionEvents, _articleEvents);
        }
        else
        {
            contentViewController = new FixedLayoutArticleContentViewController(collectionContext, collectionElement, offsetFromCenter, inView, _signalFactory, _collectionEvents, _articleEvents);
        }

        return contentViewController;
    }

    /**
     * Uses no injected service: the activity, HUD controller, root fragment and load position all
     * come from the caller.
     */
    public CollectionViewController createCollectionViewController(final CollectionActivity holdingActivity, HudViewController hudViewController, CollectionFragment rootFragment, LoadAt collectionRoot)
    {
        return new CollectionViewController(holdingActivity, hudViewController, rootFragment, collectionRoot);
    }

    /**
     * The HUD controller returned here is the type that createCollectionViewController and
     * createCollectionContext take as a parameter.
     */
    public HudViewController createHudViewController(AppCompatActivity holdingActivity)
    {
        // Of all the factory's methods, only this one hands out the referral metrics, entitlement,
        // authentication and preferences services.
        return new HudViewController(holdingActivity, _threadUtils, _referralMetrics, _executor, _networkUtils, _entitlementService, _authenticationModel, _viewFactory, _preferencesService);
    }

    public CollectionContext createCollectionContext(CollectionActivity collectionActivity, HudViewController hudViewController, CollectionElement initialCollectionElement, UnversionedReference<Publication> publication, CollectionElement drawerCollectionElement, CollectionFragment collectionFragment, ApplicationDownloadManager applicationDownloadManager, final boolean isExecutingOpenTo)
    {
        // Passes this factory into the context along with the caller's arguments, so the context
        // reaches back to this same singleton to build further objects.
        return new CollectionContext(collectionActivity, hudViewController, initialCollectionElement, publication, drawerCollectionElement, collectionFragment, applicationDownloadManager, this, isExecutingOpenTo);
    }

    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment)
    {
        // Only the background executor comes from the injected set; the fragment is supplied per
        // call.
        return new OverlayBindingActionService(_executor, collectionFragment);
    }

    public CollectionDownloadManager createCollectionDownloadManager(CollectionElement collectionElement, CollectionScrollPositionManager scrollPositionManager)
    {
        // The second constructor argument is fixed to true for every download manager built here,
        // so callers cannot choose it.
        return new CollectionDownloadManager(collectionElement, true, scrollPositionManager, _signalFactory);
    }

    public MeteringDwellManager createMeteringDwellManager(CollectionContext collectionContext, CollectionScrollPositionManager scrollPositionManager)
    {
        // Uses no injected service; both the context and the scroll-position manager come from the
        // caller.
        return new MeteringDwellManager(collectionContext, scrollPositionManager);
    }

    public CollectionScrollPositionManager createCollectionScrollPositionManager(final CollectionElement collectionRoot, final Collection collection, final CollectionScrollPositionManager.ScrollPositionManagerMode mode, final boolean isExecutingOpenTo)
    {
        // Adds only the signal factory to the caller's arguments; mode and isExecutingOpenTo pass
        // through unchanged.
        return new CollectionScrollPositionManager(collectionRoot, collection, mode, _signalFactory, isExecutingOpenTo);
    }
}
