/*
 * Holds what every overlay subclass shares, an id and an asset list. A null list is replaced by an
 * empty one, so TileData.getAssets can add it without a check.
 */
package wsk.key.p12.articlemodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An interactive element placed on a tile of an article. Its assets are the local files it needs,
 * which are downloaded together with the tile.
 */
public abstract class Overlay implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final String id;
	public final List<Asset> assets;

	protected Overlay(String id, List<Asset> assets)
	{
		this.id = id;
		this.assets = assets != null ? assets : new ArrayList<Asset>();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
