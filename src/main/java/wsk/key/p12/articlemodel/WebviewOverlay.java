/*
 * Carries the settings a tile's web view is set up with. All of them are fixed at construction
 * except the uri, which is transient and serialized by hand as a string after the default fields.
 */
package wsk.key.p12.articlemodel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import android.net.Uri;

/**
 * A web view placed on a tile, showing a local page of the article or a remote one.
 */
public class WebviewOverlay extends Overlay
{
	private static final long serialVersionUID = 1L;

	/**
	 * Uri is not Serializable; it is written as its string form.
	 */
	public transient Uri uri;
	public final boolean scaleContentToFit;
	public final boolean useTransparentBackground;
	public final boolean userInteractionEnabled;
	public final boolean autoStart;
	/**
	 * Delay in milliseconds before an auto-started overlay loads.
	 */
	public final int autoStartDelay;
	public final boolean isTrustedContent;
	public final String contentDescriptionForAutomation;

	/**
	 * Arguments are stored without checks; a negative delay or a null description passes through
	 * as given.
	 */
	public WebviewOverlay(String id, List<Asset> assets, Uri uri, boolean scaleContentToFit, boolean useTransparentBackground,
			boolean userInteractionEnabled, boolean autoStart, int autoStartDelay, boolean isTrustedContent,
			String contentDescriptionForAutomation)
	{
		super(id, assets);
		this.uri = uri;
		this.scaleContentToFit = scaleContentToFit;
		this.useTransparentBackground = useTransparentBackground;
		this.userInteractionEnabled = userInteractionEnabled;
		this.autoStart = autoStart;
		this.autoStartDelay = autoStartDelay;
		this.isTrustedContent = isTrustedContent;
		this.contentDescriptionForAutomation = contentDescriptionForAutomation;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// Written after defaultWriteObject so that readObject, which reads the string at the same
		// position, gets the uri and not another field.
		out.writeObject(uri == null ? null : uri.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String uriString = (String) in.readObject();
		// A null string round-trips to a null uri; any other string is parsed with Uri.parse.
		uri = uriString == null ? null : Uri.parse(uriString);
	}
}
