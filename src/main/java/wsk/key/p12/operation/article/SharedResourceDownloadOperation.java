/*
 * Downloads every resource listed in a shared resource's parsed manifest into its temp and final
 * roots, then marks the JSON_RESOURCES part as downloaded and persists that flag. startDownloads
 * drains a priority queue of the manifest's resources. For each one it builds a delivery URL and a
 * source path, records the resource under that source in _validResources, and hands it to
 * prepareAndStartDownload. getOperationProgress maps pending tasks back to sources through
 * _taskToSourceMap and sums the manifest lengths found in _validResources, so the map only covers
 * tasks that startDownloads has already registered. doWork, cancel, pause and resume only log
 * before deferring to the superclass.
 */
package wsk.key.p12.operation.article;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.http.NameValuePair;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.downloadmanager.DpsDownloadTask;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.operation.FileListDownloadOperation;
import wsk.key.p12.operation.FileListDownloadProgress;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

import static wsk.key.p12.debug.log.DpsLogCategory.SHARED_RESOURCE;

public class SharedResourceDownloadOperation extends FileListDownloadOperation {
    /**
     * Source path to manifest resource, written in startDownloads and read in getOperationProgress
     * to size the progress total; a later resource with the same source replaces the earlier
     * entry.
     */
    private final Map<String, Resource> _validResources = new HashMap<>();
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;

    public SharedResourceDownloadOperation(SharedResource sharedResource,
                                           DownloadTaskProgressListener progressListener,
                                           DpsDownloadManager downloadManager,
                                           BackgroundExecutor executor,
                                           ThreadUtils threadUtils,
                                           SettingsService settingsService)
            throws IOException {
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(),
                progressListener, downloadManager, threadUtils, executor, settingsService);

        // Initialize forced fields
        _isCancelable = false;
        // Assigned after the super call, so these are the values in force once construction ends;
        // cancel and pause below still log and delegate regardless.
        _isPausable = false;

        // Initialize members
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable() {
        // Hands the shared resource itself to the superclass as the object behind this download.
        return _sharedResource;
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(SHARED_RESOURCE,
                "Initializing download for shared resource: %s",
                _sharedResourceId);

        // The manifest href acts as the root prefix of every resource href. Each resource href
        // must be at least one character shorter than... at least (root length - 1) characters
        // long, or substring below throws.
        final String sharedResourceRoot = _sharedResource.getManifestJsonHref();
        // getManifestJson() is dereferenced without a check, so the manifest must already be
        // parsed; the operation list puts its parse step before this download.
        final Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();
        if (resources != null) {
            // A single empty header list is shared by all resource downloads; no entitlement
            // headers are added here, unlike the manifest JSON download.
            final List<NameValuePair> headers = new ArrayList<>();
            // The queue copies the collection and orders it by Resource's natural ordering, so
            // Resource must be Comparable. Polling until null visits each resource exactly once,
            // highest priority first, and starts the downloads in that order.
            PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);
            for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
                final String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
                // Drops all but the last character of the root prefix. For a 4-character root
                // "x/y/" and href "x/y/img/a.png", substring(3) gives "/img/a.png", keeping the
                // root's final character as a leading separator.
                final String source = resource.href.substring(sharedResourceRoot.length() - 1);
                _validResources.put(source, resource);
                // The download is registered under the same source string stored in
                // _validResources, along with the resource's md5.
                prepareAndStartDownload(sharedResourceUrl,
                        _sharedResource.getTempRoot(),
                        _sharedResource.getRoot(),
                        source,
                        resource.md5,
                        headers,
                        true);
            }
        }
    }

    @Override
    protected boolean shouldDownload(String source) {
        // Every source is accepted; this class never skips a file.
        return true;
    }

    @Override
    protected void prepareDownloads() throws Exception { }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(SHARED_RESOURCE,
                "Beginning download for shared resource: %s",
                _sharedResourceId);
        super.doWork();
    }

    @Override
    public boolean cancel() {
        DpsLog.d(SHARED_RESOURCE,
                "Cancelling download for shared resource: %s",
                _sharedResourceId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(SHARED_RESOURCE,
                "Pausing download for shared resource: %s",
                _sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(SHARED_RESOURCE,
                "Resuming download for shared resource: %s",
                _sharedResourceId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        // This flag is what the operation list's primaryDownload item checks. A persist failure is
        // only logged, so the in-memory flag stays set even when the stored one may not be, and
        // success is still logged.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(SHARED_RESOURCE,
                    e,
                    "Failed to persist resources download flag for shared resource: %s",
                    _sharedResourceId);
        }
        DpsLog.d(SHARED_RESOURCE,
                "Successful download for shared resource: %s",
                _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        // The JSON_RESOURCES flag is left unset, so the list will see this step as still needed.
        DpsLog.w(SHARED_RESOURCE,
                "Failed download for shared resource: %s",
                _sharedResourceId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // Sums manifest lengths of pending tasks. Two pending tasks whose sources map to resources
        // of 100 and 250 give 350. A task with no known source adds nothing silently, while a
        // source missing from _validResources adds nothing and logs a warning.
        int maxProgress = 0;
        for (DpsDownloadTask task : pendingDownloads.values()) {
            final String source = _taskToSourceMap.get(task);
            if (source != null) {
                final Resource resource = _validResources.get(source);
                if (resource != null) {
                    maxProgress += resource.length;
                }
                else {
                    DpsLog.w(SHARED_RESOURCE,
                            "Failed to find a matching resource in the manifest resource list. "
                        + "This resource will not contribute to maximum download progress. %s",
                            source);
                }
            }
        }
        return new FileListDownloadProgress(maxProgress);
    }

    @Override
    public String getThreadDescription() {
        // Threads running this operation are described by the shared resource id.
        return _sharedResourceId;
    }
}
