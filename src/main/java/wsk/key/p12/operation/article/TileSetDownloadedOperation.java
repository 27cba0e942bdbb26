/*
 * Operation whose work is only to set a tile's installed flag under its own modification key and
 * persist it; nothing is fetched, and the thread is labelled with the article's id.
 */
package wsk.key.p12.operation.article;

import wsk.key.p12.model.Article;
import wsk.key.p12.model.Tile;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;

/**
 * Marks a tile installed whose files are already on disk, without downloading anything.
 */
public class TileSetDownloadedOperation extends Operation<OperationProgress>
{
	private final Article _article;
	private final Tile _tile;

	public TileSetDownloadedOperation(Article article, Tile tile)
	{
		super(true);
		_isCancelable = true;
		_article = article;
		_tile = tile;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// The operation's own _key is used, the same key a download operation would use for this
		// step.
		_tile.setInstalled(_key, true);
		_tile.persist();
	}

	@Override
	public String getThreadDescription()
	{
		return _article.getId();
	}
}
