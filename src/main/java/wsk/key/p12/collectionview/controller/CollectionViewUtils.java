/*
 * Turns a navigation request, held in a LoadAt, into the model objects a collection view shows.
 * getLoadAtFromIntent reads the LoadAt from intent extras, and getCollectionElementFromLoadAt
 * resolves it to a CollectionElement. That element comes either from a database lookup under
 * CollectionElement.DATABASE_LOCK or, for sideload, entity and cache loads, from collections built
 * through the injected EntityFactory. Sideload paths are scanned with the static ArticleViewUtils
 * and become a list of SideloadedArticle values sorted by uri. The publication and top-level
 * element lookups read stored ids from the LoadAt and return null when the lookup fails.
 */
package wsk.key.p12.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.vo.ArticleDescriptor;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.LinkDescriptor;
import wsk.key.p12.model.vo.PublicationDescriptor;

/**
 * Its instance fields are set by members injection and the static _articleViewUtils by static
 * injection, so scanning sideload directories needs static injection to have run first.
 */
@Singleton
public class CollectionViewUtils {

    @Inject public CollectionViewUtils() {}
    
    @Inject EntityFactory _entityFactory;
    @Inject SettingsService _settingsService;
    @Inject static ArticleViewUtils _articleViewUtils;


    /**
     * If the intent names a sideload directory, a sideloading LoadAt is built from it. Otherwise the
     * LoadAt stored in the intent is returned, falling back to the top-level content.
     */
    public LoadAt getLoadAtFromIntent(final Intent intent) {
        LoadAt loadAt = null;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // "sideload_dir" takes priority over "load_at"; its value is cast to String, so any
            // other type stored under that key throws ClassCastException.
            Object obj = extras.get("sideload_dir");

            if (obj != null) {
                // We are sideloading
                ArrayList<String> sideloadDirs = new ArrayList<String>();
                sideloadDirs.add((String)obj);
                // The single directory is wrapped in a list because LoadAt holds sideload
                // directories as an ArrayList, which getCollectionElementFromLoadAt later hands to
                // getSideloadingArticlesFromExtras.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, sideloadDirs);
            } else if (extras.containsKey("load_at")) {
                loadAt = (LoadAt)extras.getSerializable("load_at");
            }
        }

        if (loadAt == null) {
            // -1 is the "no element id" value; getCollectionElementFromLoadAt treats it as a
            // request for the current publication's top-level content.
            loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
        }

        return loadAt;
    }

    /**
     *
     * @return null if cannot construct from loadAt grouping
     */
    public CollectionElement getCollectionElementFromLoadAt(final LoadAt loadAt) {
        CollectionElement collectionElement = null;

        final LoadAt.Type type = loadAt.getType();

        // loaded records that the top-level branch handled the request, so the type-specific
        // branches below are skipped even when that branch produced null.
        boolean loaded = false;
        if (type == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
            Integer collectionElementId = loadAt.getCollectionElementId();

            // A stored id is tried first; if the query returns null or throws SQLException, the
            // code falls back to the current publication's top-level content.
            if (collectionElementId != -1) {
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
                        DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() == (%s) id(%s) ", loadAt.getCollectionElementId(), collectionElement != null ? collectionElement.getId() : null);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s", loadAt.getCollectionElementId());
                    }
                }

            }

            if (collectionElement == null) {
                collectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
                if (collectionElement != null) {
                    // Writing the found id back mutates the caller's LoadAt, so a later call with
                    // the same LoadAt takes the database lookup path directly.
                    loadAt.setCollectionElementId(collectionElement.getId());
                }
            }
            loaded = true;
        }

        if (!loaded) {
            final int collectionElementId = loadAt.getCollectionElementId();
            final ArrayList<String> sideloadDirs = loadAt.getSideloadDirs();

            // For element-id and find-element types, an id of -1 falls through to the last else
            // and is logged as invalid; a query that throws or finds no row leaves the result
            // null.
            if ((type == LoadAt.Type.LOAD_VIA_ELEMENT_ID || type == LoadAt.Type.LOAD_VIA_FIND_ELEMENT) && collectionElementId != -1) {
                // Get the element explicitly requested.
                try {
                    synchronized (CollectionElement.DATABASE_LOCK) {
                        collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
                    }

                    if (collectionElement == null) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d", collectionElementId);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s", collectionElementId);
                }
            } else if ((type == LoadAt.Type.LOAD_VIA_GET_ENTITY || type == LoadAt.Type.LOAD_VIA_LOCAL_CACHE)) {
                // There is no parent Collection here, so an empty sideloaded one is created.
                CollectionDescriptor descriptor = new CollectionDescriptor();
                // The collection's entity id, self href and name are all one fresh random UUID, so
                // getOrCreateFilteredCollection is never handed a name an earlier call used.
                descriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
                descriptor.entityId = UUID.randomUUID().toString();
                descriptor.selfHref = descriptor.entityId;
                descriptor.name = descriptor.entityId;
                descriptor.isSideloaded = true;

                Collection collection = _entityFactory.getOrCreateFilteredCollection(descriptor);
                ArrayList<CollectionElement> sideloadedCollectionElements = new ArrayList<CollectionElement>();
                // The collection gets an empty sideloaded element list, and the returned element
                // wraps the whole collection with a null first argument.
                collection.setSideloadedCollectionElements(sideloadedCollectionElements);

                collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
            } else if (type == LoadAt.Type.LOAD_VIA_SIDELOADING && sideloadDirs != null) {
                // The directories are passed on as a plain Object so the helper can accept either
                // a list or a single path.
                Object obj = loadAt.getSideloadDirs();
                List<SideloadedArticle> sideloadedArticles = getSideloadingArticlesFromExtras(obj);
                if (sideloadedArticles != null && !sideloadedArticles.isEmpty()) {
                    CollectionDescriptor descriptor = new CollectionDescriptor();

                    descriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
                    descriptor.entityId = UUID.randomUUID().toString();
                    descriptor.selfHref = descriptor.entityId;
                    descriptor.name = descriptor.entityId;
                    descriptor.isSideloaded = true;

                    // The publication is built from settings: its "self" and "latestVersion" links
                    // both use the configured publication href, and the new collection is its
                    // top-level content.
                    final PublicationDescriptor publicationDescriptor = new PublicationDescriptor();
                    publicationDescriptor.links = new HashMap<>();
                    LinkDescriptor self = new LinkDescriptor();
                    self.name = "self";
                    self.href = _settingsService.getPublicationHref();

                    LinkDescriptor latestVersion = new LinkDescriptor();
                    latestVersion.name = "latestVersion";
                    latestVersion.href = _settingsService.getPublicationHref();

                    publicationDescriptor.links.put(self.name, self);
                    publicationDescriptor.links.put(latestVersion.name, latestVersion);

                    publicationDescriptor.isShell = false;
                    publicationDescriptor.topLevelContent = new HashMap<>();
                    publicationDescriptor.topLevelContent.put("topLevelContent", descriptor);
                    publicationDescriptor.name = _settingsService.getProjectId();
                    publicationDescriptor.publicationId = _settingsService.getProjectId();
                    // The project id prefixed with "urn:" becomes the entity id; for example,
                    // project id "abc" gives "urn:abc", which also keys the unversioned reference
                    // below.
                    publicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
                    publicationDescriptor.selfHref = _settingsService.getPublicationHref();
                    final Publication publication = _entityFactory.getOrCreatePublication(publicationDescriptor);
                    final UnversionedReference<Publication> ref = _entityFactory.getOrCreateUnversionedReference(publicationDescriptor.entityId, publication);
                    // This replaces the application-wide publication, so
                    // MainApplication.getPublication() returns this sideload publication from now
                    // on, including in the top-level branch above.
                    MainApplication.setPublication(ref);

                    Collection collection = _entityFactory.getOrCreateFilteredCollection(descriptor);
                    ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
                    // The loop index i is the last argument to
                    // createCollectionElementForSideloading, so element order follows the uri sort
                    // done in getSideloadingArticlesFromExtras.
                    for (int i = 0; i < sideloadedArticles.size(); i++) {
                        final SideloadedArticle sideloadArticle = sideloadedArticles.get(i);
                        final ArticleDescriptor articleDescriptor = new ArticleDescriptor();
                        // The article root is the directory's local file path; its links use the
                        // fixed names "manifest.xml" under articleFolio and "Article.xml" under
                        // contentUrl.
                        articleDescriptor.root = new File(sideloadArticle.uri.getPath());
                        articleDescriptor.entityId = UUID.randomUUID().toString();
                        articleDescriptor.selfHref = articleDescriptor.entityId;
                        articleDescriptor.isLegacyFolioFormat = sideloadArticle.isLegacyFolioFormat;
                        articleDescriptor.isSideloaded = true;
                        
                        articleDescriptor.links = new HashMap<>();
                        LinkDescriptor manifest = new LinkDescriptor();
                        manifest.href = "manifest.xml";
                        articleDescriptor.links.put("articleFolio", manifest);
                        LinkDescriptor contentUrl = new LinkDescriptor();
                        contentUrl.href = "Article.xml";
                        articleDescriptor.links.put("contentUrl", contentUrl);

                        final Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
                        CollectionElement element = _entityFactory.createCollectionElementForSideloading(collection, article, 0, i);

                        collectionElements.add(element);

                    }
                    collection.setSideloadedCollectionElements(collectionElements);

                    // As in the entity and cache branch, the caller receives an element wrapping
                    // the whole sideloaded collection, not a single article.
                    collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
                } else {
                    // Reached when the directories hold no recognised article, so null is
                    // returned.
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get article list from the activity extras or from the model.");
                }

            } else {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
            }

        }
        return collectionElement;
    }

    /**
     * Looks up the Publication by the LoadAt's publication id under Publication.DATABASE_LOCK; a
     * null id, a missing row or an SQLException all give null, otherwise an unversioned reference
     * keyed by the publication's entity id.
     */
    public UnversionedReference<Publication> getPublicationFromLoadAt(final LoadAt loadAt) {
        UnversionedReference<Publication> publicationRef = null;

        final String publicationId = loadAt.getPublicationId();

        if (publicationId != null) {
            final Publication publication;

            synchronized (Publication.DATABASE_LOCK) {
                try {
                    publication = Publication.getDao().queryForId(publicationId);
                } catch (SQLException e) {
                    return publicationRef;
                }
            }

            if (publication != null) {
                // Create our copy of the reference to the database object
                publicationRef = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
            }
        }

        return publicationRef;
    }

    /**
     * Looks up the stored top-level element under CollectionElement.DATABASE_LOCK; a null id, an
     * SQLException or a missing row gives null.
     */
    public CollectionElement getTopLevelCollectionElementFromLoadAt(final LoadAt loadAt) {
        final Integer topLevelCollectionElementId = loadAt.getTopLevelCollectionElementId();
        final CollectionElement topLevelCollectionElement;

        if (topLevelCollectionElementId != null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    topLevelCollectionElement = CollectionElement.getDao().queryForId(topLevelCollectionElementId);
                } catch (SQLException e) {
                    return null;
                }
            }
        } else {
            return null;
        }

        return topLevelCollectionElement;
    }

    /**
     * Merges the articles found under every given path and sorts them; null input is logged and
     * returns null, which the caller treats as no articles.
     */
    private List<SideloadedArticle> getSideloadingArticlesFromExtras(final Object sideloadDirs) {
        final List<SideloadedArticle> sideloadAtArticles;
        if (sideloadDirs == null) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");

            sideloadAtArticles = null;
        } else {
            sideloadAtArticles = new ArrayList<SideloadedArticle>();

            // Accept either a list of directories or a single one
            if (sideloadDirs instanceof ArrayList) {
                @SuppressWarnings("rawtypes")
                ArrayList singles = (ArrayList) sideloadDirs;

                for (Object sideloadDir : singles) {
                    // Each entry becomes a path through toString, so entries that are not Strings
                    // still work; for example, a File entry yields its own path.
                    File file = new File(sideloadDir.toString());

                    List<SideloadedArticle> list = getSideloadedArticlesFromFile(file);
                    sideloadAtArticles.addAll(list);
                }
            } else {
                File file = new File(sideloadDirs.toString());

                List<SideloadedArticle> list = getSideloadedArticlesFromFile(file);
                sideloadAtArticles.addAll(list);
            }

            // Sort the list
            Collections.sort(sideloadAtArticles);
        }

        return sideloadAtArticles;
    }

    /**
     * Classifies the path through ArticleViewUtils. An article directory yields one entry, and an
     * article collection yields one entry per direct child that is itself an article. Any other
     * type yields an empty list, and only one level of children is checked.
     */
    private List<SideloadedArticle> getSideloadedArticlesFromFile(final File file) {
        final ArrayList<SideloadedArticle> sideloadedArticles = new ArrayList<SideloadedArticle>();

        final ArticleViewUtils.DirectoryType directoryType = _articleViewUtils.getSideloadedDirectoryType(file);

        switch (directoryType) {
            case JUPITER_ARTICLE:
            case FOLIO_ARTICLE:
                Uri articleRoot = Uri.fromFile(file);
                // Only FOLIO_ARTICLE is flagged as legacy format; JUPITER_ARTICLE is not.
                sideloadedArticles.add(new SideloadedArticle(articleRoot, directoryType == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE));
                break;
            case ARTICLE_COLLECTION:
                File[] articles = file.listFiles();

                // listFiles returns null when the path cannot be listed as a directory; in that
                // case the list stays empty.
                if (articles != null) {
                    for (File f : articles) {
                        switch (_articleViewUtils.getSideloadedDirectoryType(f)) {
                            case FOLIO_ARTICLE:
                                sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(f), true));
                                break;
                            case JUPITER_ARTICLE:
                                sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(f), false));
                                break;
                        }
                    }
                }
                break;
        }

        return sideloadedArticles;
    }

    /**
     * Pairs an article directory's uri with its format flag; ordering uses the uri alone, so two
     * entries for the same uri compare equal.
     */
    private final class SideloadedArticle implements Comparable<SideloadedArticle>{
        public final Uri uri;
        public final boolean isLegacyFolioFormat;

        public SideloadedArticle(final Uri uri, boolean isLegacyFolioFormat) {
            this.uri = uri;
            this.isLegacyFolioFormat = isLegacyFolioFormat;
        }

        @Override
        public int compareTo(SideloadedArticle another) {
            return uri.compareTo(another.uri);
        }
    }

}
