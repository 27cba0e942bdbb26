/*
 * Builds the application's Dagger 1 object graph from one MainApplication instance. Each provider
 * returns that instance, something read from it, or a shared library object. Because the module is
 * marked library and not complete, Dagger accepts providers nobody uses and lets parameters such
 * as EntitlementService and SettingsService be bound outside this module. With Dagger 1, injecting
 * members of a class missing from the injects list fails at runtime. Static fields of the
 * staticInjections classes are set only when injectStatics() is called on the graph.
 */
package wsk.key.p12;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.core.JsonFactory;
import com.squareup.okhttp.OkHttpClient;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;
import wsk.key.p12.auth.AuthenticationProvider;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.enums.Marketplace;
import wsk.key.p12.purchasing.PurchasingService;
import wsk.key.p12.purchasing.StoreStandInPurchasingService;

/**
 * The application's only Dagger module: provides the types that have no @Inject constructor and
 * registers every class that the graph gets or injects, and every class with static @Inject fields.
 */
@Module(
		injects = {
				wsk.key.p12.analytics.AnalyticsAppEvents.class,
				wsk.key.p12.analytics.OverlayTracker.class,
				wsk.key.p12.analytics.VideoOverlayTracker.class,
				wsk.key.p12.auth.AuthenticationFragment.class,
				wsk.key.p12.auth.AuthenticationHandler.class,
				wsk.key.p12.auth.AuthenticationModel.class,
				wsk.key.p12.browseview.view.BrowseView.class,
				wsk.key.p12.browseview.view.CardView.class,
				wsk.key.p12.collectionview.CollectionActivity.class,
				wsk.key.p12.collectionview.CollectionFragment.class,
				wsk.key.p12.collectionview.controller.ArticleViewController.class,
				wsk.key.p12.collectionview.controller.CollectionViewController.class,
				wsk.key.p12.collectionview.controller.FixedLayoutArticleContentViewController.class,
				wsk.key.p12.collectionview.controller.HtmlArticleContentViewController.class,
				wsk.key.p12.collectionview.controller.NavigationController.class,
				wsk.key.p12.collectionview.drawer.DrawerItemHolder.class,
				wsk.key.p12.collectionview.drawer.DrawerView.class,
				wsk.key.p12.collectionview.paywall.MeteringDwellManager.class,
				wsk.key.p12.collectionview.pinning.PinCollectionDialogFragment.class,
				wsk.key.p12.collectionview.view.InvalidateLifecycleButton.class,
				wsk.key.p12.collectionview.view.OperationProgressBar.class,
				wsk.key.p12.collectionview.view.OperationProgressWheel.class,
				wsk.key.p12.collectionview.view.SplashScreenView.class,
				wsk.key.p12.configuration.SettingsService.class,
				wsk.key.p12.content.HtmlAssetView.class,
				wsk.key.p12.content.MediaPlaybackManager.class,
				wsk.key.p12.content.overlays.web.WebOverlayView.class,
				wsk.key.p12.downloadmanager.DpsDownloadManager.class,
				wsk.key.p12.downloadmanager.DpsDownloadRunnable.class,
				wsk.key.p12.glide.DpsContentElementFetcher.class,
				wsk.key.p12.image.BitmapFactory.class,
				wsk.key.p12.library.settings.SettingsActivity.class,
				wsk.key.p12.library.settings.SettingsFragment.class,
				wsk.key.p12.library.settings.StorageSelectorFragment.class,
				wsk.key.p12.model.Article.class,
				wsk.key.p12.model.Banner.class,
				wsk.key.p12.model.CardTemplate.class,
				wsk.key.p12.model.Collection.class,
				wsk.key.p12.model.CollectionChunks.class,
				wsk.key.p12.model.DistilledCardTemplate.class,
				wsk.key.p12.model.FilteredCollection.class,
				wsk.key.p12.model.FilteredCollectionData.class,
				wsk.key.p12.model.Layout.class,
				wsk.key.p12.model.PagedChunk.class,
				wsk.key.p12.model.Publication.class,
				wsk.key.p12.model.SharedResource.class,
				wsk.key.p12.model.Tile.class,
				wsk.key.p12.model.factory.EntityFactory.class,
				wsk.key.p12.model.joins.ArticleSharedResource.class,
				wsk.key.p12.model.joins.CollectionElement.class,
				wsk.key.p12.model.joins.LayoutCardTemplate.class,
				wsk.key.p12.model.joins.UnversionedReference.class,
				wsk.key.p12.model.preflight.MasterAccount.class,
				wsk.key.p12.model.preflight.PreflightPublication.class,
				wsk.key.p12.entitlement.Entitlement.class,
				wsk.key.p12.entitlement.EntitlementService.class,
				wsk.key.p12.operation.PurchaseOperation.class,
				wsk.key.p12.operation.RefreshEntitlementsOperation.class,
				wsk.key.p12.operation.RefreshOffersOperation.class,
				wsk.key.p12.operation.SignInOperation.class,
				wsk.key.p12.operation.SignOutOperation.class,
				wsk.key.p12.operation.article.ArticleDownloadAndParseOperation.class,
				wsk.key.p12.operation.article.ArticleDownloadAndParseOperationBucket.class,
				wsk.key.p12.operation.article.ArticleDownloadAndParseOperationList.class,
				wsk.key.p12.operation.article.ArticlePreDownloadOperation.class,
				wsk.key.p12.operation.article.ArticleSharedResourcesDownloadOperationList.class,
				wsk.key.p12.operation.article.ArticleUpdateAndDownloadOperationList.class,
				wsk.key.p12.operation.article.ArticleUpdateOperationList.class,
				wsk.key.p12.operation.article.ManifestJsonDownloadOperation.class,
				wsk.key.p12.operation.article.ManifestJsonParseOperation.class,
				wsk.key.p12.operation.article.ManifestXmlDownloadOperation.class,
				wsk.key.p12.operation.article.ManifestXmlParseOperation.class,
				wsk.key.p12.operation.article.RefreshProductIdsOperation.class,
				wsk.key.p12.operation.article.SetArticleSharedResourcesOperation.class,
				wsk.key.p12.operation.article.SharedResourceDownloadOperation.class,
				wsk.key.p12.operation.article.SharedResourceDownloadOperationList.class,
				wsk.key.p12.operation.article.SharedResourceJsonDownloadOperation.class,
				wsk.key.p12.operation.article.SharedResourceJsonParseOperation.class,
				wsk.key.p12.operation.article.SharedResourcesDownloadOperationBucket.class,
				wsk.key.p12.operation.article.TileDownloadOperation.class,
				wsk.key.p12.operation.article.CollectionDownloadManager.class,
				wsk.key.p12.operation.article.TileSetDownloadedOperation.class,
				wsk.key.p12.operation.collection.CollectionElementsDownloadOperationBucket.class,
				wsk.key.p12.operation.collection.CollectionLoadElementsOperation.class,
				wsk.key.p12.operation.collection.CollectionLoadMoreElementsOperation.class,
				wsk.key.p12.operation.pinning.ClearPinFlagsOperation.class,
				wsk.key.p12.operation.pinning.PinCollectionArticlesOperation.class,
				wsk.key.p12.operation.pinning.PinCollectionBrowsePageOperation.class,
				wsk.key.p12.operation.pinning.PinCollectionOperationList.class,
				wsk.key.p12.operation.pinning.PinCollectionPagedChunksOperation.class,
				wsk.key.p12.operation.pinning.SetPinInProgressOperation.class,
				wsk.key.p12.operation.pinning.SetPinnedOperation.class,
				wsk.key.p12.operation.pinning.SetPinnedWithErrorOperation.class,
				wsk.key.p12.operation.pinning.UnpinCollectionOperation.class,
				wsk.key.p12.operation.pinning.UpdatePinnedCollectionOperationList.class,
				wsk.key.p12.operation.purge.ArticlePurgeOperation.class,
				wsk.key.p12.operation.purge.CollectionPurgeOperation.class,
				wsk.key.p12.operation.purge.SharedResourcePurgeOperation.class,
				wsk.key.p12.operation.purge.UpdateAccessedTimeOperation.class,
				wsk.key.p12.operation.refresh.CollectionRefreshOperation.class,
				wsk.key.p12.operation.refresh.EntityRefreshOperation.class,
				wsk.key.p12.operation.refresh.LayoutRefreshOperation.class,
				wsk.key.p12.operation.update.CollectionUpdateCheckOperation.class,
				wsk.key.p12.operation.update.EntityUpdateCheckOperation.class,
				wsk.key.p12.operation.update.PublicationUpdateCheckOperation.class,
				wsk.key.p12.persistence.UpgradeHelper.class,
				wsk.key.p12.preflightview.PreflightDrawerActivity.class,
				wsk.key.p12.preflightview.PreflightLoginActivity.class,
				wsk.key.p12.preflightview.PreflightModel.class,
				wsk.key.p12.preflightview.PreflightProfileActivity.class,
				wsk.key.p12.preflightview.PreflightProjectsFragment.class,
				wsk.key.p12.purchasing.StoreStandInPurchasingService.class,
				wsk.key.p12.utils.ExternalIntentHandler.class,
				wsk.key.p12.utils.HttpUtils.class,
				wsk.key.p12.utils.concurrent.BackgroundExecutor.class,
				wsk.key.p12.utils.performance.DpsRunnable.class,
				wsk.key.p12.webview.DpsWebViewClient.class,
				wsk.key.p12.webview.DpsWebViewGestureListener.class,
				wsk.key.p12.webview.DpsWebViewJavascriptInterface.class,
				wsk.key.p12.webview.InAppBrowserClient.class,
				wsk.key.p12.webview.InAppBrowserFragment.class,
				wsk.key.p12.webview.JavascriptEventToViewerGesture.class,
				wsk.key.p12.webview.JupiterHtmlContract.class,
		},
		staticInjections = {
				wsk.key.p12.collectionview.controller.CollectionViewUtils.class,
				wsk.key.p12.entitlement.Entitlement.class,
				wsk.key.p12.image.BitmapFactory.class,
				wsk.key.p12.model.Article.class,
				wsk.key.p12.model.Banner.class,
				wsk.key.p12.model.CardTemplate.class,
				wsk.key.p12.model.Collection.class,
				wsk.key.p12.model.CollectionChunks.class,
				wsk.key.p12.model.ContentElement.class,
				wsk.key.p12.model.DistilledCardTemplate.class,
				wsk.key.p12.model.FilteredCollectionData.class,
				wsk.key.p12.model.Layout.class,
				wsk.key.p12.model.PagedChunk.class,
				wsk.key.p12.model.Publication.class,
				wsk.key.p12.model.SharedResource.class,
				wsk.key.p12.model.Tile.class,
				wsk.key.p12.model.joins.ArticleSharedResource.class,
				wsk.key.p12.model.joins.CollectionElement.class,
				wsk.key.p12.model.joins.LayoutCardTemplate.class,
				wsk.key.p12.model.joins.UnversionedReference.class,
				wsk.key.p12.model.preflight.MasterAccount.class,
				wsk.key.p12.model.preflight.PreflightPublication.class,
				wsk.key.p12.preflightview.PreflightModel.class,
		},
		library = true,
		complete = false
)
public class ApplicationModule {

	// The one application object every provider reads from; it is fixed at construction, so all
	// bindings in a graph refer to the same application.
	private final MainApplication _application;

	// The caller passes the application the graph is built around; nothing here checks it for
	// null, so a null would only surface when a provider is used.
	public ApplicationModule(MainApplication application) {
		_application = application;
	}

	// Not scoped, but it always returns the same field, so every request still yields the one
	// application.
	@Provides
	MainApplication provideApplication() {
		return _application;
	}

	// The same object as provideApplication, exposed under the Context type so classes can depend
	// on Context without knowing MainApplication.
	@Provides
	@Singleton
	Context provideContext() {
		return _application;
	}

	// Unscoped: the Resources are read from the application on each request rather than cached in
	// the graph.
	@Provides
	Resources provideResources() {
		return _application.getResources();
	}

	// Lets injected classes receive the graph itself, for example to call inject() or get() on
	// objects they create later; the value is whatever the application returns when the binding is
	// requested.
	@Provides
	ObjectGraph provideObjectGraph() {
		return _application.getApplicationGraph();
	}

	// Singleton, so one client, with its connection pool and settings, is shared by every class
	// that injects it.
	@Provides
	@Singleton
	OkHttpClient provideOkHttpClient() {
		return new OkHttpClient();
	}

	// Singleton, so all parsers and generators come from one reused Jackson factory instead of a
	// new one per user.
	@Provides
	@Singleton
	JsonFactory provideJsonFactory() {
		return new JsonFactory();
	}

	// Binds the AuthenticationProvider interface to the EntitlementService the graph supplies, so
	// both types reach the same object; no scope is added here, so sharing depends on how
	// EntitlementService itself is bound.
	@Provides
	AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
		return entitlementService;
	}

	/** The store follows the settings' marketplace; with none there is no PurchasingService. */
	@Provides
	@Singleton
	PurchasingService providePurchasingService(SettingsService settingsService, StoreStandInPurchasingService store) {
		// Only GOOGLE selects the store implementation; any other value, or a null marketplace,
		// makes the binding null, so injectees must cope with a missing service. Being @Singleton,
		// the choice is made on first request and kept for the graph's lifetime even if the
		// setting changes later. The store instance is resolved as a parameter even when it ends
		// up unused.
		return settingsService.getMarketplace() == Marketplace.GOOGLE ? store : null;
	}
}
