/*
 * Fetches an article's product id list from the delivery service and writes it onto the article.
 * doWork sends a GET with a versioned Accept type. A successful response of the expected content
 * type is parsed by parseProductIds into a descriptor carrying only product ids, which goes to the
 * article's updateWith. Any other response is logged, reported as an ArticleUpdateError and turned
 * into an IOException.
 */
package wsk.key.p12.operation.article;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.vo.ArticleDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.VersionedEntityMimeTypes;
import wsk.key.p12.utils.HttpUtils;

public class RefreshProductIdsOperation extends Operation<OperationProgress> {

    /**
     * The three service fields are set by injection, not by the constructor, so doWork needs
     * injection to have run first.
     */
    @Inject SettingsService _settingsService;

    @Inject HttpUtils _httpUtils;

    @Inject LoggingService _loggingService;

    private final Article _article;

    public RefreshProductIdsOperation(Article article) {
        super(true);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: " + (_article.getName() != null ? _article.getName() : _article.getId()));
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(_article.getProductIdsHref()))
                .addHeader("Accept", VersionedEntityMimeTypes.PRODUCT_IDS);
        Request request = requestBuilder.build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        // Both a successful status and the expected content type are required, so a 200 with a
        // different content type takes the error branch.
        if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS)) {
            ArticleDescriptor articleDescriptor = new ArticleDescriptor();
            articleDescriptor.productIds = parseProductIds(response.body().byteStream());
            // Only productIds is filled in on the new descriptor, so this update carries just the
            // product ids.
            _article.updateWith(_key, this, articleDescriptor, false);

        } else {
            String responseCode = Integer.toString(response.code());
            DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + response.code());
            LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
            clientEventPayload.httpStatusCode = responseCode;
            clientEventPayload.message = "Invalid product ids response";
            _loggingService.createLogBuilder()
                    .setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                    .setPayload(clientEventPayload)
                    .send();
            // The response body text becomes the exception message, so the caller sees the
            // server's reply rather than the status code.
            throw new IOException(response.body().string());
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: " + (_article.getName() != null ? _article.getName() : _article.getId()));
    }

    /**
     * Reads the top-level productIds array, so {"productIds":["a","b"]} gives [a, b]. When the
     * field is missing, path returns a missing node that iterates as empty and the result is an
     * empty list. Entries that are not strings add null.
     */
    private List<String> parseProductIds(InputStream in) throws IOException {
        List<String> productIds = new ArrayList<String>();
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(in);
        JsonNode productIdsNode = root.path("productIds");
        for (JsonNode productId : productIdsNode) {
            productIds.add(productId.textValue());
        }
        return productIds;
    }
}
