package wsk.key.p12.socialshare;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service that provides social share functionality throughout the application
 */
@Singleton
public class SocialShareService {

	/**
	 * Dagger builds the single instance through this no-argument injectable constructor.
	 */
	@Inject
	public SocialShareService() {
		super();
	}
	
}
