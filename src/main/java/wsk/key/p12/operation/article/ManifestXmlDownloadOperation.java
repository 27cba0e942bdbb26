/*
 * Downloads an article's manifest.xml and sends entitlement headers when the article is protected.
 * doWork resolves the delivery URL, builds the header list, records DOWNLOAD_INITIATED on the
 * article and persists it, and only then hands control to the base class's doWork. startDownloads
 * later reads the URL and headers that doWork stored in fields. On success the article is marked
 * MANIFEST_XML and persisted, and on failure an ArticleDownloadError event is reported.
 */
package wsk.key.p12.operation.article;

import android.util.Base64;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.downloadmanager.DpsDownloadTask;
import wsk.key.p12.entitlement.Entitlement;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Downloads the manifest.xml for an article
 */
public class ManifestXmlDownloadOperation extends AbstractArticleDownloadOperation {

    /**
     * Set by doWork from the article's manifest href, stays null until then, and is read by
     * startDownloads.
     */
    private String _manifestXmlUrl = null;

    /**
     * Request headers for the manifest download, left empty unless a protected article has a
     * matching entitlement.
     */
    private List<NameValuePair> _headers = null;

    protected final Article _article;

    protected final Collection _collection;

    @Inject EntitlementService _entitlementService;

    public ManifestXmlDownloadOperation(Article article,
            Collection collection,
            DpsDownloadManager downloadMgr,
            ThreadUtils threadUtils,
            SettingsService settingsService) throws IOException {
        super(article, null, downloadMgr, threadUtils, null, settingsService);
        _article = article;
        _collection = collection;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_article));
        checkForInterruption();

        // generate the delivery URL on the fly
        _manifestXmlUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
        // A null delivery URL stops the operation before any article state is written, so the
        // article is never marked as initiated without a source.
        if (_manifestXmlUrl == null) {
            throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
        }

        _headers = new ArrayList<NameValuePair>();
        if (_article.getAccessState() == AccessState.PROTECTED) { // TODO does this cause a package entitlement request?
            // Collection product ids come first, then the article's, joined into one list. Only an
            // existing entitlement is looked up here, and a null result or one that is not an
            // entitlement leaves the headers empty, so the request goes out without them.
            Entitlement e = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _article.getProductIds())));
            if (e != null && e.isEntitlement()) {
                _headers.add(new BasicNameValuePair("x-es-signature", e.getSignature()));
                _headers.add(new BasicNameValuePair("x-es-signing-key-id", e.getSigningKeyId()));
                // The access ticket is sent as Base64 of its UTF-8 bytes with NO_WRAP, so no line
                // breaks end up inside the header value.
                _headers.add(new BasicNameValuePair("x-es-ticket", Base64.encodeToString(e.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
        }

        // set status to download initiated
        _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
        // Persisting here stores the initiated state before the base download work begins, so it
        // is recorded even if the download later fails.
        _article.persist();

        super.doWork();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_article));
    }

    /**
     * @see AbstractArticleDownloadOperation#getOperationProgress(HashMap)
     */
    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingTasks) {
        // not used
        return null;
    }

    /**
     * @see AbstractArticleDownloadOperation#updateProgress(wsk.key.p12.operation.OperationProgress)
     */
    @Override
    protected void updateProgress(OperationProgress progress) {
        // not used
    }

    /**
     * @see AbstractArticleDownloadOperation#prepareDownloads()
     */
    @Override
    protected void prepareDownloads() throws Exception {
        // not used
    }

    /**
     * @see AbstractArticleDownloadOperation#startDownloads()
     */
    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning manifest xml download for article: %s", DpsLog.getName(_article));
        // Uses the URL and headers stored by doWork and writes the file under the name
        // manifest.xml, with both the temp root and the final article root passed along.
        prepareAndStartDownload(_manifestXmlUrl, _article.getTempRoot(), _article.getRoot(), "manifest.xml", null, _headers, true);
    }

    /**
     * @see AbstractArticleDownloadOperation#onOperationSuccess()
     */
    @Override
    protected void onOperationSuccess() {
        _article.setDownloaded(_key, this, Article.DownloadPart.MANIFEST_XML);
        try {
            _article.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
            _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
                .setMessage("Failed to persist Article changes")
                .send();
        }

        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful manifest xml download for article: %s", DpsLog.getName(_article));
    }

    /**
     * @see AbstractArticleDownloadOperation#onOperationFailure()
     */
    @Override
    protected void onOperationFailure() {
        // Identifies the article by id rather than by name, and reports under ArticleDownloadError
        // rather than the manifest-specific event used when persisting fails.
        String errorMessage = "Failed manifest xml download for article: " + _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
            .setEntityId(_article.getId())
            .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
            .setMessage(errorMessage)
            .send();
    }
}
