/*
 * Holds the content fields for a banner, plus the action taken when it is tapped.
 */
package wsk.key.p12.model.vo;

public class BannerDescriptor extends ContentDescriptor {
	public String tapAction;
}
