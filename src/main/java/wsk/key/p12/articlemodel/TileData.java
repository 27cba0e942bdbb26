/*
 * Holds a tile's parsed parts. Its serialization writes the default fields and then the bounds by
 * hand, and getAssets flattens the tile's files into one list.
 */
package wsk.key.p12.articlemodel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Rect;

/**
 * The parsed content of one tile of an article: its bounds in article coordinates, its main asset
 * (an image or an HtmlAsset), its browse thumbnail and its overlays.
 */
public class TileData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Rect is not Serializable; it is written as its four edges.
	 */
	public transient Rect bounds;
	public final Asset content;
	public final Asset browseThumbnail;
	public final List<Overlay> overlays;

	public TileData(Rect bounds, Asset content, Asset browseThumbnail, List<Overlay> overlays)
	{
		this.bounds = bounds;
		this.content = content;
		this.browseThumbnail = browseThumbnail;
		// A null overlay list becomes empty so getAssets can iterate without a check.
		this.overlays = overlays != null ? overlays : new ArrayList<Overlay>();
	}

	/**
	 * @return every asset the tile needs on disk: content, thumbnail and the overlays' assets
	 */
	public List<Asset> getAssets()
	{
		// Built fresh on each call in the order content, thumbnail, then overlays; an asset listed
		// by two overlays appears twice, since duplicates are not removed.
		List<Asset> assets = new ArrayList<Asset>();
		if (content != null)
		{
			assets.add(content);
		}
		if (browseThumbnail != null)
		{
			assets.add(browseThumbnail);
		}
		for (Overlay overlay : overlays)
		{
			assets.addAll(overlay.assets);
		}
		return assets;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// The presence flag comes first so readObject knows whether four edges follow; without it
		// a null Rect could not be told apart.
		out.writeBoolean(bounds != null);
		if (bounds != null)
		{
			out.writeInt(bounds.left);
			out.writeInt(bounds.top);
			out.writeInt(bounds.right);
			out.writeInt(bounds.bottom);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (in.readBoolean())
		{
			// Java evaluates arguments left to right, so the ints come back as left, top, right,
			// bottom, in the order they were written.
			bounds = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}
	}
}
