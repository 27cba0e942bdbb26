/*
 * Keeps two maps from element or tile to its request, a queue of waiting tasks and a set of
 * running ones, all changed under the manager's monitor. Each public request call adds or
 * refreshes a request and then calls scheduleDownloads outside the lock, which moves the nearest
 * queued tasks into the running set and hands them to the background executor. A request leaves
 * the maps when its operation fires its removed signal or when it is cancelled, and both paths
 * then reschedule and update the focus operation. The focus listener is always called outside the
 * lock.
 */
package wsk.key.p12.operation.article;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.articlemodel.Asset;
import wsk.key.p12.collectionview.controller.CollectionScrollPositionManager;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.Entity;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Queues the article and tile downloads of one collection and runs a few at a time, nearest to the
 * focused element first. Each request is run by an ArticleDownloadFutureTask, which starts or
 * resumes the request's operation and waits for it. When the focus moves, a running request that
 * is further away than a waiting one is paused and queued again.
 *
 * A fragment-level manager (isFragmentDownloadManager) downloads articles for display; the
 * pinning manager downloads them with an update first. While any download blocker exists nothing
 * new is started; a blocker added with pauseRunning also pauses the running requests.
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager
{
	/**
	 * Told when the operation of the request for the focused element changes (null when none).
	 */
	public interface FocusOperationChangedListener
	{
		void onFocusOperationChanged(Operation<OperationProgress> operation);
	}

	/**
	 * At most two requests run at once; the rest wait in _queuedTasks.
	 */
	private static final int MAX_RUNNING_DOWNLOADS = 2;

	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;

	private final CollectionElement _collectionElement;
	private final boolean _isFragmentDownloadManager;
	private final CollectionScrollPositionManager _scrollPositionManager;

	/**
	 * All below guarded by this.
	 */
	private final Map<CollectionElement, ArticleDownloadRequest> _articleRequests = new HashMap<CollectionElement, ArticleDownloadRequest>();
	private final Map<Tile, ArticleDownloadRequest> _tileRequests = new HashMap<Tile, ArticleDownloadRequest>();
	private final List<ArticleDownloadFutureTask> _queuedTasks = new ArrayList<ArticleDownloadFutureTask>();
	private final Set<ArticleDownloadFutureTask> _runningTasks = new HashSet<ArticleDownloadFutureTask>();
	/**
	 * Keys are the blockers themselves and values their pauseRunning flag; adding the same blocker
	 * twice keeps one entry, so one removal clears it.
	 */
	private final Map<Object, Boolean> _downloadBlockers = new HashMap<Object, Boolean>();
	private FocusOperationChangedListener _focusListener = null;
	/**
	 * The last operation reported to _focusListener, so that only changes are reported.
	 */
	private Operation<OperationProgress> _focusOperation = null;

	/**
	 * Drops the request of an operation once it is done and lets the next download start.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> operation)
		{
			// Registered in enqueue both on the operation's removed signal and as the request's
			// state change handler.
			onOperationDone(operation);
		}
	};

	public CollectionDownloadManager(CollectionElement collectionElement, boolean isFragmentDownloadManager,
			CollectionScrollPositionManager scrollPositionManager, SignalFactory signalFactory)
	{
		super(signalFactory);
		_collectionElement = collectionElement;
		_isFragmentDownloadManager = isFragmentDownloadManager;
		_scrollPositionManager = scrollPositionManager;
		// Injection happens in the constructor, so _operationFactory and _executor are set before
		// any request arrives.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Requests the download of an article, or returns the operation of the pending request for the
	 * element. With withUpdate the article is refreshed first (used when pinning).
	 */
	public Operation<OperationProgress> requestArticleDownload(Collection collection, CollectionElement collectionElement, Article article,
			int viewableIndex, boolean withUpdate)
	{
		ArticleDownloadRequest request;
		synchronized (this)
		{
			// A repeat request for the same element only updates its index, which changes its
			// priority at the next scheduling; the first operation is returned and withUpdate is
			// ignored.
			request = _articleRequests.get(collectionElement);
			if (request != null)
			{
				request.viewableIndex = viewableIndex;
			}
			else
			{
				Operation<OperationProgress> operation = withUpdate
						? _operationFactory.createArticleUpdateAndDownloadOperationList(collection, collectionElement, article)
						: _operationFactory.createArticleDownloadAndParseOperationBucket(article, collectionElement);
				request = new ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType.ARTICLE, collectionElement, article,
						viewableIndex, null, operation);
				_articleRequests.put(collectionElement, request);
				enqueue(request);
			}
		}
		// Scheduling runs outside the lock, as it hands tasks to the executor.
		scheduleDownloads();
		return request.operation;
	}

	/**
	 * Requests the download of one tile. A tile whose files are all on disk is only marked
	 * installed.
	 */
	public Operation<OperationProgress> requestTileDownload(CollectionElement collectionElement, Article article, int viewableIndex, Tile tile)
			throws IOException
	{
		ArticleDownloadRequest request;
		synchronized (this)
		{
			// Keyed by tile; repeat calls keep the first operation and only move its index.
			request = _tileRequests.get(tile);
			if (request != null)
			{
				request.viewableIndex = viewableIndex;
			}
			else
			{
				// If every asset file exists under the article root, only the set-downloaded
				// operation runs; one missing file means a full tile download, and a tile with no
				// assets counts as present.
				Operation<OperationProgress> operation = areTileFilesPresent(article, tile)
						? _operationFactory.createTileSetDownloadedOperation(article, tile)
						: _operationFactory.createTileDownload(article, tile, null);
				request = new ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType.TILE, collectionElement, article,
						viewableIndex, tile, operation);
				_tileRequests.put(tile, request);
				enqueue(request);
			}
		}
		scheduleDownloads();
		return request.operation;
	}

	public void cancelDownloadRequest(CollectionElement collectionElement)
	{
		ArticleDownloadRequest request;
		synchronized (this)
		{
			// Removing under the lock makes a second cancel for the same element do nothing, since
			// cancelRequest ignores null.
			request = _articleRequests.remove(collectionElement);
		}
		cancelRequest(request);
	}

	public void cancelDownloadRequest(Tile tile)
	{
		ArticleDownloadRequest request;
		synchronized (this)
		{
			request = _tileRequests.remove(tile);
		}
		cancelRequest(request);
	}

	/**
	 * Re-orders the waiting requests by their distance from the focused element. Running requests
	 * further away than a waiting one give way to it.
	 */
	public void updateDownloadPriority()
	{
		synchronized (this)
		{
			int focusIndex = getFocusIndex();
			// Iterates a copy because requeue changes _runningTasks, and the nearest waiting task
			// is looked up again each step because requeue adds to the queue. Example: focus 5,
			// running at 9 and 4, waiting at 6: 9 (distance 4 > 1) is paused and requeued, while 4
			// (distance 1, not greater) keeps running.
			for (ArticleDownloadFutureTask running : new ArrayList<ArticleDownloadFutureTask>(_runningTasks))
			{
				ArticleDownloadFutureTask nearestQueued = nearestQueuedTask(focusIndex);
				if (nearestQueued != null && distance(nearestQueued, focusIndex) < distance(running, focusIndex))
				{
					requeue(running);
				}
			}
		}
		// Slots freed by requeue are filled right away with the nearer waiting tasks.
		scheduleDownloads();
		updateFocusOperation();
	}

	public synchronized void setFocusOperationChangedListener(FocusOperationChangedListener listener)
	{
		_focusListener = listener;
		// Reset so the new listener is told the current focus operation even if it matches the
		// last one reported, unless there is none.
		_focusOperation = null;
		updateFocusOperation();
	}

	/**
	 * @param pauseRunning true to also pause the running downloads, false to only hold back new ones
	 */
	@Override
	public void addDownloadBlocker(Object downloadBlocker, boolean pauseRunning)
	{
		synchronized (this)
		{
			_downloadBlockers.put(downloadBlocker, pauseRunning);
			// Without pauseRunning, running tasks finish and only scheduleDownloads holds back new
			// ones.
			if (pauseRunning)
			{
				for (ArticleDownloadFutureTask running : new ArrayList<ArticleDownloadFutureTask>(_runningTasks))
				{
					// Every running task is paused and requeued, so each restarts once all
					// blockers are gone.
					requeue(running);
				}
			}
		}
	}

	@Override
	public void removeDownloadBlocker(Object downloadBlocker)
	{
		synchronized (this)
		{
			// Scheduling is tried at once, but it still starts nothing while other blockers
			// remain.
			_downloadBlockers.remove(downloadBlocker);
		}
		scheduleDownloads();
	}

	/**
	 * Cancels every request and operation. The manager can still take new requests afterwards.
	 */
	public void purgeAndDestroy()
	{
		List<ArticleDownloadRequest> requests;
		synchronized (this)
		{
			// The maps are emptied under the lock, but each cancel runs after it, because
			// cancelRequest takes the lock itself and cancels the operation outside it.
			requests = new ArrayList<ArticleDownloadRequest>(_articleRequests.values());
			requests.addAll(_tileRequests.values());
			_articleRequests.clear();
			_tileRequests.clear();
		}
		for (ArticleDownloadRequest request : requests)
		{
			cancelRequest(request);
		}
		synchronized (this)
		{
			_focusListener = null;
			_focusOperation = null;
		}
	}

	@Override
	public Entity getEntity()
	{
		return _collectionElement.getContentElement();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Called with this locked.
	 */
	private void enqueue(ArticleDownloadRequest request)
	{
		// The handler is registered both on the request and on the operation's removed signal;
		// cancelRequest and onOperationDone remove the signal registration.
		request.setStateChangedHandler(_operationRemovedHandler);
		request.operation.getRemovedSignal().add(_operationRemovedHandler);
		_queuedTasks.add(ArticleDownloadFutureTask.create(request));
		setHasPendingDownloads(true);
		DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Queued download %s (fragment:%s)", request.operation, _isFragmentDownloadManager);
	}

	/**
	 * Pauses a running request and puts a fresh task for it back into the queue. Called with this
	 * locked.
	 */
	private void requeue(ArticleDownloadFutureTask running)
	{
		_runningTasks.remove(running);
		// Pausing keeps the operation's progress, and the clone added below resumes it when
		// scheduled again.
		running.request.operation.pause();
		running.cancel(true);
		// A task whose operation already finished is not requeued; onOperationDone drops its
		// request.
		if (!running.request.operation.isDone())
		{
			_queuedTasks.add(running.clone());
		}
	}

	private void cancelRequest(ArticleDownloadRequest request)
	{
		if (request == null)
		{
			return;
		}
		synchronized (this)
		{
			// Copies are iterated because matching tasks are removed inside the loop, and every
			// task of the request is dropped, queued or running.
			for (ArticleDownloadFutureTask task : new ArrayList<ArticleDownloadFutureTask>(_queuedTasks))
			{
				if (task.request == request)
				{
					_queuedTasks.remove(task);
				}
			}
			for (ArticleDownloadFutureTask task : new ArrayList<ArticleDownloadFutureTask>(_runningTasks))
			{
				if (task.request == request)
				{
					_runningTasks.remove(task);
					task.cancel(true);
				}
			}
			// The handler is detached before the cancel, so cancelling does not reach
			// onOperationDone through the removed signal.
			request.operation.getRemovedSignal().remove(_operationRemovedHandler);
			updatePendingDownloads();
		}
		// The operation is cancelled outside the lock.
		request.operation.cancel();
		scheduleDownloads();
		updateFocusOperation();
	}

	private void onOperationDone(Operation<OperationProgress> operation)
	{
		synchronized (this)
		{
			// Requests are found by operation identity because the handler receives only the
			// operation, not its key.
			operation.getRemovedSignal().remove(_operationRemovedHandler);
			removeRequestOf(_articleRequests, operation);
			removeRequestOf(_tileRequests, operation);
			// Only queued tasks are dropped here; a running task leaves _runningTasks when its
			// runnable returns in scheduleDownloads.
			for (ArticleDownloadFutureTask task : new ArrayList<ArticleDownloadFutureTask>(_queuedTasks))
			{
				if (task.request.operation == operation)
				{
					_queuedTasks.remove(task);
				}
			}
			updatePendingDownloads();
		}
		scheduleDownloads();
		updateFocusOperation();
	}

	private static <K> void removeRequestOf(Map<K, ArticleDownloadRequest> requests, Operation<OperationProgress> operation)
	{
		// Iterates a copy of the entries so that removing inside the loop does not disturb the
		// iteration.
		for (Map.Entry<K, ArticleDownloadRequest> entry : new ArrayList<Map.Entry<K, ArticleDownloadRequest>>(requests.entrySet()))
		{
			if (entry.getValue().operation == operation)
			{
				requests.remove(entry.getKey());
			}
		}
	}

	/**
	 * Called with this locked.
	 */
	private void updatePendingDownloads()
	{
		// Pending means any request is still known, running or waiting.
		setHasPendingDownloads(!_articleRequests.isEmpty() || !_tileRequests.isEmpty());
	}

	/**
	 * Starts the nearest waiting requests while fewer than MAX_RUNNING_DOWNLOADS run and no blocker
	 * exists.
	 */
	private void scheduleDownloads()
	{
		List<ArticleDownloadFutureTask> toRun = new ArrayList<ArticleDownloadFutureTask>();
		synchronized (this)
		{
			// Any blocker, whatever its pauseRunning value, stops all new starts.
			if (!_downloadBlockers.isEmpty())
			{
				return;
			}
			int focusIndex = getFocusIndex();
			// Example: one running and three queued means exactly one more is taken, the one
			// nearest the focus.
			while (_runningTasks.size() < MAX_RUNNING_DOWNLOADS && !_queuedTasks.isEmpty())
			{
				ArticleDownloadFutureTask task = nearestQueuedTask(focusIndex);
				_queuedTasks.remove(task);
				_runningTasks.add(task);
				toRun.add(task);
			}
		}
		for (final ArticleDownloadFutureTask task : toRun)
		{
			// Tasks run on the executor outside the lock; each waits for its operation, so it
			// holds an executor thread until the operation ends.
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					task.run();
					boolean wasRunning;
					synchronized (CollectionDownloadManager.this)
					{
						// Only a task still in the running set frees a slot here; tasks already
						// removed by requeue or cancelRequest are left to those paths, so no
						// second scheduling happens for them.
						wasRunning = _runningTasks.remove(task);
					}
					if (wasRunning)
					{
						scheduleDownloads();
					}
				}
			});
		}
	}

	/**
	 * Called with this locked. Tiles go before articles at the same distance.
	 */
	private ArticleDownloadFutureTask nearestQueuedTask(int focusIndex)
	{
		ArticleDownloadFutureTask nearest = null;
		for (ArticleDownloadFutureTask task : _queuedTasks)
		{
			// Ties at equal distance go to a tile over an article, and among equals of the same
			// type the first queued wins, since replacing needs a strictly smaller distance.
			// Example: focus 3, article at 2 and tile at 4, both distance 1: the tile is picked.
			if (nearest == null || distance(task, focusIndex) < distance(nearest, focusIndex)
					|| (distance(task, focusIndex) == distance(nearest, focusIndex)
						&& task.request.type == ArticleDownloadFutureTask.DownloadTaskType.TILE
						&& nearest.request.type != ArticleDownloadFutureTask.DownloadTaskType.TILE))
			{
				nearest = task;
			}
		}
		return nearest;
	}

	private static int distance(ArticleDownloadFutureTask task, int focusIndex)
	{
		return Math.abs(task.request.viewableIndex - focusIndex);
	}

	/**
	 * The viewable index of the focused element; 0 when there is no position (as when pinning), so
	 * requests run in collection order.
	 */
	private int getFocusIndex()
	{
		CollectionScrollPosition position = _scrollPositionManager == null ? null : _scrollPositionManager.getScrollPosition();
		// A negative focus index is raised to 0.
		return position == null ? 0 : Math.max(0, position.getFocusIndex());
	}

	private void updateFocusOperation()
	{
		FocusOperationChangedListener listener;
		Operation<OperationProgress> focusOperation = null;
		synchronized (this)
		{
			if (_focusListener == null)
			{
				return;
			}
			int focusIndex = getFocusIndex();
			// Only article requests can become the focus operation, and tiles are never reported;
			// with several at the focus index, the first in map order wins.
			for (ArticleDownloadRequest request : _articleRequests.values())
			{
				if (request.viewableIndex == focusIndex)
				{
					focusOperation = request.operation;
					break;
				}
			}
			// Compared by identity, so an unchanged operation is not reported again.
			if (focusOperation == _focusOperation)
			{
				return;
			}
			_focusOperation = focusOperation;
			listener = _focusListener;
		}
		// The listener is called outside the lock.
		listener.onFocusOperationChanged(focusOperation);
	}

	private static boolean areTileFilesPresent(Article article, Tile tile)
	{
		for (Asset asset : tile.getTileData().getAssets())
		{
			// Each asset source is resolved against the article root, and the first missing file
			// ends the check.
			if (!new File(article.getRoot(), asset.source).exists())
			{
				return false;
			}
		}
		return true;
	}
}
