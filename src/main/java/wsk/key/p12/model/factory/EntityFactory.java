/*
 * Builds every model object, holding a per-type lock across lookup and creation so that concurrent
 * requests for one id end with a single instance. Each getOrCreate turns the descriptor into an id
 * with Entity.generateId and asks Entity.queryForId for a cached or stored object. It then either
 * fills that object or makes, injects and post-constructs a new one. Filtered collections go
 * through their parent Collection. Chunks, elements and joins are made here with injection but
 * without any lookup. Database failures during lookup are logged and treated as "not found", so a
 * new object is made instead.
 */
package wsk.key.p12.model.factory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.ObjectGraph;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.Entitlement;
import wsk.key.p12.entitlement.EntitlementDescriptor;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Banner;
import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionChunks;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.Entity;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollectionData;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.PagedChunk;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.LayoutCardTemplate;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.preflight.MasterAccount;
import wsk.key.p12.model.preflight.PreflightPublication;
import wsk.key.p12.model.vo.ArticleDescriptor;
import wsk.key.p12.model.vo.BannerDescriptor;
import wsk.key.p12.model.vo.CardTemplateDescriptor;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.ElementsDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.model.vo.LayoutDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.model.vo.PublicationDescriptor;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.model.vo.SharedResourceDescriptor;

/**
 * The one place model objects are made. A new object is injected from the application graph and
 * post-constructed before it is handed out. The getOrCreate methods first look for the object the
 * descriptor names (model cache, then database) so there is one instance per id; a stored shell
 * is filled when a full descriptor arrives.
 */
@Singleton
public class EntityFactory {

	/**
	 * The application's object graph, used to inject every object made here before it is handed
	 * out.
	 */
	@Inject
	ObjectGraph _graph;

	/**
	 * One lock per type: lookups and creations of the same type run one at a time, while different
	 * types do not block each other. A table's own DATABASE_LOCK is only ever taken inside these
	 * locks here.
	 */
	private final Object _articleLock = new Object();
	private final Object _bannerLock = new Object();
	private final Object _collectionLock = new Object();
	private final Object _filteredCollectionDataLock = new Object();
	private final Object _layoutLock = new Object();
	private final Object _cardTemplateLock = new Object();
	private final Object _publicationLock = new Object();
	private final Object _sharedResourceLock = new Object();
	private final Object _referenceLock = new Object();

	@Inject
	public EntityFactory() {
	}

	/***************************
	 *  Entities
	 ***************************/

	public Article getOrCreateArticle(ArticleDescriptor descriptor) {
		synchronized (_articleLock) {
			// The id comes from the type name and the descriptor, so two descriptors for the same
			// version map to the same article.
			Article article = (Article) find(Entity.generateId("Article", descriptor), "Article");
			if (article == null) {
				article = new Article(descriptor);
				// Injection comes before postConstruct, since post-construction may use injected
				// fields, as SharedResource's does through getDao.
				_graph.inject(article);
				article.postConstruct();
			} else {
				// A found article is returned as it was stored; only a shell is updated, and only
				// from a full descriptor.
				fillShell(article, descriptor);
			}
			return article;
		}
	}

	public Banner getOrCreateBanner(BannerDescriptor descriptor) {
		synchronized (_bannerLock) {
			Banner banner = (Banner) find(Entity.generateId("Banner", descriptor), "Banner");
			if (banner == null) {
				banner = new Banner(descriptor);
				_graph.inject(banner);
				banner.postConstruct();
			} else {
				fillShell(banner, descriptor);
			}
			return banner;
		}
	}

	/**
	 * The delivery-service collection the descriptor names, made if needed.
	 */
	private Collection getOrCreateCollection(CollectionDescriptor descriptor) {
		// Only getOrCreateFilteredCollection calls this, so outside callers always get the
		// filtered view.
		synchronized (_collectionLock) {
			Collection collection = (Collection) find(Entity.generateId("Collection", descriptor), "Collection");
			if (collection == null) {
				collection = new Collection(descriptor);
				_graph.inject(collection);
				collection.postConstruct();
			} else {
				fillShell(collection, descriptor);
			}
			return collection;
		}
	}

	/**
	 * The collection the descriptor names, as filtered by the descriptor's visibility answer.
	 */
	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor descriptor) {
		return getOrCreateCollection(descriptor).getOrCreateFilteredCollection(descriptor);
	}

	/**
	 * True when the collection and its filtered data for the descriptor's visibility hash exist.
	 */
	public boolean hasFilteredCollection(CollectionDescriptor descriptor) {
		// Looks up through find without taking _collectionLock, so nothing is created here.
		Collection parent = (Collection) find(Entity.generateId("Collection", descriptor), "Collection");
		if (parent == null) {
			return false;
		}
		// A descriptor without a visibility response passes a null hash. The parent's in-memory
		// answer is tried first, and the FilteredCollectionData table is queried by the filtered
		// id only when the parent has no match.
		String hash = descriptor.contentVisibilityResponse == null ? null : descriptor.contentVisibilityResponse.hash;
		if (parent.hasFilteredCollection(hash)) {
			return true;
		}
		try {
			synchronized (FilteredCollectionData.DATABASE_LOCK) {
				return FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(descriptor)) != null;
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
			// A database error reads as "not there".
			return false;
		}
	}

	public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor descriptor) {
		synchronized (_filteredCollectionDataLock) {
			// The data is looked up directly in its own table by FilteredCollection.generateId,
			// not through find; a failed load is logged and a new object is made as if none
			// existed.
			FilteredCollectionData data = null;
			try {
				synchronized (FilteredCollectionData.DATABASE_LOCK) {
					data = FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(descriptor));
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
			}
			if (data == null) {
				data = new FilteredCollectionData(descriptor);
				_graph.inject(data);
				data.postConstruct();
			}
			return data;
		}
	}

	/**
	 * Without data, the unrestricted (NO_HASH) data of the parent is used.
	 */
	public FilteredCollection createFilteredCollection(Collection parent, FilteredCollectionData data) {
		if (data == null) {
			// The descriptor carries only the parent's href and entity id and no visibility
			// response, so the data found or made is the parent's unrestricted data.
			CollectionDescriptor descriptor = new CollectionDescriptor();
			descriptor.selfHref = parent.getSelfHref();
			descriptor.entityId = parent.getEntityId();
			data = getOrCreateFilteredCollectionData(descriptor);
		}
		// Nothing is looked up here: each call makes a new FilteredCollection around the data.
		FilteredCollection filteredCollection = new FilteredCollection(parent, data);
		_graph.inject(filteredCollection);
		filteredCollection.postConstruct();
		return filteredCollection;
	}

	public Layout getOrCreateLayout(LayoutDescriptor descriptor) {
		synchronized (_layoutLock) {
			Layout layout = (Layout) find(Entity.generateId("Layout", descriptor), "Layout");
			if (layout == null) {
				layout = new Layout(descriptor);
				_graph.inject(layout);
				layout.postConstruct();
			} else {
				fillShell(layout, descriptor);
			}
			return layout;
		}
	}

	public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor descriptor) {
		synchronized (_cardTemplateLock) {
			CardTemplate template = (CardTemplate) find(Entity.generateId("CardTemplate", descriptor), "CardTemplate");
			if (template == null) {
				template = new CardTemplate(descriptor);
				_graph.inject(template);
				template.postConstruct();
			} else {
				fillShell(template, descriptor);
			}
			return template;
		}
	}

	public Publication getOrCreatePublication(PublicationDescriptor descriptor) {
		synchronized (_publicationLock) {
			Publication publication = (Publication) find(Entity.generateId("Publication", descriptor), "Publication");
			if (publication == null) {
				publication = new Publication(descriptor);
				_graph.inject(publication);
				publication.postConstruct();
			} else {
				fillShell(publication, descriptor);
			}
			return publication;
		}
	}

	/**
	 * A shell publication for a project, known only by its href; its entity id is
	 * "urn:" + projectId and its name the project id.
	 */
	public Publication createPublication(String projectId, String href) {
		// Example: project "abc" at href h gives entity id "urn:abc", name and publication id
		// "abc", and self and latestVersion links that both point at h.
		PublicationDescriptor descriptor = new PublicationDescriptor();
		descriptor.entityId = "urn:" + projectId;
		descriptor.name = projectId;
		descriptor.publicationId = projectId;
		descriptor.selfHref = href;
		descriptor.links = new HashMap<String, LinkDescriptor>();
		LinkDescriptor self = new LinkDescriptor();
		self.name = "self";
		self.href = href;
		descriptor.links.put("self", self);
		LinkDescriptor latestVersion = new LinkDescriptor();
		latestVersion.name = "latestVersion";
		latestVersion.href = href;
		descriptor.links.put("latestVersion", latestVersion);
		// Marked as a shell, so a later full descriptor with the same id fills it through
		// fillShell.
		descriptor.isShell = true;
		return getOrCreatePublication(descriptor);
	}

	public SharedResource getOrCreateSharedResource(SharedResourceDescriptor descriptor) {
		synchronized (_sharedResourceLock) {
			SharedResource sharedResource = (SharedResource) find(Entity.generateId("SharedResource", descriptor), "SharedResource");
			// Unlike the other entity types, a shared resource that is found is returned without
			// fillShell.
			if (sharedResource == null) {
				sharedResource = new SharedResource(descriptor);
				_graph.inject(sharedResource);
				sharedResource.postConstruct();
			}
			return sharedResource;
		}
	}

	/**
	 * Any entity, by the kind of descriptor; collections come filtered.
	 */
	public Entity getOrCreateEntity(EntityDescriptor descriptor) {
		if (descriptor instanceof PublicationDescriptor) return getOrCreatePublication((PublicationDescriptor) descriptor);
		// A collection descriptor yields the FilteredCollection, not the Collection itself; a null
		// or unlisted descriptor type throws IllegalArgumentException naming the class, or null.
		if (descriptor instanceof CollectionDescriptor) return getOrCreateFilteredCollection((CollectionDescriptor) descriptor);
		if (descriptor instanceof ArticleDescriptor) return getOrCreateArticle((ArticleDescriptor) descriptor);
		if (descriptor instanceof BannerDescriptor) return getOrCreateBanner((BannerDescriptor) descriptor);
		if (descriptor instanceof LayoutDescriptor) return getOrCreateLayout((LayoutDescriptor) descriptor);
		if (descriptor instanceof CardTemplateDescriptor) return getOrCreateCardTemplate((CardTemplateDescriptor) descriptor);
		if (descriptor instanceof SharedResourceDescriptor) return getOrCreateSharedResource((SharedResourceDescriptor) descriptor);
		throw new IllegalArgumentException("Unhandled descriptor type " + (descriptor == null ? null : descriptor.getClass().getSimpleName()));
	}

	/**
	 * True when the version the descriptor names is already known.
	 */
	public boolean hasEntity(EntityDescriptor descriptor) {
		// Looks up without locking or creating anything; an unknown descriptor type gives false.
		String type = typeOf(descriptor);
		return type != null && find(Entity.generateId(type, descriptor), type) != null;
	}

	private static String typeOf(EntityDescriptor descriptor) {
		if (descriptor instanceof PublicationDescriptor) return "Publication";
		if (descriptor instanceof CollectionDescriptor) return "Collection";
		if (descriptor instanceof ArticleDescriptor) return "Article";
		if (descriptor instanceof BannerDescriptor) return "Banner";
		if (descriptor instanceof LayoutDescriptor) return "Layout";
		if (descriptor instanceof CardTemplateDescriptor) return "CardTemplate";
		if (descriptor instanceof SharedResourceDescriptor) return "SharedResource";
		return null;
	}

	/**
	 * Any SQLException is logged and turned into null, so callers cannot tell a failed query from
	 * a missing row.
	 */
	private static Entity<?> find(String id, String type) {
		try {
			return Entity.queryForId(id, type);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load %s from database", id);
			return null;
		}
	}

	/**
	 * A stored shell takes the values of a full descriptor of the same version.
	 */
	@SuppressWarnings("unchecked")
	private void fillShell(Entity entity, EntityDescriptor descriptor) {
		// A full object is never overwritten here by a later descriptor, and a shell is never
		// filled from another shell.
		if (entity.isShell() && !descriptor.isShell) {
			entity.updateWith(null, this, descriptor, false);
		}
	}

	/**
	 * The reference for an entity id, made pointing at the given version when there is none.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T version) {
		// Held across lookup and creation so that one entity id gets one reference. An existing
		// reference is returned as stored, even when it points at a different version than the one
		// passed.
		synchronized (_referenceLock) {
			UnversionedReference<T> reference = null;
			try {
				synchronized (UnversionedReference.DATABASE_LOCK) {
					reference = (UnversionedReference<T>) UnversionedReference.getDao().queryForId(entityId);
				}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load UnversionedReference %s from database", entityId);
			}
			if (reference == null) {
				reference = new UnversionedReference<T>(entityId, version);
				_graph.inject(reference);
				reference.postConstruct();
			}
			return reference;
		}
	}

	/***************************
	 *  Collection contents
	 ***************************/

	public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId,
	                                                 int index, String sortValue, CardTemplate cardTemplate) {
		// Same as the sideloading variant below except for the sort value, card template and final
		// true; the sideloaded one passes false and is never stored.
		CollectionElement element = new CollectionElement(collection, contentElement, chunkId, index, sortValue, cardTemplate, true);
		_graph.inject(element);
		element.postConstruct();
		return element;
	}

	/**
	 * An element that is never stored.
	 */
	public CollectionElement createCollectionElementForSideloading(Collection collection, ContentElement<?> contentElement,
	                                                               int chunkId, int index) {
		CollectionElement element = new CollectionElement(collection, contentElement, chunkId, index, null, null, false);
		_graph.inject(element);
		element.postConstruct();
		return element;
	}

	public CollectionChunks createCollectionChunks(Collection collection) {
		// Injected but not post-constructed, unlike the other objects made here.
		CollectionChunks chunks = new CollectionChunks(collection);
		_graph.inject(chunks);
		return chunks;
	}

	/**
	 * A chunk holding one page of elements. The chunk row is stored first, so its elements are
	 * made with its id.
	 */
	public PagedChunk createSignalingChunk(CollectionChunks chunks, ElementsDescriptor descriptor) {
		// Whether the chunk is stored follows its collection: chunks of a sideloaded collection
		// are not.
		boolean persisted = isStored(chunks);
		PagedChunk chunk = new PagedChunk(chunks, persisted);
		_graph.inject(chunk);
		chunk.postConstruct();
		persist(chunk);
		chunk.init(descriptor);
		// Written again after init so that whatever init changed is stored too.
		persist(chunk);
		return chunk;
	}

	/**
	 * A chunk holding the given elements as they are.
	 */
	public PagedChunk createSignalingChunk(CollectionChunks chunks, List<CollectionElement> elements) {
		boolean persisted = isStored(chunks);
		PagedChunk chunk = new PagedChunk(chunks, persisted);
		_graph.inject(chunk);
		chunk.postConstruct();
		// The given elements are set before the only write.
		chunk.init(elements);
		persist(chunk);
		return chunk;
	}

	private static boolean isStored(CollectionChunks chunks) {
		Collection collection = chunks.getCollection();
		// Chunks whose collection is null count as stored.
		return collection == null || !collection.isSideloaded();
	}

	private static void persist(PagedChunk chunk) {
		try {
			chunk.persist();
		} catch (SQLException e) {
			// A failed write is logged and the chunk is still returned.
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist a PagedChunk");
		}
	}

	public LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
		LayoutCardTemplate join = new LayoutCardTemplate(layout, cardTemplate);
		_graph.inject(join);
		join.postConstruct();
		return join;
	}

	public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, SharedResource sharedResource) {
		// Not injected or post-constructed here.
		return new ArticleSharedResource(article, resource, sharedResource);
	}

	/***************************
	 *  Preflight
	 ***************************/

	public MasterAccount createMasterAccount(String id, String title, ArrayList<String> permissions,
	                                         ArrayList<PreflightPublication> publications) {
		MasterAccount account = new MasterAccount(id, title, permissions, publications);
		_graph.inject(account);
		account.postConstruct();
		return account;
	}

	/**
	 * The publication injects itself.
	 */
	public PreflightPublication createPreflightPublication(String id, String title, String name, String href,
	                                                       ArrayList<String> permissions) {
		return new PreflightPublication(id, title, name, href, permissions);
	}

	/**
	 * The stored preflight accounts; empty when there are none.
	 */
	public List<MasterAccount> getPreflightMasterAccounts() {
		List<MasterAccount> accounts = new ArrayList<MasterAccount>();
		try {
			synchronized (MasterAccount.DATABASE_LOCK) {
				// Checking for the table first makes a missing table give an empty list instead of
				// a logged error.
				if (MasterAccount.getDao().isTableExists()) {
					accounts.addAll(MasterAccount.getDao().queryForAll());
				}
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the preflight accounts");
		}
		return accounts;
	}

	/***************************
	 *  Entitlements
	 ***************************/

	public Entitlement createEntitlement(EntitlementDescriptor descriptor) {
		// Entitlements are made directly, without injection or post-construction.
		return new Entitlement(descriptor);
	}

	public Entitlement createNonEntitlement() {
		return Entitlement.createNonEntitlement();
	}
}
