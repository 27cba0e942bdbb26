package wsk.key.p12.entitlement;

import java.util.HashSet;
import java.util.Set;

/**
 * Plain holder of public fields. Until filled, preview is disabled, the threshold and remaining
 * count are zero, and consumedPreviews starts as an empty set, not null.
 */
public class ArticlePreviewResponse extends EntitlementResponse
{
	/**
	 * {@code true} if metered preview is enabled in this app, otherwise {@code false}.
	 */
	public boolean enabled = false;
	
	/**
	 * The period for the metered preview as a string. While the period defines the length 
	 * of time within which articles can be previewed, the threshold determines how many 
	 * preview articles are allowed.
	 */
	public String period = null;
	
	/**
	 * The number of articles a user can preview within a given period.
	 */
	public int threshold = 0;
	
	/**
	 * Timestamp at which the next {@link #period} starts.
	 */
	public long nextPeriodStart = 0;
	
	/**
	 * The number of remaining preview articles available to the user during the current period of time.
	 */
	public int remainingPreviews = 0;
	
	/**
	 * The previews already consumed by the user.
	 */
	public Set<String> consumedPreviews = new HashSet<String>();
}
