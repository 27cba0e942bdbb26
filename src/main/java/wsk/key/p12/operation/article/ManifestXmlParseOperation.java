/*
 * Parses an article's downloaded manifest.xml into a descriptor and stores it on the article, and
 * skips the work when a manifest is already set. An article that is not yet installed first tries
 * to reuse files from other versions of the same entity. Each other version's manifest is read
 * into a map keyed by href and then md5, and any current resource whose target file is missing is
 * copied from a matching prior file of the recorded length. Prior versions are blocked from
 * purging meanwhile, and both ends of every copy must stay inside their article roots.
 */
package wsk.key.p12.operation.article;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.articlemodel.parser.ArticleManifestXmlReader;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.vo.ArticleManifestDescriptor;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.factories.StreamFactory;

public class ManifestXmlParseOperation extends Operation<OperationProgress> {

    private final Article _article;

    private final FileUtils _fileUtils;

    private final DatabaseUtils _databaseUtils;

    private final StreamFactory _streamFactory;

    private final ArticleManifestXmlReader _articleManifestXmlReader;

    /**
     * Set by injection after construction, and used to block and unblock purging of other versions
     * while their files are reused.
     */
    @Inject
    PurgeManager _purgeManager;

    public ManifestXmlParseOperation(Article article,
            FileUtils fileUtils,
            DatabaseUtils databaseUtils,
            StreamFactory streamFactory,
            ArticleManifestXmlReader articleManifestXmlReader) {
        super(true);

        _isCancelable = true;
        _article = article;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _articleManifestXmlReader = articleManifestXmlReader;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse:%s", DpsLog.getName(_article));
        // A manifest already on the article means parsing was done earlier, so the whole body is
        // skipped and nothing is re-read.
        if (_article.getManifest() == null) {

            String basePath = _article.getRoot().getAbsolutePath();

            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning manifest parse for article %s at path %s", _article.getId(), basePath);

            File manifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(manifestXmlFile);
            ArticleManifestDescriptor manifest = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);

            //try to use asset from other article if possible
            if (!_article.isInstalled(false)) {
                // Reuse runs before setManifest, so any copied files are already on disk by the
                // time the manifest is stored.
                handleResourceFromOtherVersionIfAny(manifest, _article);
            }

            if (manifest.isHtmlIndexType()) {
                Collection<Resource> resources = manifest.resources.values();
                // For HTML index articles every parsed resource is also treated as shared, copied
                // out of the resources map into an array.
                manifest.sharedResources = resources.toArray(new Resource[resources.size()]);
            }

            _article.setManifest(_key, this, manifest);

            DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed manifest parse for article %s at path %s", _article.getId(), basePath);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Parse Done: %s", DpsLog.getName(_article));
        }
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

    private void handleResourceFromOtherVersionIfAny(ArticleManifestDescriptor manifest, Article article) {

        if (manifest.resources != null && !manifest.resources.isEmpty()) {
            boolean needToUpdatePurgeSize = false;

            // Maps href to a map of md5 to the first prior resource seen with that pair, so one
            // path can hold several file versions.
            HashMap<String, HashMap<String, ResourceWithBasePath>> priorResourceMap = new HashMap<>();

            List<Article> priorArticles = _databaseUtils.getOtherVersionArticles(article.getEntityId(), article.getId());
            if (priorArticles != null && !priorArticles.isEmpty()) {

                //prevent the other version articles from being purged while their resources are reused
                for (Article priorArticle : priorArticles) {
                    // Each prior article is blocked before its manifest is read, and the blocks
                    // are lifted only after every copy has been tried.
                    _purgeManager.registerPurgeBlocker(priorArticle, this, false);
                    updateOtherResourceMap(priorResourceMap, priorArticle);
                }

                for (Resource resource : manifest.resources.values()) {
                    needToUpdatePurgeSize |= copyOtherResourceIfMatch(priorResourceMap, resource, article);
                }

                for (Article priorArticle : priorArticles) {
                    _purgeManager.unregisterPurgeBlocker(priorArticle, this, false, false);
                }

                // The OR above keeps the flag true once any single copy succeeds, so the purgeable
                // size is recomputed only when at least one file was copied.
                if (needToUpdatePurgeSize) {
                    _purgeManager.updatePurgeableSize(_article);
                }
            }
        }
    }

    /**
     * Reads another article's manifest.xml and adds each resource unless its href and md5 pair is
     * already present, so the earlier article in the list wins. Example: if versions A and then B
     * both list images/a.png with md5 X, the entry keeps A's base path, and B adds an entry only
     * for a different md5. Any exception is logged and swallowed, which leaves whatever was added
     * before the failure.
     */
    private void updateOtherResourceMap(HashMap<String, HashMap<String, ResourceWithBasePath>> map, Article article) {
        try {
            String basePath = article.getRoot().getAbsolutePath();
            File otherManifestXmlFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
            InputStream isManifestXml = _streamFactory.createFileInputStream(otherManifestXmlFile);
            ArticleManifestDescriptor otherManifestDesc = _articleManifestXmlReader.readArticleManifestXml(isManifestXml);

            if ( otherManifestDesc != null && otherManifestDesc.resources != null )
                for (Resource resource : otherManifestDesc.resources.values()) {
                    ResourceWithBasePath resourceWithBasePath = new ResourceWithBasePath(resource, basePath);
                    HashMap<String, ResourceWithBasePath> hRefEntry = map.get(resource.href);
                    if (hRefEntry != null) {
                        ResourceWithBasePath md5Entry = hRefEntry.get(resource.md5);
                        if (md5Entry == null) {
                            hRefEntry.put(resource.md5, resourceWithBasePath);
                        }
                    } else {
                        map.put(resource.href, new HashMap<String, ResourceWithBasePath>());
                        map.get(resource.href).put(resource.md5, resourceWithBasePath);
                    }
                }
        } catch (Exception e) {
            DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "updateOtherResourceMap failed on %s", article.getId());
        }
    }

    /**
     * Returns true only when a file was actually copied. The target is skipped if it falls outside
     * the article root or already exists. Otherwise the map is looked up by href and md5, and the
     * source must lie inside its own root. Copy failures are logged and yield false.
     */
    private boolean copyOtherResourceIfMatch(HashMap<String, HashMap<String, ResourceWithBasePath>> map, Resource currentResource, Article currentArticle) {

        boolean ret = false;

        String currentArticleBasePath = currentArticle.getRoot().getAbsolutePath();
        File toFile = _fileUtils.createFile(currentArticleBasePath + File.separatorChar + currentResource.href);

        if (!isWithinBasePath(currentArticleBasePath, toFile)) {
            DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Resource %s is outside of article %s", currentResource.href, currentArticle.getId());
            return false;
        }

        //skip if file already exists
        if (toFile.exists()) {
            return false;
        }

        HashMap<String, ResourceWithBasePath> hRefEntry = map.get(currentResource.href);
        if (hRefEntry != null) {
            ResourceWithBasePath md5Entry = hRefEntry.get(currentResource.md5);
            if (md5Entry != null) {
                String otherArticleBasePath = md5Entry.basePath;
                File fromFile = _fileUtils.createFile(otherArticleBasePath + File.separatorChar + md5Entry.resource.href);
                if (!isWithinBasePath(otherArticleBasePath, fromFile)) {
                    return false;
                }
                try {
                    // A prior file whose size on disk differs from the length recorded in its
                    // manifest is not copied.
                    if (fromFile.exists() && fromFile.length() == md5Entry.resource.length) {
                        // Parent directories are created first, since the href may name subfolders
                        // that do not yet exist in this article.
                        toFile.getParentFile().mkdirs();
                        _fileUtils.copy(fromFile, toFile);
                        ret = true;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to copy %s to %s", fromFile.toString(), toFile.toString());
                }
            }
        }
        return ret;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the check.
     * The separator is appended so that the base /data/a1 does not accept /data/a12/x. With the
     * base /data/a1, the href ../a2/x.png resolves to /data/a2/x.png and returns false. An
     * IOException while resolving also returns false.
     */
    private static boolean isWithinBasePath(String basePath, File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pairs a prior resource with the root path of the article holding it, so the copy source can
     * be rebuilt from the href.
     */
    private static class ResourceWithBasePath {
        public final String basePath;
        public final Resource resource;

        public ResourceWithBasePath(Resource resource, String basePath) {
            this.basePath = basePath;
            this.resource = resource;
        }
    }
}
