/*
 * Holds everything one queued article download needs: its task type, the collection element and
 * article, the position in the viewable list, an optional tile, and the operation to run. Every
 * field is final except the viewable index and the one-time state-changed handler.
 */
package wsk.key.p12.operation.article;

import java.util.TreeMap;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.signal.Signal;

class ArticleDownloadRequest {
	/**
	 * Sorted by integer key, so iteration yields child tasks in ascending key order; it starts
	 * empty.
	 */
	public final TreeMap<Integer, ArticleDownloadFutureTask> subtree;
	public final ArticleDownloadFutureTask.DownloadTaskType type;
	public final CollectionElement collectionElement;
	public final Article article;
	/**
	 * The only mutable public field; volatile makes a new index written on one thread visible to
	 * readers on another.
	 */
	public volatile int viewableIndex;
	/**
	 * May be null; ArticleDownloadFutureTask.toString checks for that case.
	 */
	public final Tile tile;
	public final Operation<OperationProgress> operation;
	private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

	public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement,
			Article article, int viewableIndex, Tile tile, Operation<OperationProgress> operation) {
		this.subtree = new TreeMap<Integer, ArticleDownloadFutureTask>();
		this.type = type;
		this.collectionElement = collectionElement;
		this.article = article;

		this.viewableIndex = viewableIndex;
		this.tile = tile;
		this.operation = operation;
	}

	/**
	 * One-shot setter: a second call with a non-null handler already stored throws
	 * IllegalStateException. Passing null leaves the field unset, so a later call still succeeds.
	 */
	public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> stateChangedHandler) {
		if (this.stateChangedHandler != null)
			throw new IllegalStateException("Only set the state changed handler once");
		this.stateChangedHandler = stateChangedHandler;
	}
}
