/*
 * Tracks the download and installation state of one tile of an article's collection element.
 * requestTileDownload asks the CollectionDownloadManager for a tile operation and subscribes a
 * handler to its state-change signal. When the operation reports COMPLETED, the handler marks the
 * tile INSTALLED, unsubscribes, drops the operation and tells the MemoryManager its lifecycle
 * windows are invalid. _installationStateLock guards the installation state and the operation
 * reference across callers and signal dispatches, while the load state is a separate unguarded
 * field that callers set.
 */
package wsk.key.p12.collectionview.controller;

import java.io.IOException;

import wsk.key.p12.content.MemoryManager;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.article.CollectionDownloadManager;
import wsk.key.p12.signal.Signal;

public class FixedLayoutTileHelper {

    private final CollectionElement _collectionElement;
    private final Article _article;
    public final Tile tile;
    private final CollectionDownloadManager _downloadManager;
    private final MemoryManager _memoryManager;

    private TileLoadState _loadState = TileLoadState.NONE;
    private TileInstallationState _installationState = TileInstallationState.NONE;
    private final Object _installationStateLock = new Object();

    private Operation<OperationProgress> _tileDownload = null;
    /**
     * Acts only on COMPLETED, and only once: the INSTALLED check stops a repeated COMPLETED
     * dispatch, including the direct call in requestTileDownload, from invalidating the memory
     * windows again. Other states leave the tile REQUESTED.
     */
    private final Signal.Handler<Operation<OperationProgress>> _tileDownloadStateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

        @Override
        public void onDispatch(Operation<OperationProgress> product) {
            final OperationState state = product.getState();
            switch (state) {
                case COMPLETED:
                    synchronized (_installationStateLock) {
                        if (_installationState != TileInstallationState.INSTALLED) {
                            setInstallationState(TileInstallationState.INSTALLED);
                            if (_tileDownload != null) {
                                _tileDownload.getStateChangeSignal().remove(_tileDownloadStateChangeHandler);
                                _tileDownload = null;
                            }

                            _memoryManager.onLifecycleWindowsInvalidated();
                        }
                    }
                    break;
            }
        }
    };

    public FixedLayoutTileHelper(final CollectionElement collectionElement, final Article article, final Tile tile, final CollectionDownloadManager downloadManager, final MemoryManager memoryManager) {
        _collectionElement = collectionElement;
        _article = article;
        this.tile = tile;
        // Starts as INSTALLED if the tile is already installed, otherwise NONE; REQUESTED is
        // reached only through requestTileDownload.
        _installationState = tile.isInstalled() ? TileInstallationState.INSTALLED : TileInstallationState.NONE;
        _downloadManager = downloadManager;
        _memoryManager = memoryManager;

    }

    public TileLoadState getLoadState() {
        return _loadState;
    }

    public void setLoadState(TileLoadState loadState) {
        _loadState = loadState;
    }

    public TileInstallationState getInstallationState() {
        synchronized (_installationStateLock) {
            return _installationState;
        }
    }

    /**
     * Every caller here already holds the lock, which works because Java monitors are reentrant.
     */
    private void setInstallationState(final TileInstallationState installationState) {
        synchronized (_installationStateLock) {
            if (_installationState != installationState) {
                _installationState = installationState;
            }
        }
    }

    public void requestTileDownload(final int viewableIndex) {
        synchronized (_installationStateLock) {
            // The state is set before the request so that an IOException can reset it to NONE; a
            // tile that was INSTALLED drops to REQUESTED and returns to INSTALLED only through the
            // handler.
            setInstallationState(TileInstallationState.REQUESTED);
            try {
                _tileDownload = _downloadManager.requestTileDownload(_collectionElement, _article, viewableIndex, tile);
            } catch (IOException e) {
                setInstallationState(TileInstallationState.NONE);
                return;
            }
            _tileDownload.getStateChangeSignal().add(_tileDownloadStateChangeHandler);
            // The handler runs once by hand after subscribing, so an operation that is already
            // COMPLETED when returned marks the tile installed without waiting for a further
            // signal.
            _tileDownloadStateChangeHandler.onDispatch(_tileDownload);
        }
    }

    public void cancelTileDownload() {
        synchronized (_installationStateLock) {
            if (_tileDownload != null) {
                _tileDownload.getStateChangeSignal().remove(_tileDownloadStateChangeHandler);
                _downloadManager.cancelDownloadRequest(tile);
                _tileDownload = null;
                // An INSTALLED state is kept; only a pending request is reset to NONE.
                if (_installationState == TileInstallationState.REQUESTED) {
                    setInstallationState(TileInstallationState.NONE);
                }
            }
        }
    }

    public enum TileLoadState {
        NONE,
        TILE_ASSETS_ONLY,
        TILE_ASSETS_AND_OVERLAYS
    }

    public enum TileInstallationState {
        NONE,
        REQUESTED,
        INSTALLED
    }
}
