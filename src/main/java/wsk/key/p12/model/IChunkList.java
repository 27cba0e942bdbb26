/*
 * Contract for an ordered group of paged chunks: list them, find the chunk with no previous page,
 * load a chunk for a target, merge overlapping chunks, and signal merges as a change from an old
 * chunk to a new one.
 */
package wsk.key.p12.model;

import java.util.List;

import wsk.key.p12.collectionview.controller.LoadAtTarget;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;

public abstract interface IChunkList {
	public abstract List<ISignalingPagedChunk> getChunks();

	public abstract ISignalingPagedChunk getLeadingChunk();

	public abstract ISignalingPagedChunk loadAt( LoadAtTarget loadAtTarget )
		throws Throwable;

	public abstract void mergeChunkIfOverlapped( ISignalingPagedChunk chunk,
		ISignalingPagedChunk.LoadMoreOption option );

	public abstract Signal<PropertyChange<IChunkList>> getChunkMergedSignal();
}
