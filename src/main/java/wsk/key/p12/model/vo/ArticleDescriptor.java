/*
 * Holds the fields that only articles carry, on top of the shared content fields. The wrapper
 * Boolean fields stay null unless set.
 */
package wsk.key.p12.model.vo;

import java.io.File;
import java.util.List;

public class ArticleDescriptor extends ContentDescriptor {
	public List<String> keywords;
	/** "free", "metered" or "protected". */
	public String accessState;
	public Boolean includeInHome;
	public Boolean hideFromBrowsePage;
	public Boolean isMigrated;
	/**
	 * Set in code for sideloaded articles: the folder that already holds the article files.
	 */
	public File root;
	public boolean isLegacyFolioFormat;
}
