/*
 * Holds the display and advertising fields common to every kind of content. isAd is a Boolean, so
 * null marks a missing value as distinct from false.
 */
package wsk.key.p12.model.vo;

import java.util.List;

/**
 * Fields shared by collections, articles and banners.
 */
public class ContentDescriptor extends EntityDescriptor {
	public String title;
	public String shortTitle;
	public String category;
	public String longAbstract;
	public String shortAbstract;
	public String department;
	public String author;
	public String authorUrl;
	public Boolean isAd;
	public String adType;
	public String adCategory;
	public String advertiser;
	public String importance;
	public String socialShareUrl;
	public List<String> productIds;
}
