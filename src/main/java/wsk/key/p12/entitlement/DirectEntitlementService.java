package wsk.key.p12.entitlement;

import com.google.common.base.Strings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.HttpUtils;

/**
 * Service to handle entitlement sign ins with direct service credentials
 */
@Singleton
public class DirectEntitlementService
{
	/**
	 * MIME type for application/xml, used for the request body and the Accept header.
	 */
	protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");
	
    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * {@link DirectEntitlementParser} to generate the credentials to be passed to the webservice and 
     * to parse the sign in result into a {@link DirectEntitlementResponse} object.
     */
    @Inject
    DirectEntitlementParser _xmlParser;
    
    @Inject
    HttpUtils _httpUtils;
    
    @Inject
    SettingsService _settingsService;
    
    @Inject
    public DirectEntitlementService()
    {
    }

    
    /**
	 * Makes a web request to the Direct Entitlement Service's login URL and parses the response 
	 * into a {@link DirectEntitlementResponse} object.  If this method returns a value, it's important 
	 * to check the {@link DirectEntitlementResponse#errorCode} value to ensure there wasn't an 
	 * error received when attempting to login.
	 * 
	 * @param hostURL		String	Base URL of the direct entitlement service.
	 * @param username		String	Username to login to the direct entitlement service with, as an email address.
	 * @param password		String	Password to login to the direct entitlement service with
	 * @param bundleId		String	Application id sent as the appId query parameter.
	 * @return	DirectEntitlementResponse	The parsed response received from the direct entitlement service.
     * @throws IOException if the request fails or the response cannot be parsed
	 */
    public DirectEntitlementResponse getToken(String hostURL, String username, String password, String bundleId) throws IOException
    {
    	DirectEntitlementResponse result;
    	
		// Null or empty credentials send no request, and the default response with
		// httpResponseCode -1 is returned.
		if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			result = new DirectEntitlementResponse(); // Return a default, invalid response object
		}
		else
		{
			String postBody = this._xmlParser.createCredentialsPayload(username, password);
	        
			List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
			// Each value is encoded by encodeUrlParameters before it is appended to the URL.
			queryParams.add(new BasicNameValuePair("appId", bundleId));
			queryParams.add(new BasicNameValuePair("appVersion", this._deviceUtils.getMarketingVersion()));
			queryParams.add(new BasicNameValuePair("uuid", this._analyticsTracker.getDeviceId()));
	
	        // hostURL is used exactly as given and joined straight to "/SignInWithCredentials?",
	        // so a trailing slash on it yields a double slash.
	        Request request = this._httpUtils.createRequestBuilder()
	        	.url(hostURL + "/SignInWithCredentials?" + this._httpUtils.encodeUrlParameters(queryParams))
	        	.post(RequestBody.create(CONTENT_TYPE_XML, postBody))
	        	.addHeader("Accept", CONTENT_TYPE_XML.toString())
	            .build();
	        
	        // This is a synchronous call: it blocks the calling thread, and network failures reach
	        // the caller as IOException.
	        Response response = this._httpUtils.getHttpClient().newCall(request).execute();
			
	        result = new DirectEntitlementResponse();
	        // On success, httpResponseCode comes from the XML result element. Otherwise only the
	        // HTTP status is recorded, and token and errorCode stay null.
	        if (response.isSuccessful())
			{
				result = this._xmlParser.parseSignInResponse(response.body().byteStream());
			}
			else
			{
				result.httpResponseCode = response.code();
				DpsLog.e(DpsLogCategory.ENTITLEMENT,
						"Unsuccessful response code [%d] received from direct entitlement server.",
						response.code());
			}
			
			if (result == null)
			{
				result = new DirectEntitlementResponse();	 // Shouldn't happen, but this replaces a null with an invalid response
			}
		}
    	
    	return result;
    }
}
