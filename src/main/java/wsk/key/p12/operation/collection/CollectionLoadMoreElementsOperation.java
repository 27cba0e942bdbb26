/*
 * Background operation that hands its own modification key and the direction option to the chunk's
 * loadMore. The option value also names the thread.
 */
package wsk.key.p12.operation.collection;

import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

/**
 * Loads the next or previous page of a chunk, using the chunk's modification key.
 */
public class CollectionLoadMoreElementsOperation extends Operation<OperationProgress>
{
	private final ISignalingPagedChunk _chunk;
	private final ISignalingPagedChunk.LoadMoreOption _option;

	public CollectionLoadMoreElementsOperation(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option)
	{
		super(true);
		_isCancelable = true;
		_chunk = chunk;
		_option = option;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// _key is this operation's own key, inherited from Operation; the chunk receives it with
		// every call.
		_chunk.loadMore(_key, _option);
	}

	@Override
	public String getThreadDescription()
	{
		return "CollectionLoadMoreElements " + _option;
	}
}
