/*
 * Serialized by default field writing plus a custom step for the uri: writeObject appends the uri
 * as a string, or null, after the other fields, and readObject reads it back in the same position
 * and parses it.
 */
package wsk.key.p12.articlemodel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import android.net.Uri;

/**
 * A file of an article: its source path as listed in the manifest (relative to the article root),
 * its pixel size when known, and the local uri of the installed file.
 */
public class Asset implements Serializable
{
	/**
	 * Fixed so that stored assets stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public final String source;
	public final Dimension size;
	/**
	 * Uri is not Serializable; it is written as its string form.
	 */
	public transient Uri uri;

	public Asset(String source, Dimension size, Uri uri)
	{
		this.source = source;
		this.size = size;
		this.uri = uri;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(uri == null ? null : uri.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String uriString = (String) in.readObject();
		uri = uriString == null ? null : Uri.parse(uriString);
	}

	@Override
	public String toString()
	{
		// A missing size prints as "null"; a subclass such as HtmlAsset prints its own simple
		// name.
		return getClass().getSimpleName() + "[" + source + ", " + size + "]";
	}
}
