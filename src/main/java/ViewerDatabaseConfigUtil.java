/*
 * Writes an ORMLite table configuration file for a fixed set of model and join classes, run as a
 * standalone main program rather than from the app. main passes the CLASSES array to the inherited
 * writeConfigFile helper, which produces ormlite_config.txt.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import wsk.key.p12.entitlement.Entitlement;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Banner;
import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.FilteredCollectionData;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.PagedChunk;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.Tile;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.LayoutCardTemplate;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.preflight.MasterAccount;

/**
 * Generates the ORMLite table configuration for the persisted model classes.
 */
public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Every class that should get an entry in the generated config must be listed here; a class
	 * left out gets no table configuration from this run.
	 */
	private static final Class<?>[] CLASSES =
		new Class<?>[] {
			Article.class,
			ArticleSharedResource.class, 
			Banner.class,
			CardTemplate.class,
			Collection.class,
			CollectionElement.class,
			Entitlement.class,
			FilteredCollectionData.class,
			Layout.class,
			LayoutCardTemplate.class,
			MasterAccount.class,
			Publication.class,
			PagedChunk.class,
			SharedResource.class,
			Tile.class,
			UnversionedReference.class,
		};

	/**
	 * This generates the config file.
	 */
	public static void main(String[] args) throws Exception {
		// The inherited helper decides where the named file is written, and any exception it
		// throws leaves main unhandled.
		writeConfigFile("ormlite_config.txt", CLASSES);
	}
}
