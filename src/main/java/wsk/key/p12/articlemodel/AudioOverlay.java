/*
 * Overlay's id and assets are written by Overlay's own default serialization. This class then
 * writes autoStart and appends the uri string, and reading must consume that string in the same
 * place.
 */
package wsk.key.p12.articlemodel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import android.net.Uri;

/**
 * A audio overlay. Its uri is the local file of the audio when the audio is part of the
 * article, otherwise the remote location.
 */
public class AudioOverlay extends Overlay
{
	private static final long serialVersionUID = 1L;

	/**
	 * Uri is not Serializable; it is written as its string form.
	 */
	public transient Uri uri;
	public final boolean autoStart;

	public AudioOverlay(String id, List<Asset> assets, Uri uri, boolean autoStart)
	{
		super(id, assets);
		this.uri = uri;
		this.autoStart = autoStart;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// A null uri is written as null and read back as null rather than being parsed.
		out.writeObject(uri == null ? null : uri.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String uriString = (String) in.readObject();
		uri = uriString == null ? null : Uri.parse(uriString);
	}
}
