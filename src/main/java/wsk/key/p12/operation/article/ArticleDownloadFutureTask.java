/*
 * Wraps an ArticleDownloadRequest's operation in a FutureTask. When run, the task resumes that
 * operation, blocks until it completes and yields the operation itself as the result. The request
 * stays reachable on the task, and cloning builds a new task around the same request.
 */
package wsk.key.p12.operation.article;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable {

	public static enum DownloadTaskType {
		ARTICLE, TILE, TILE_CONTAINER;
	}

	/**
	 * Shared with any clone, so every task built from this request drives the same operation.
	 */
	final public ArticleDownloadRequest request;

	private ArticleDownloadFutureTask(final ArticleDownloadRequest request,
			Callable<Operation<OperationProgress>> callable) {
		super(callable);
		this.request = request;
	}

	@Override
	public String toString() {
		// Example: article "a1", chunk id 3, viewable index 2 and a tile with index 5 of type TILE
		// render as [article:a1, articleIndex:3.2, tile.index:5, type:TILE]; without a tile the
		// tile.index part is omitted.
		return "[article:" + request.article.getId()
				+ ", articleIndex:" + request.collectionElement.getChunkId()
				+ "." + request.viewableIndex
				+ ((request.tile == null) ? "" : ", tile.index:" + request.tile.getIndex())
				+ ", type:" + request.type + "]";
	}

	public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
		Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {

			@Override
			public Operation<OperationProgress> call() throws Exception {
				// If the wait is interrupted, it ends early and the operation is returned in
				// whatever state it has reached.
				try {
					request.operation.resume();
					request.operation.waitForCompletion();
				} catch (InterruptedException e) {
					// Interruption is ignored; the operation is returned as is
				}
				return request.operation;
			}
		};

		return new ArticleDownloadFutureTask(request, callable);
	}

	@Override
	public ArticleDownloadFutureTask clone() {
		// A FutureTask runs only once, so cloning creates a new, unrun task instead of copying
		// this one's completion state.
		return create(request);
	}
}
