/*
 * Adds no fields; only the type marks the asset, and it serializes exactly as Asset does.
 */
package wsk.key.p12.articlemodel;

import android.net.Uri;

/**
 * An asset that is an HTML page shown in a web view rather than an image.
 */
public class HtmlAsset extends Asset
{
	private static final long serialVersionUID = 1L;

	public HtmlAsset(String source, Dimension size, Uri uri)
	{
		super(source, size, uri);
	}
}
