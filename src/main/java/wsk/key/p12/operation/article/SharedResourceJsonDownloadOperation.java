/*
 * Downloads a shared resource's manifest.json into its temp and final roots, and on success marks
 * the JSON part as downloaded and persists that. doWork builds the request headers and the
 * delivery URL and stores both in fields before calling super.doWork. startDownloads reads those
 * fields, so they must be set before it runs. Entitlement headers are added only for a PROTECTED
 * article with an existing entitlement. No progress is reported: there is no listener,
 * getOperationProgress returns null, and updateProgress ignores its input.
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
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.downloadmanager.DpsDownloadTask;
import wsk.key.p12.entitlement.Entitlement;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

import static wsk.key.p12.debug.log.DpsLogCategory.SHARED_RESOURCE;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {
    /**
     * Set by the injection adapter after construction, so it is null inside the constructor and
     * usable from doWork on.
     */
    @Inject EntitlementService _entitlementService;
    /**
     * Null until doWork runs.
     */
    private List<NameValuePair> _headers = null;
    private String _sharedResourceJsonUrl = null;
    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;

    public SharedResourceJsonDownloadOperation(Collection collection,
                                               Article article,
                                               SharedResource sharedResource,
                                               DpsDownloadManager downloadManager,
                                               ThreadUtils threadUtils,
                                               BackgroundExecutor executor,
                                               SettingsService settingsService)
            throws IOException {
        // No progress listener is passed; progress reporting is turned off further below.
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(),
                null, downloadManager, threadUtils, executor, settingsService);

        // Initialize forced fields
        _isCancelable = false;
        _isPausable = false;

        // Initialize members
        _collection = collection;
        _article = article;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        // Prepare entitlement headers for protected articles
        _headers = new ArrayList<>();
        // A fresh list each run, so headers never pile up across repeated doWork calls; a public
        // article gets an empty list.
        if (_article.getAccessState() == AccessState.PROTECTED) {
            // Guava concatenates the collection's product ids ahead of the article's; collection
            // ["c1"] and article ["a1","a2"] give ["c1","a1","a2"].
            final Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(
                    _collection.getProductIds(), _article.getProductIds())));
            // With no entitlement, or one that is not an entitlement, the request is sent without
            // these headers.
            if (entitlement != null && entitlement.isEntitlement()) {
                _headers.add(new BasicNameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new BasicNameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The ticket's UTF-8 bytes are Base64-encoded with NO_WRAP so no line breaks end
                // up inside the header value.
                _headers.add(new BasicNameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            }
        }

        // Create delivery service url for download
        _sharedResourceJsonUrl =  _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());

        // Do actual download work
        super.doWork();
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Returning null together with the empty updateProgress means this single-file download
        // reports no progress.
        return null;
    }

    @Override
    protected void updateProgress(OperationProgress progress) { }

    @Override
    protected boolean shouldDownload(String source) {
        return true;
    }

    @Override
    protected void prepareDownloads() throws Exception { }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(SHARED_RESOURCE,
                "Beginning json download for shared resource: %s",
                _sharedResourceId);

        // Saved under the name "manifest.json", which is the file the parse operation opens in the
        // root folder; no md5 is passed.
        prepareAndStartDownload(_sharedResourceJsonUrl,
                _sharedResource.getTempRoot(),
                _sharedResource.getRoot(),
                "manifest.json",
                null,
                _headers,
                true);
    }

    @Override
    protected void onOperationSuccess() {
        // This JSON flag is what the operation list's jsonDownload item checks. A persist failure
        // is only logged, and success is still logged.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(SHARED_RESOURCE,
                    e,
                    "Failed to persist json download flag for shared resource: %s",
                    _sharedResourceId);
        }
        DpsLog.d(SHARED_RESOURCE,
                "Successful json download for shared resource: %s",
                _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        // The JSON flag is left unset, so the list will see this step as still needed.
        DpsLog.w(SHARED_RESOURCE,
                "Failed json download for shared resource: %s",
                _sharedResourceId);
    }
}
