/*
 * Downloads an article's manifest.json. doWork builds the delivery URL from the article's content
 * href. For protected articles it looks up an existing entitlement covering the collection's and
 * article's product IDs and turns it into three request headers. It then calls the parent doWork.
 * startDownloads reads the URL and headers that doWork stored, so it depends on doWork having run
 * first. Failures are logged locally and reported as an ArticleDownloadError client event.
 */
package wsk.key.p12.operation.article;

import android.util.Base64;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.downloadmanager.DpsDownloadManager;
import wsk.key.p12.downloadmanager.DpsDownloadTask;
import wsk.key.p12.entitlement.Entitlement;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Downloads the manifest.json file for a given {@link wsk.key.p12.model.Article}.<br/>
 * <br/><br/>
 * If the Article is protected, the operation looks up an existing entitlement
 * for the product ids of the {@link Collection} and the {@link Article}
 * and adds the corresponding entitlement headers to the manifest.json download request.
 * It is assumed that the {@link Collection} passed to the constructor corresponds to the {@link Article}.
 *
 */
public class ManifestJsonDownloadOperation extends AbstractArticleDownloadOperation
{
    /**
     * Read only in doWork, for protected articles.
     */
    @Inject EntitlementService _entitlementService;

    /**
     * Set by doWork and read by startDownloads; it stays null if startDownloads runs first.
     */
    private String _manifestJsonUrl = null;
    /**
     * Starts as an empty list on every doWork run, so headers from an earlier run are not carried
     * over.
     */
    private List<NameValuePair> _headers = null;

    protected final Article _article;
    protected final Collection _collection;

    public ManifestJsonDownloadOperation( final Article article, final Collection collection, final DpsDownloadManager downloadManager, final ThreadUtils threadUtils, final SettingsService settingsService ) throws IOException
    {
        super( article, null, downloadManager, threadUtils, null, settingsService, false );
        _article = article;
        _collection = collection;
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.article.AbstractArticleDownloadOperation
     * #getOperationProgress(java.util.HashMap)
     */
    @Override
    protected OperationProgress getOperationProgress( final HashMap<File, DpsDownloadTask> pendingDownloads )
    {
        return null;
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.article.AbstractArticleDownloadOperation#doWork()
     */
    @Override
    public void doWork() throws Throwable
    {
        // Stops before any URL is built if the operation was already interrupted.
        checkForInterruption();

        // A null result means the article has no content href yet, which usually means its
        // metadata was never refreshed.
        _manifestJsonUrl = _settingsService.createDeliveryUrl( _article.getContentHref() );

        if( null == _manifestJsonUrl )
        {
            throw new IllegalStateException( "Missing manifest json url. Was an article refresh operation performed?" );
        }

        // Unprotected articles, and protected ones without a usable entitlement, download with
        // this list left empty.
        _headers = new ArrayList<NameValuePair>();

        // Add entitlements if necessary
        if( AccessState.PROTECTED == _article.getAccessState() )
        {
            // Collection product IDs come first, then the article's, and duplicates are kept. For
            // example, collection [A] and article [A, B] give [A, A, B].
            final Entitlement entitlement =
                _entitlementService.getExistingEntitlement(
                    Lists.newArrayList(
                        Iterables.concat(
                            _collection.getProductIds(),
                            _article.getProductIds() ) ) );

            // If no entitlement is found, or the found one is not an entitlement, no headers are
            // added and the download still goes ahead without them.
            if( null != entitlement && entitlement.isEntitlement() )
            {
                _headers.add( new BasicNameValuePair( "x-es-signature", entitlement.getSignature() ) );
                _headers.add( new BasicNameValuePair( "x-es-signing-key-id", entitlement.getSigningKeyId() ) );
                // NO_WRAP keeps the encoded ticket on one line. Default flags would insert line
                // breaks every 76 output characters, and those are not valid inside an HTTP header
                // value.
                _headers.add( new BasicNameValuePair( "x-es-ticket",
                    Base64.encodeToString( entitlement.getAccessTicket().getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP ) ) );
            }

        }

        // Called last so that the URL and headers are already set when the parent's work starts.
        super.doWork();
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.article.AbstractArticleDownloadOperation#prepareDownloads()
     */
    @Override
    protected void prepareDownloads() throws Exception
    {
        // Unused
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.article.AbstractArticleDownloadOperation#startDownloads()
     */
    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d( DpsLogCategory.SHARED_RESOURCE,
            "Beginning manifest json download for article:%s", _article.getId() );

        // Passes the stored URL and headers along with the article's temporary and final root
        // directories and the target file name.
        prepareAndStartDownload( _manifestJsonUrl, _article.getTempRoot(), _article.getRoot(), "manifest.json",
            null, _headers, true );
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.article.AbstractArticleDownloadOperation#onOperationSuccess()
     */
    @Override
    protected void onOperationSuccess()
    {
        DpsLog.d( DpsLogCategory.SHARED_RESOURCE,
            "Successful manifest json download for article:%s", _article.getId() );
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.article.AbstractArticleDownloadOperation#onOperationFailure()
     */
    @Override
    protected void onOperationFailure()
    {
        // The same message goes to the local warning log and to the logging service event.
        final String errorMessage = "Failed manifest json download for article: " + _article.getId();

        DpsLog.w( DpsLogCategory.SHARED_RESOURCE, errorMessage );

        // Reported under the article ID so the failure can be tied to that article.
        _loggingService.createLogBuilder()
        .setEntityId( _article.getId() )
        .setClientEvent( LoggingService.ClientEvent.ArticleDownloadError )
        .setMessage( errorMessage )
        .send();
    }
}
