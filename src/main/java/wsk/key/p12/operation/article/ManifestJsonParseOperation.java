/*
 * Links an article to the shared resources listed in its manifest.json. The manifest is parsed
 * from the file under the article root, unless the article already holds a parsed descriptor. For
 * each shared resource not yet mapped, the operation fetches that resource's descriptor over HTTP,
 * then gets or creates and persists the SharedResource model. Under a database lock it reuses or
 * creates the ArticleSharedResource join and records it in the manifest's map. Finally it updates
 * the purge blockers for the article's shared resources.
 */
package wsk.key.p12.operation.article;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.articlemodel.parser.ManifestJsonReader;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.model.vo.ManifestJsonDescriptor;
import wsk.key.p12.model.vo.Resource;
import wsk.key.p12.model.vo.SharedResourceDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.factories.StreamFactory;

/**
 * Parses the manifest.json of the contextual {@link wsk.key.p12.model.Article},
 * fetches the descriptors of the shared resources listed in it
 * and associates them to the article.
 *
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress> 
{
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PurgeManager _purgeManager;

    private final Article _article;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public ManifestJsonParseOperation( final Article article, 
        final FileUtils fileUtils,
        final StreamFactory streamFactory,
        final ManifestJsonReader manifestJsonReader) 
    {
        super(false);

        _article = article;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.Operation#doWork()
     */
    @Override
    public void doWork() throws Throwable 
    {
        // The article root is where the download step stores manifest.json; the path is also used
        // in log messages.
        final String basePath = _article.getRoot().getAbsolutePath();

        DpsLog.d( DpsLogCategory.SHARED_RESOURCE, 
            "Beginning manifest json parse for article %s at path %s", 
            _article.getId(), 
            basePath );

        ManifestJsonDescriptor descriptor;

        // Parses only when no descriptor is cached on the article, so repeated runs read the file
        // just once.
        if(null == _article.getManifestJson())
        {
            File manifestJsonFile = 
                _fileUtils.createFile(
                    basePath 
                + File.separatorChar
                + "manifest.json" );

            InputStream isManifestJson = _streamFactory.createFileInputStream(
                manifestJsonFile);

            descriptor = _manifestJsonReader.readManifestJson(isManifestJson);

            // Caching the descriptor also keeps the mapping table that the loop below fills in.
            _article.setManifestJson(descriptor);
        }

        // Read back from the article so that both the cached path and the freshly parsed path
        // continue with the same object.
        final ManifestJsonDescriptor manifest = _article.getManifestJson();

        final List<ArticleSharedResource> articleSharedResources =
            _article.getArticleSharedResources();

        for( final Resource sharedResource : manifest.sharedResources )
        {
            // Resources that already have a join are skipped, so a run after a partial failure
            // fetches only the ones still missing.
            if( !manifest.articleSharedResources.containsKey( sharedResource ) )
            {
                final Request request = _httpUtils.createRequestBuilder()
                    .url( _settingsService.createDeliveryUrl( sharedResource.href ) )
                    .build();

                // A blocking call, so the operation's thread waits for each shared resource in
                // turn.
                final Response response = _httpUtils.getHttpClient().newCall( request ).execute();

                if( !response.isSuccessful() )
                {
                    // The body is closed before throwing so that the failed response does not keep
                    // the connection open.
                    response.body().close();
                    throw new DistributionException( ViewerExceptionCode.BAD_RESPONSE,
                        "Invalid response",
                        null,
                        request.url(),
                        response.code() );
                }

                final SharedResourceDescriptor sharedResourceDescriptor =
                    parseGetSharedResourceResponse( response.body().byteStream() );

                // The descriptor from the server carries only an href, so the publication is taken
                // from the article.
                sharedResourceDescriptor.publicationId = _article.getPublication().getEntityId();

                // Create the shared resource and persist it
                final SharedResource sharedResourceModel = _entityFactory.getOrCreateSharedResource(
                    sharedResourceDescriptor );

                // The shared resource is saved before any join references it.
                sharedResourceModel.persist();

                // Now persist the "join" (ArticleSharedResource)...
                synchronized( ArticleSharedResource.DATABASE_LOCK )
                {
                    // Reuse an existing join for this shared resource if the article already has one
                    for( final ArticleSharedResource asr : articleSharedResources )
                    {
                        // Compared by reference, so a join matches only when the factory returns
                        // the same model instance the join holds; an equal but separate instance
                        // is not reused.
                        if( asr.getSharedResource() == sharedResourceModel )
                        {
                            // The loop does not stop at the first match, so when several joins
                            // match, the last one wins.
                            manifest.articleSharedResources.put( sharedResource, asr );
                        }
                    }

                    // A new join is created only when no existing join matched, which keeps one
                    // join per shared resource for this article.
                    if( !manifest.articleSharedResources.containsKey( sharedResource ) )
                    {
                        final ArticleSharedResource articleSharedResourceModel
                            = _entityFactory.createArticleSharedResource(
                                _article,
                                sharedResource,
                                sharedResourceModel );

                        articleSharedResourceModel.persist();
                        manifest.articleSharedResources.put( sharedResource, articleSharedResourceModel );
                    }
                }
            }
        }

        _purgeManager.updateSharedResourcePurgeBlockers( _article, false );

        DpsLog.d( DpsLogCategory.SHARED_RESOURCE,
            "Completed manifest json parse for article %s at path %s", 
            _article.getId(),
            basePath );
    }

    /**
     * Builds a descriptor holding only selfHref. If the JSON has no "href" field, path returns a
     * missing node whose textValue is null, and selfHref ends up null.
     */
    private SharedResourceDescriptor parseGetSharedResourceResponse( final InputStream in ) throws IOException
    {
        final JsonNode jsonRoot = new ObjectMapper().readTree( in );

        final String padding = jsonRoot.path( "href" ).textValue();

        final SharedResourceDescriptor sharedResourceDescriptor = new SharedResourceDescriptor();

        sharedResourceDescriptor.selfHref = padding;

        return sharedResourceDescriptor;
    }

    /* (non-Javadoc)
     * @see wsk.key.p12.operation.Operation#getThreadDescription()
     */
    @Override
    public String getThreadDescription() 
    {
        // The article ID labels the thread, in the same way as the other article operations.
        return _article.getId();
    }
}
