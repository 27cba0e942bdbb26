/*
 * Reads manifest.json from the shared resource's root folder, parses it, and stores the resulting
 * descriptor on the shared resource. If a manifest is already set, doWork does nothing, so running
 * it again is harmless. The file read is the one the JSON download operation saves under that
 * name.
 */
package wsk.key.p12.operation.article;

import java.io.File;
import java.io.InputStream;

import wsk.key.p12.articlemodel.parser.ManifestJsonReader;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.vo.ManifestJsonDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.factories.StreamFactory;

import static wsk.key.p12.debug.log.DpsLogCategory.SHARED_RESOURCE;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {
    private final SharedResource _sharedResource;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public SharedResourceJsonParseOperation(SharedResource sharedResource,
                                            FileUtils fileUtils,
                                            StreamFactory streamFactory,
                                            ManifestJsonReader manifestJsonReader) {
        super(true);

        // Initialize forced fields
        _isCancelable = false;
        _isPausable = false;

        // Initialize members
        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable {
        // Same test the operation list uses to decide whether this step is needed.
        if (_sharedResource.getManifestJson() == null) {
            // The file path is this absolute root plus the separator plus "manifest.json"; a root
            // of "/data/sr1" gives "/data/sr1/manifest.json".
            String basePath = _sharedResource.getRoot().getAbsolutePath();

            DpsLog.d(SHARED_RESOURCE,
                    "Beginning manifest json parse for shared resource %s at path %s",
                    _sharedResource.getId(), basePath);

            // Create file at path
            final File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");

            // Create input stream
            final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);

            // Parse manifest json
            final ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);

            // Stores the descriptor together with the operation's key and the operation itself. A
            // non-null getManifestJson() afterwards lets the resource download proceed and makes
            // the list skip this step.
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);

            DpsLog.d(SHARED_RESOURCE,
                    "Completed manifest json parse for shared resource %s at path %s",
                    _sharedResource.getId(), basePath);
        }
    }

    @Override
    public String getThreadDescription() {
        // Threads running this parse are described by the shared resource id.
        return _sharedResource.getId();
    }
}
