/*
 * Lists the downsampled renditions of an image link, keyed by size.
 */
package wsk.key.p12.model.vo;

import java.util.HashMap;

public class DownSamplesLinkDescriptor {
	/** Image size to href. */
	public HashMap<Integer, String> downSamples;
}
