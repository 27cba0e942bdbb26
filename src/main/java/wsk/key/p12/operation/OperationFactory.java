/*
 * Creates the operation objects for articles, tiles, shared resources, collections, publications
 * and content elements, and for sign-in and sign-out. Every create method follows the same
 * sequence. It constructs the operation, sometimes passing some of this factory's injected helpers
 * to the constructor. It then lets the application ObjectGraph inject the operation's remaining
 * fields, calls postConstruct, and finally attaches the owning object with setOwner. The factory
 * keeps no per-call state, so each call returns a new operation;
 * createArticleDownloadAndParseOperationList also hands the factory itself to the list it builds.
 */
package wsk.key.p12.operation;

import dagger.ObjectGraph;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.articlemodel.parser.ArticleManifestXmlReader;
import wsk.key.p12.articlemodel.parser.ArticleXmlReader;
import wsk.key.p12.articlemodel.parser.FolioXmlReader;
import wsk.key.p12.articlemodel.parser.ManifestJsonReader;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.controller.ArticleViewUtils;
import wsk.key.p12.collectionview.controller.LoadAtTarget;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.Entity;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.operation.article.ArticleDownloadAndParseOperation;
import wsk.key.p12.operation.article.ArticleDownloadAndParseOperationBucket;
import wsk.key.p12.operation.article.ArticleDownloadAndParseOperationList;
import wsk.key.p12.operation.article.ArticlePreDownloadOperation;
import wsk.key.p12.operation.article.ArticleSharedResourcesDownloadOperationList;
import wsk.key.p12.operation.article.ArticleUpdateAndDownloadOperationList;
import wsk.key.p12.operation.article.ArticleUpdateOperationList;
import wsk.key.p12.operation.article.ManifestJsonDownloadOperation;
import wsk.key.p12.operation.article.ManifestJsonParseOperation;
import wsk.key.p12.operation.article.ManifestXmlDownloadOperation;
import wsk.key.p12.operation.article.ManifestXmlParseOperation;
import wsk.key.p12.operation.article.RefreshProductIdsOperation;
import wsk.key.p12.operation.article.SetArticleSharedResourcesOperation;
import wsk.key.p12.operation.article.SharedResourceDownloadOperation;
import wsk.key.p12.operation.article.SharedResourceDownloadOperationList;
import wsk.key.p12.operation.article.SharedResourceJsonDownloadOperation;
import wsk.key.p12.operation.article.SharedResourceJsonParseOperation;
import wsk.key.p12.operation.article.SharedResourcesDownloadOperationBucket;
import wsk.key.p12.operation.article.TileDownloadOperation;
import wsk.key.p12.operation.article.TileSetDownloadedOperation;
import wsk.key.p12.operation.collection.CollectionElementsDownloadOperationBucket;
import wsk.key.p12.operation.collection.CollectionLoadElementsOperation;
import wsk.key.p12.operation.collection.CollectionLoadMoreElementsOperation;
import wsk.key.p12.operation.pinning.ClearPinFlagsOperation;
import wsk.key.p12.operation.pinning.PinCollectionArticlesOperation;
import wsk.key.p12.operation.pinning.PinCollectionBrowsePageOperation;
import wsk.key.p12.operation.pinning.PinCollectionOperationList;
import wsk.key.p12.operation.pinning.PinCollectionPagedChunksOperation;
import wsk.key.p12.operation.pinning.SetPinInProgressOperation;
import wsk.key.p12.operation.pinning.SetPinnedOperation;
import wsk.key.p12.operation.pinning.SetPinnedWithErrorOperation;
import wsk.key.p12.operation.pinning.UnpinCollectionOperation;
import wsk.key.p12.operation.pinning.UpdatePinnedCollectionOperationList;
import wsk.key.p12.operation.purge.AbstractPurgeOperation;
import wsk.key.p12.operation.purge.ArticlePurgeOperation;
import wsk.key.p12.operation.purge.CollectionPurgeOperation;
import wsk.key.p12.operation.purge.SharedResourcePurgeOperation;
import wsk.key.p12.operation.purge.UpdateAccessedTimeOperation;
import wsk.key.p12.operation.refresh.CollectionRefreshOperation;
import wsk.key.p12.operation.refresh.EntityRefreshOperation;
import wsk.key.p12.operation.refresh.LayoutRefreshOperation;
import wsk.key.p12.operation.update.CollectionUpdateCheckOperation;
import wsk.key.p12.operation.update.EntityUpdateCheckOperation;
import wsk.key.p12.operation.update.PublicationUpdateCheckOperation;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.DpsActivity;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.StreamFactory;

/**
 * Singleton scope means the graph keeps one factory, so every holder of an OperationFactory shares
 * the same helper instances below.
 */
@Singleton
public class OperationFactory
{
	/**
	 * Package-private so the adapter in this package can assign them. They stay null until the
	 * adapter's injectMembers runs, so an instance made with new outside the graph fails in every
	 * create method at _applicationGraph. Some helpers are passed to one operation only: for
	 * example, _signalFactory goes only to createPinCollectionArticlesOperation and _deviceUtils
	 * only to createPinCollectionBrowsePageOperation.
	 */
	@Inject ObjectGraph					_applicationGraph;
	@Inject DpsDownloadManager			_downloadManager;
	@Inject ThreadUtils					_threadUtils;
	@Inject FileUtils					_fileUtils;
	@Inject DeviceUtils					_deviceUtils;
	@Inject StreamFactory				_streamFactory;
	@Inject ArticleXmlReader			_articleXmlReader;
	@Inject FolioXmlReader				_folioXmlReader;
	@Inject ArticleManifestXmlReader	_manifestXmlReader;
	@Inject ManifestJsonReader			_manifestJsonReader;
	@Inject BackgroundExecutor			_executor;
	@Inject SettingsService 			_settingsService;
	@Inject PreferencesService 			_preferencesService;
	@Inject DatabaseUtils 				_databaseUtils;
	@Inject ArticleViewUtils 			_articleViewUtils;
	@Inject SignalFactory 				_signalFactory;
	
	@Inject public OperationFactory()
	{
	}
	
	public SignInOperation createSignIn(AuthenticationModel owner, String username, String password, String token)
	{
		// The credentials go to the constructor, then the graph fills the operation's own injected
		// fields. postConstruct is called after that, so anything it reads from injected fields is
		// already set. setOwner comes last, here in its one-argument form with the authentication
		// model.
		SignInOperation result = new SignInOperation(username, password, token);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}

	public SignOutOperation createSignOut(AuthenticationModel owner)
	{
		// Same sequence as createSignIn, but the constructor takes no arguments.
		SignOutOperation result = new SignOutOperation();
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}
	
	public ManifestXmlParseOperation createManifestXmlParse(Article owner)
	{
		// The file, database, stream and manifest XML helpers come from this factory rather than
		// from the graph; _databaseUtils and _manifestXmlReader are passed to no other operation.
		// This method uses the two-argument setOwner with true, unlike sign-in and sign-out.
		ManifestXmlParseOperation result =
			new ManifestXmlParseOperation(
				owner,
				_fileUtils,
				_databaseUtils,
				_streamFactory,
				_manifestXmlReader);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public ManifestXmlDownloadOperation createManifestXmlDownload(Article owner, Collection collection) throws IOException
	{
		// The declared IOException propagates to the caller, which then receives no operation.
		ManifestXmlDownloadOperation result =
			new ManifestXmlDownloadOperation(
				owner,
				collection,
				_downloadManager,
				_threadUtils,
				_settingsService);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public ArticlePreDownloadOperation createArticlePreDownload(Article owner, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException
	{
		// Gets the same download helpers as the manifest XML download, plus the caller's progress
		// listener.
		ArticlePreDownloadOperation result = 
				new ArticlePreDownloadOperation(
					owner, 
					progressListener,
					_downloadManager,
					_threadUtils,
					_settingsService);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public ArticleDownloadAndParseOperation createArticleDownloadAndParse(Article owner, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException
	{
		// Receives the largest set of helpers of any operation here; the article and folio XML
		// readers and _articleViewUtils are passed only to this operation.
		ArticleDownloadAndParseOperation result =
			new ArticleDownloadAndParseOperation
			(
				owner,
				progressListener,
				_downloadManager,
				_threadUtils,
				_settingsService,
				_fileUtils,
				_streamFactory,
				_articleXmlReader,
				_folioXmlReader,
				_articleViewUtils
			);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public TileSetDownloadedOperation createTileSetDownloadedOperation(Article article, Tile owner) {
		// The tile, not the article, is passed to setOwner; the article is only a constructor
		// argument.
		TileSetDownloadedOperation result = new TileSetDownloadedOperation(article, owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public TileDownloadOperation createTileDownload(Article article, Tile owner, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
		// Also receives the background executor, as the shared-resource and pin-browse-page
		// operations do.
		TileDownloadOperation result = new TileDownloadOperation(article, owner, progressListener, _downloadManager, _threadUtils, _executor, _settingsService);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public EntityRefreshOperation createEntityRefreshOperation(Entity<?> owner)
	{
		// This method and the refresh and update-check methods below take only the model or
		// reference (plus flags) and rely on graph injection for everything else.
		EntityRefreshOperation result = new EntityRefreshOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public CollectionRefreshOperation createCollectionRefreshOperation(Collection owner)
	{
		CollectionRefreshOperation result = new CollectionRefreshOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public LayoutRefreshOperation createLayoutRefreshOperation(Layout owner)
	{
		LayoutRefreshOperation result = new LayoutRefreshOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> owner)
	{
		// Accepts a reference to any entity type; publication and filtered-collection references
		// have their own methods below.
		EntityUpdateCheckOperation result = new EntityUpdateCheckOperation<>(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> owner)
	{
		PublicationUpdateCheckOperation result = new PublicationUpdateCheckOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> owner, boolean isTopLevelCollection, boolean forceVisibilityCheck)
	{
		// Both flags go to the constructor unchanged.
		CollectionUpdateCheckOperation result = new CollectionUpdateCheckOperation(owner, isTopLevelCollection, forceVisibilityCheck);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk owner, ISignalingPagedChunk.LoadMoreOption loadMoreOption)
	{
		// Owned by the paged chunk rather than by a collection, and given the caller's load-more
		// option.
		CollectionLoadMoreElementsOperation result = new CollectionLoadMoreElementsOperation(owner, loadMoreOption);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection owner, LoadAtTarget loadAtTarget)
	{
		CollectionLoadElementsOperation result = new CollectionLoadElementsOperation(owner, loadAtTarget);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}

	public OperationList createArticleUpdateAndDownloadOperationList(Collection root, CollectionElement element,
	                                                                        Article article)
	{
		// The article, not the root collection, becomes the owner. Like every list and bucket
		// built here, this uses the one-argument setOwner, and the result is returned as the
		// OperationList base type.
		ArticleUpdateAndDownloadOperationList result = new ArticleUpdateAndDownloadOperationList(root, element, article);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(article);
		return result;
	}


	public OperationList createArticleUpdateOperationList(Article owner, Collection rootCollection)
	{
		ArticleUpdateOperationList result = new ArticleUpdateOperationList(owner, rootCollection);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public OperationBucket createArticleDownloadAndParseOperationBucket(Article owner, CollectionElement element)
	{
		// The constructor takes the element first and the article second, the reverse of this
		// method's parameter order.
		ArticleDownloadAndParseOperationBucket result = new ArticleDownloadAndParseOperationBucket(element, owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public OperationList createArticleDownloadAndParseOperationList(Article owner, CollectionElement element, FileListDownloadOperation.DownloadTaskProgressListener listener)
	{
		// Passes this factory instance into the list along with the preferences service; no other
		// operation gets either of them.
		ArticleDownloadAndParseOperationList result = new ArticleDownloadAndParseOperationList(owner, element, listener, _preferencesService, this);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable)
	{
		// The type tests run in the order Article, SharedResource, Collection, so an object
		// matching more than one type gets the first match. A Collection is cast to
		// FilteredCollection, so at runtime it must be one, or a ClassCastException follows. Any
		// other Purgeable gets an IllegalArgumentException with its simple class name, for example
		// "Unhandled purgeable type Foo" for an instance of Foo. A null argument fails all three
		// tests and then throws NullPointerException at getClass.
		AbstractPurgeOperation result;
		if (purgeable instanceof Article) {
			result = new ArticlePurgeOperation((Article) purgeable);
		} else if (purgeable instanceof SharedResource) {
			result = new SharedResourcePurgeOperation((SharedResource) purgeable);
		} else if (purgeable instanceof Collection) {
			result = new CollectionPurgeOperation((FilteredCollection) purgeable);
		} else {
			throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
		}
		// Injection, postConstruct and setOwner run once after the branch, so all three purge
		// types share the same setup.
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(purgeable, true);
		return result;
	}


	public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable owner, long accessedTime)
	{
		// The accessed time is passed through unchanged, so it stays in whatever units the caller
		// uses.
		UpdateAccessedTimeOperation result = new UpdateAccessedTimeOperation(owner, accessedTime);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> owner)
	{
		RefreshEntitlementsOperation result = new RefreshEntitlementsOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> owner)
	{
		// Unlike the entitlements refresh above, the offers refresh uses the one-argument
		// setOwner.
		RefreshOffersOperation result = new RefreshOffersOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public PurchaseOperation createPurchaseOperation(ContentElement<?> owner, String productId,
	                                                        DpsActivity currentDpsActivity)
	{
		// The product id and the caller's current activity go to the constructor; the content
		// element becomes the owner.
		PurchaseOperation result = new PurchaseOperation(owner, productId, currentDpsActivity);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public RefreshProductIdsOperation createRefreshProductIdsOperation(Article owner)
	{
		RefreshProductIdsOperation result = new RefreshProductIdsOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public OperationList createArticleSharedResourcesDownloadOperationList(Article owner, CollectionElement element,
	                                                                              FileListDownloadOperation.DownloadTaskProgressListener listener)
	{
		ArticleSharedResourcesDownloadOperationList result = new ArticleSharedResourcesDownloadOperationList(owner, element, listener);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(Article owner, Collection collection) throws IOException
	{
		// Gets the same helpers as createManifestXmlDownload but uses the one-argument setOwner.
		ManifestJsonDownloadOperation result =
			new ManifestJsonDownloadOperation(
				owner,
				collection,
				_downloadManager,
				_threadUtils,
				_settingsService);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public ManifestJsonParseOperation createManifestJsonParseOperation(Article owner)
	{
		// Shares the manifest JSON reader, file helper and stream factory with
		// createSharedResourceJsonParseOperation.
		ManifestJsonParseOperation result = new ManifestJsonParseOperation(owner, _fileUtils, _streamFactory, _manifestJsonReader);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(Collection root, Article owner,
	                                                                                                  FileListDownloadOperation.DownloadTaskProgressListener listener)
	{
		// The root collection and listener go to the constructor; the article becomes the owner.
		SharedResourcesDownloadOperationBucket result = new SharedResourcesDownloadOperationBucket(root, owner, listener);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(Collection root, ArticleSharedResource owner,
	                                                                                            FileListDownloadOperation.DownloadTaskProgressListener listener)
	{
		// Owned by the article-to-shared-resource join object rather than by the article or the
		// resource.
		SharedResourceDownloadOperationList result = new SharedResourceDownloadOperationList(root, owner, listener);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(Collection root, Article article,
	                                                                                            SharedResource owner) throws IOException
	{
		// The shared resource becomes the owner; the root collection and article are only
		// constructor arguments.
		SharedResourceJsonDownloadOperation result = new SharedResourceJsonDownloadOperation(root, article, owner, _downloadManager, _threadUtils, _executor, _settingsService);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource owner)
	{
		SharedResourceJsonParseOperation result = new SharedResourceJsonParseOperation(owner, _fileUtils, _streamFactory, _manifestJsonReader);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource owner,
	                                                                                    FileListDownloadOperation.DownloadTaskProgressListener listener) throws IOException
	{
		// The constructor here takes the executor before the thread utilities, unlike
		// TileDownloadOperation and SharedResourceJsonDownloadOperation, so the argument order
		// must follow each constructor.
		SharedResourceDownloadOperation result =
			new SharedResourceDownloadOperation(owner, listener, _downloadManager, _executor, _threadUtils, _settingsService);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public SetArticleSharedResourcesOperation createSetArticleSharedResourcesOperation(Article article)
	{
		SetArticleSharedResourcesOperation result = new SetArticleSharedResourcesOperation(article);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(article, true);
		return result;
	}
	

	public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection filteredCollection, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException
	{
		// The only operation given _deviceUtils; the collection it receives also becomes its
		// owner.
		PinCollectionBrowsePageOperation result =
			new PinCollectionBrowsePageOperation(filteredCollection, progressListener, _downloadManager, _executor,
			                                     _threadUtils, _settingsService, _deviceUtils);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(filteredCollection, true);
		return result;
	}


	public PinCollectionOperationList createPinCollectionOperationList(CollectionElement element, FilteredCollection collection)
	{
		// The element and collection both go to the constructor; only the collection becomes the
		// owner.
		PinCollectionOperationList result = new PinCollectionOperationList(element, collection);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(collection);
		return result;
	}


	public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection owner)
	{
		// This and the pin-flag methods below take only the filtered collection and rely on graph
		// injection for their other dependencies.
		SetPinInProgressOperation result = new SetPinInProgressOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection owner)
	{
		SetPinnedOperation result = new SetPinnedOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection owner)
	{
		SetPinnedWithErrorOperation result = new SetPinnedWithErrorOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection owner)
	{
		ClearPinFlagsOperation result = new ClearPinFlagsOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement collectionElement,
	                                                                                  FilteredCollection owner)
	{
		// The only operation given _signalFactory.
		PinCollectionArticlesOperation result = new PinCollectionArticlesOperation(collectionElement, owner, _signalFactory);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection owner)
	{
		PinCollectionPagedChunksOperation result = new PinCollectionPagedChunksOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection owner)
	{
		UnpinCollectionOperation result = new UnpinCollectionOperation(owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner, true);
		return result;
	}


	public UpdatePinnedCollectionOperationList createUpdatePinnedCollectionOperation(CollectionElement collectionElement,
	                                                                                         FilteredCollection owner,
	                                                                                         FilteredCollection oldCollection)
	{
		// Both the new and the old collection go to the constructor; only the new one, owner, is
		// passed to setOwner.
		UpdatePinnedCollectionOperationList result = new UpdatePinnedCollectionOperationList(collectionElement, owner, oldCollection);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}


	public OperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection owner)
	{
		// Returned as the OperationBucket base type, like the article download-and-parse bucket.
		CollectionElementsDownloadOperationBucket result = new CollectionElementsDownloadOperationBucket(collectionElement, owner);
		_applicationGraph.inject(result);
		result.postConstruct();
		result.setOwner(owner);
		return result;
	}

}
