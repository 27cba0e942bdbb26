package wsk.key.p12.collectionview.controller;

import android.net.Uri;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.articlemodel.HtmlAsset;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.model.vo.ArticleManifestDescriptor;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Generic utils class used for getting Article views working.
 */
@Singleton
public class ArticleViewUtils {

    /**
     * Result of getSideloadedDirectoryType. NONE means no recognised manifest was found at the top
     * level or one folder down.
     */
    public static enum DirectoryType {
        ARTICLE_COLLECTION, FOLIO_ARTICLE, JUPITER_ARTICLE, NONE;
    }


    /**
     * Field injection happens after the constructor runs, so _executor is still null inside the
     * constructor. Only needsSynchronousEntitlementRefresh uses it.
     */
    @Inject
    BackgroundExecutor _executor;

    @Inject
    public ArticleViewUtils() {
    }

    /**
     * Determine if a {@link wsk.key.p12.model.ContentElement} is an HTML article by either
     * Jupiter or legacy content.
     *
     * @param element The {@link wsk.key.p12.model.ContentElement} object to check.
     * @return <code>true</code> if given {@link wsk.key.p12.model.ContentElement} is a
     * {@link wsk.key.p12.model.Article} containing HTML content; <code>false</code> otherwise.
     */
    public boolean isHtmlArticle(ContentElement<?> element) {
        // The Jupiter check runs first. When it is true, the tiles are never read, so the legacy
        // check's need for a non-null tile list only applies to articles without an HTML index
        // manifest.
        return this.isJupiterHtmlArticle(element) ||
                this.isLegacyHtmlArticle(element);
    }

    /**
     * Determine if a {@link wsk.key.p12.model.ContentElement} is a Jupiter HTML article.
     *
     * @param element The {@link wsk.key.p12.model.ContentElement} object to check.
     * @return <code>true</code> if given {@link wsk.key.p12.model.ContentElement} is a
     * {@link wsk.key.p12.model.Article} containing Jupiter HTML content; <code>false</code>
     * otherwise.
     */
    public boolean isJupiterHtmlArticle(ContentElement<?> element) {
        // Non-Article elements and articles with no manifest both give false.
        boolean isHtmlArticle = false;
        if (element instanceof Article) {
            Article article = (Article) element;
            ArticleManifestDescriptor manifest = article.getManifest();
            if (manifest != null) {
                isHtmlArticle = manifest.isHtmlIndexType();
            }
        }
        return isHtmlArticle;
    }

    /**
     * Determine if a {@link wsk.key.p12.model.ContentElement} is a legacy HTML article.
     *
     * @param element The {@link wsk.key.p12.model.ContentElement} object to check.
     * @return <code>true</code> if given {@link wsk.key.p12.model.ContentElement} is a
     * {@link wsk.key.p12.model.Article} containing legacy HTML content; <code>false</code>
     * otherwise.
     */
    public boolean isLegacyHtmlArticle(ContentElement<?> element) {
        if (!(element instanceof Article)) return false;
        Article article = (Article) element;

        // getTiles must not be null for an Article. Legacy HTML means exactly one tile whose
        // content is an HtmlAsset, so two HTML tiles give false.
        List<Tile> articleTiles = article.getTiles();
        return articleTiles.size() == 1
                && articleTiles.get(0).getTileData().content instanceof HtmlAsset;
    }


    /**
     * Get the {@link Uri} for the given {@link Article} if the Article contains only HTML content.
     *
     * @param article The {@link Article} from which to get the {@link Uri}.
     * @return The {@link Uri} for the given {@link Article} if it contains only HTML content;
     * <code>null</code> otherwise.
     */
    public Uri getHtmlArticleUri(Article article) {
        Uri uri = null;

        // Jupiter HTML Article
        ArticleManifestDescriptor manifest = article.getManifest();
        // A manifest whose indexType is "text/html" takes precedence. The tiles are read only when
        // there is no manifest or the index type is something else.
        if (manifest != null && "text/html".equals(manifest.indexType)) {
            File indexHtml = new File(article.getRoot(), manifest.indexHRef);
            uri = Uri.fromFile(indexHtml);

            // Legacy HTML Article
        } else {

            List<Tile> articleTiles = article.getTiles();
            if (articleTiles.size() == 1 &&
                    articleTiles.get(0).getTileData().content instanceof HtmlAsset) {
                // Uses the same one-tile rule as isLegacyHtmlArticle. The asset source is resolved
                // against the article root.
                File indexHtml = new File(article.getRoot(), articleTiles.get(0).getTileData().content.source);
                uri = Uri.fromFile(indexHtml);
            }
        }
        // Null when the article matches neither form.
        return uri;
    }


    /**
     * Check the given {@link java.io.File} root for content to determine the type of directory
     * in the form of a {@link wsk.key.p12.collectionview.controller.ArticleViewUtils.DirectoryType}.
     *
     * @param root The root {@link java.io.File} containing the directory contents.
     * @return A {@link wsk.key.p12.collectionview.controller.ArticleViewUtils.DirectoryType} for the
     * given {@link java.io.File} root.
     */
    public DirectoryType getSideloadedDirectoryType(File root) {

        boolean containsJupiterArticleManifest = false;
        boolean containsFolioManifest = false;
        boolean containsSubFolioManifest = false;
        boolean containsSubJupiterArticleManifest = false;

        // listFiles returns null when root is not a listable directory. That case falls through to
        // NONE.
        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f != null) {
                    // Names are matched case-insensitively, so "ARTICLE.XML" also counts.
                    if ("Article.xml".compareToIgnoreCase(f.getName()) == 0) {
                        containsJupiterArticleManifest = true;
                    } else if ("Folio.xml".compareToIgnoreCase(f.getName()) == 0) {
                        containsFolioManifest = true;
                    } else if (f.isDirectory()) {
                        // Only one level of subfolders is scanned, so manifests deeper down are
                        // never seen.
                        File[] subFiles = f.listFiles();
                        if (subFiles != null) {
                            for (File subF : subFiles) {
                                if (subF != null) {
                                    // Each sub flag is set at most once and is shared across all
                                    // subfolders, so any one subfolder holding the file is enough.
                                    if (!containsSubFolioManifest &&
                                            "Folio.xml".compareToIgnoreCase(subF.getName()) == 0) {
                                        containsSubFolioManifest = true;
                                    } else if (!containsSubJupiterArticleManifest &&
                                            "Article.xml".compareToIgnoreCase(subF.getName()) == 0) {
                                        containsSubJupiterArticleManifest = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The order of these checks decides ties, and a top-level Article.xml wins over
        // everything. Folio.xml alone at the top gives FOLIO_ARTICLE. Folio.xml at the top plus
        // one in a subfolder gives ARTICLE_COLLECTION, as does a subfolder Article.xml alone. A
        // subfolder Folio.xml alone gives NONE.
        if (containsJupiterArticleManifest) {
            return DirectoryType.JUPITER_ARTICLE;
        } else if (containsFolioManifest && !containsSubFolioManifest) {
            return DirectoryType.FOLIO_ARTICLE;
        } else if (containsSubJupiterArticleManifest || (containsFolioManifest && containsSubFolioManifest)) {
            return DirectoryType.ARTICLE_COLLECTION;
        } else {
            return DirectoryType.NONE;
        }

    }

    /**
     * needsRefresh is evaluated first and the || stops there when it is true. So the background
     * collection refresh inside needsSynchronousEntitlementRefresh is only scheduled for articles
     * that are not shells, or are sideloaded.
     */
    public boolean needsUpdateOperation(Article article, Collection parentCollection) {
        // Shell articles always need a refresh; otherwise only when entitlements must be
        // fetched synchronously and the article lacks an entitlement.
        return (needsRefresh(article))
                || (needsSynchronousEntitlementRefresh(parentCollection, article) && needsEntitlementRefresh(article));
    }

    /**
     * Sideloaded content never needs a refresh, even when it is a shell.
     */
    public boolean needsRefresh(ContentElement ce) {
        return ce.isShell() && !ce.isSideloaded();
    }

    /**
     * Throws IllegalArgumentException for anything other than a Collection or an Article.
     * Sideloaded and FREE articles never need an entitlement refresh.
     */
    public boolean needsEntitlementRefresh(ContentElement ce) {
        if (ce instanceof Collection) {
            return !ce.hasEntitlement();
        } else if (ce instanceof Article) {
            if (ce.isSideloaded() || ((Article) ce).getAccessState() == AccessState.FREE) {
                return false;
            }
            return !ce.hasEntitlement();
        } else {
            throw new IllegalArgumentException("Unexpected ContentElement " + ce);
        }
    }

    /**
     * This has a side effect. When the collection lacks an entitlement and the article is FREE, it
     * schedules refreshEntitlements on the executor and returns false, so the caller does not
     * wait. A non-free article returns true in that case.
     */
    public boolean needsSynchronousEntitlementRefresh(final Collection collection, Article im) {
        boolean needsSynchronousEntitlementRefresh = false;
        if (needsEntitlementRefresh(collection)) {
            // free articles refresh the collection entitlements in the background
            if (im.getAccessState() == AccessState.FREE) {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        collection.refreshEntitlements();
                    }
                });
            } else {
                needsSynchronousEntitlementRefresh = true;
            }
        }
        return needsSynchronousEntitlementRefresh;
    }

}
