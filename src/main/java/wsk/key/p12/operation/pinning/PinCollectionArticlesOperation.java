/*
 * Pins a collection's articles: doWork walks every chunk of the FilteredCollection, registers a
 * purge blocker and requests a download for each Article element, then blocks on a CountDownLatch
 * until each distinct download operation is done. One shared handler, attached to each download's
 * removed signal and also called directly once, tracks completions through the pending map, counts
 * the latch down, reports progress and, on some failures, marks the pin aborted and tears down the
 * download manager. Pause and resume add and remove a download blocker keyed on this operation,
 * and a successful cancel purges and destroys the download manager.
 */
package wsk.key.p12.operation.pinning;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.collectionview.controller.CollectionScrollPositionManager;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.article.CollectionDownloadManager;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.ExceptionUtils;

public class PinCollectionArticlesOperation extends Operation<OperationProgress>
{
	@Inject ExceptionUtils	_exceptionUtils;
	@Inject PurgeManager	_purgeManager;

	/**
	 * Maps each download operation to its article; removing an entry is what makes a completion
	 * count once, and a concurrent map lets the handler remove entries while doWork is iterating
	 * keySet.
	 */
	private final Map<Operation, Article>	_pendingDownloadOperations	= new ConcurrentHashMap<Operation, Article>();
	private final FilteredCollection		_collection;

	private final String					_collectionId;
	/**
	 * Created in doWork before any handler is attached, so the handler never reads it as null.
	 */
	private volatile CountDownLatch			_latch			= null;
	private PinOperationProgress			_pinProgress	= null;

	/**
	 * Set by the handler when a failure is classed as fatal for the whole pin; it suppresses the
	 * set-pinned-with-error step after the latch opens.
	 */
	private volatile boolean				_aborted		= false;

	private final CollectionDownloadManager	_downloadManager;

	private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>()
																										{
																											@Override
																											public void onDispatch(
																													Operation<OperationProgress> operation)
																											{
																												// Operations that are not or no longer pending are
																												// ignored, which also covers a signal arriving after
																												// the manual dispatch already counted a finished
																												// operation.
																												if (!_pendingDownloadOperations.containsKey(operation)) return;
																												OperationState state = operation.getState();
																												switch (state)
																												{
																													// A failed download also sets this operation FAILED;
																													// with no break, execution continues into the
																													// logging shared with the other states.
																													case FAILED:
																														Throwable throwable = operation.getThrowable();
																														if (throwable instanceof IOException)
																														{
																															throwable = _exceptionUtils
																																	.convertIOException((IOException) throwable);
																														}
																														if (throwable instanceof DistributionException)
																														{
																															DistributionException de = (DistributionException) throwable;
																															ViewerExceptionCode errorCode = de
																																	.getErrorCode();
																															int responseCode = de
																																	.getResponseCode();
																															// Aborts only on no network, no space, or a bad
																															// response with status 500 or higher; a BAD_RESPONSE
																															// with 404 still fails the pin but leaves _aborted
																															// false, so the with-error step runs later.
																															if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE
																																	|| errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD
																																	|| (errorCode == ViewerExceptionCode.BAD_RESPONSE && responseCode >= 500))
																															{
																																_aborted = true;
																															}
																														}
																														setState(OperationState.FAILED, throwable);
																														if (_aborted)
																														{
																															_downloadManager
																																	.purgeAndDestroy();
																														}
																													case COMPLETED:
																													case CANCELLED:
																													case ACTIVE:
																													case PAUSED:
																														Article article = _pendingDownloadOperations
																																.get(operation);
																														DpsLog.v(DpsLogCategory.PINNING,
																																"Status of pin Operation changed to %s for Article %s",
																																state,
																																article.getId());
																														break;
																												}

																												if (operation.isDone())
																												{
																													// A null result means another call already removed
																													// and counted this operation, so the latch drops at
																													// most once per operation.
																													if (_pendingDownloadOperations
																															.remove(operation) == null) return;
																													_latch.countDown();
																													if (operation
																															.getState() == OperationState.COMPLETED)
																													{
																														// Progress is max minus the latch count, so failed
																														// and cancelled downloads are included once a later
																														// completion arrives; with max 10 and 7 left,
																														// progress becomes 3.
																														_pinProgress
																																.setCurrentProgress(_pinProgress
																																		.getMaxProgress()
																																		- _latch.getCount());
																														updateProgress(_pinProgress);
																													}
																												}
																											}
																										};


	public PinCollectionArticlesOperation(CollectionElement collectionElement,
			FilteredCollection collection, SignalFactory signalFactory)
	{
		super(false);

		_isCancelable = true;
		_isPausable = true;

		_collection = collection;
		_collectionId = _collection.getId();

		CollectionScrollPositionManager scrollPositionManager = new CollectionScrollPositionManager(
				collectionElement, collection, CollectionScrollPositionManager.ScrollPositionManagerMode.PINNING,
				signalFactory, false);
		_downloadManager = new CollectionDownloadManager(collectionElement, false,
				scrollPositionManager, signalFactory);
	}


	@Override
	protected void doWork() throws Throwable
	{
		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		// The blocker on these chunks stays in place until every request is queued and every
		// handler attached, and is removed just before waiting.
		_downloadManager.addDownloadBlocker(chunks, false);
		for (ISignalingPagedChunk chunk : chunks)
		{
			List<CollectionElement> collectionElements = chunk.getElementsClone();
			// Counts viewable elements from 0 and restarts in each chunk; a non-viewable element
			// gets the index of the last viewable one before it, or -1, so viewable, hidden,
			// viewable yields 0, 0, 1.
			int viewableIndex = -1;
			for (CollectionElement collectionElement : collectionElements)
			{
				// Let the purge or pinning operation be interrupted at any time from the caller.
				checkForInterruption();

				if (collectionElement.isViewable())
				{
					viewableIndex++;
				}

				ContentElement contentElement = collectionElement.getContentElement();
				if (contentElement instanceof Article)
				{
					Article article = (Article) contentElement;
					_purgeManager.registerPurgeBlocker(article, _collection, true);
					Operation operation = _downloadManager.requestArticleDownload(
							_collection, collectionElement, article, viewableIndex, true);
					// If the manager returns the same operation for two articles, the map keeps
					// one entry with the later article, so the latch waits for it once.
					_pendingDownloadOperations.put(operation, article);
				}
			}
		}

		checkForInterruption();

		// Sized after the request loop from the map size; with no articles the count is 0 and
		// await returns at once.
		_latch = new CountDownLatch(_pendingDownloadOperations.size());
		_pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
		updateProgress(_pinProgress);

		for (Operation operation : _pendingDownloadOperations.keySet())
		{
			operation.getRemovedSignal().add(_downloadOperationRemovedHandler);

			// Dispatch manually in case the download finished before the handler was added.
			_downloadOperationRemovedHandler.onDispatch(operation);
		}

		_downloadManager.removeDownloadBlocker(chunks);

		_latch.await();

		// Only a failure that did not abort leads to the with-error pin operation, which runs
		// synchronously so doWork ends after it completes.
		if (getState() == OperationState.FAILED && !_aborted)
		{
			Operation operation = _collection.getOrCreateSetPinnedWithErrorOperation();
			operation.start();
			operation.waitForCompletion();
		}
	}


	@Override
	public boolean cancel()
	{
		boolean cancelled;
		// The download manager is purged and destroyed only when the base class accepted the
		// cancel.
		if (super.cancel())
		{
			_downloadManager.purgeAndDestroy();
			cancelled = true;
		}
		else
		{
			cancelled = false;
		}
		return cancelled;
	}


	@Override
	public boolean pause()
	{
		boolean paused = false;
		if (super.pause())
		{
			// The blocker is keyed on this operation, matching the removal in resume.
			_downloadManager.addDownloadBlocker(this, false);
			paused = true;
		}
		return paused;
	}


	@Override
	public boolean resume()
	{
		boolean resumed;
		if (super.resume())
		{
			_downloadManager.removeDownloadBlocker(this);
			resumed = true;
		}
		else
		{
			resumed = false;
		}
		return resumed;
	}


	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}
}
