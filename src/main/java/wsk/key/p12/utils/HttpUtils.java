/*
 * Builds OkHttp requests that carry the service's client headers, and offers small HTTP helpers.
 * The constructor injects the client and sets ten-second connect and read timeouts on it.
 * createRequestBuilder and getDpsHeaders stamp each request with a session id kept for the life of
 * the instance and a fresh request id. They add a preview flag when setIsPreview(true) has been
 * called.
 */
package wsk.key.p12.utils;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;

@Singleton
public class HttpUtils
{

    @Inject
    public HttpUtils()
    {
        // Injection has to come first, because the next lines dereference _httpClient.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Setting default timeouts.
        _httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        _httpClient.setReadTimeout(10, TimeUnit.SECONDS);
    }

    @Inject
    OkHttpClient _httpClient;

    private String _sessionId = null;
    
    private Boolean _isPreview = null;

    public Request.Builder createRequestBuilder()
    {
        return new Request.Builder().headers(getDpsHeaders());
    }

    public OkHttpClient getHttpClient()
    {
        return _httpClient;
    }

    public Headers getDpsHeaders()
    {
        // The session id is created on the first call and then reused, while a new request id is
        // drawn for every call.
        if (_sessionId == null)
        {
            _sessionId = UUID.randomUUID().toString();
        }

        String requestId = UUID.randomUUID().toString();
        final Headers.Builder hb =
            new Headers.Builder()
                          .add("x-dps-client-id", "viewer_android_google")
                          .add("x-dps-client-version", "2015.8.0")
                          .add("x-dps-client-session-id", _sessionId)
                          .add("x-dps-client-request-id", requestId);

        if (getIsPreview())
        {
            hb.add("x-dps-preview", "true");
        }

        return hb.build();
    }

    /**
     * Encodes url parameters based on HTML standards in an UTF-8 compatible format
     * 
     * @param urlParameters url parameters that need to be encoded
     * @return the encoded parameters
     */
    public String encodeUrlParameters(List<NameValuePair> urlParameters)
    {
        String paramString = "";
        if (urlParameters != null)
        {
            // A null list gives an empty string; otherwise the pairs are joined as form-encoded
            // name=value text separated by ampersands.
            paramString = URLEncodedUtils.format(urlParameters, "utf-8");
        }

        return paramString;
    }

    public static boolean isHttpSuccessful(int httpStatusCode)
    {
        // Accepts 200 through 299 only, so 204 is a success while 304 and 404 are not.
        return (httpStatusCode >= HttpURLConnection.HTTP_OK && httpStatusCode < HttpURLConnection.HTTP_MULT_CHOICE);
    }
    
    public void setIsPreview(boolean isPreview)
    {
        _isPreview = isPreview;
    }
    
    /**
     * Adds mimetype to Accept header if not null.
     */
    public Request addMimeType(Request request, String mimetype)
    {
        if (mimetype != null)
        {
            Request.Builder rb = request.newBuilder();
            // addHeader appends rather than replaces, so an existing Accept header stays alongside
            // the new one, and the original request object is left unchanged.
            rb.addHeader("Accept", mimetype);
            request = rb.build();
        }

        return request;
    }
    
    public boolean isContentTypeValid(Response response, final String expectedType)
    {
        boolean isValid = true;

        String contentType = response.header("Content-Type");
        // The match is whole-string and case-insensitive, so an expected application/json fails
        // against application/json; charset=utf-8.
        if (expectedType == null || contentType == null || !contentType.equalsIgnoreCase(expectedType))
        {
            isValid = false;
            DpsLog.e(DpsLogCategory.NETWORK, "HttpUtils.validateFromResponseHeader failed, expected=%s, actual=%s",
                     expectedType, contentType == null ? "" : contentType);
        }
        
        return isValid;
    }
    
    private boolean getIsPreview()
    {
        // Preview stays off until setIsPreview is called.
        return (_isPreview == null) ? false : _isPreview;
    }

}
