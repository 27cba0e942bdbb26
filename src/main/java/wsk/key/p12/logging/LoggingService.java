package wsk.key.p12.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import wsk.key.p12.utils.UriUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Logs events occurring on the client side into a centralized endpoint.
 */
@Singleton
public class LoggingService {

  /**
   * Filled by LoggingService$$InjectAdapter, which assigns these fields directly, so they must not
   * be private.
   */
  @Inject
  SettingsService _settingsService;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  HttpUtils _httpUtils;

  @Inject
  AnalyticsTracker _analyticsTracker;

  @Inject
  BackgroundExecutor _backgroundExecutor;

  @Inject
  public LoggingService() {
  }

  public enum ClientEvent {
    ArticleManifestError("ArticleManifestError"),
    ArticleParseError("ArticleParseError"),
    CollectionManifestError("CollectionManifestError"),
    DownloadError("DownloadError"),
    UpdateError("UpdateError"),
    ArticleDownloadError("ArticleDownloadError"),
    CollectionDownloadError("CollectionDownloadError"),
    CollectionPurchaseError("CollectionPurchaseError"),
    ArticlePurchaseError("ArticlePurchaseError"),
    PublicationViewUpdateError("PublicationViewUpdateError"),
    ArticleUpdateError("ArticleUpdateError"),
    CollectionUpdateError("CollectionUpdateError"),
    EntitlementUpdateError("EntitlementUpdateError"),
    EntitlementRejection("EntitlementRejection"),
    EntitlementError("EntitlementError");

    private String _event;

    ClientEvent(String event) {
      _event = event;
    }

    @Override
    public String toString() {
      // The string sent to the server comes from this value, not from name(). Renaming a constant
      // keeps the sent value as long as the string is kept.
      return _event;
    }
  }

  public enum ClientEventErrorType {
    xmlParse("xmlParse"),
    jsonParse("jsonParse"),
    entitlement("entitlement"),
    unexpectedResponse("unexpectedResponse"),
    failureResponse("failureResponse"),
    missingData("missingData"),
    extraction("extraction");

        private String _type;

    ClientEventErrorType(String type) {
      _type = type;
    }

    @Override
    public String toString() {
      return _type;
    }
  }


  public enum ClientEventUnderlyingReason {
    CannotParseResponse("CannotParseResponse"),
    RequestFailed("RequestFailed"),
    MD5Mismatch("MD5Mismatch"),
    ArticleSizeMismatch("ArticleSizeMismatch"),
    ArticleDownloadFailed("ArticleDownloadFailed"),
    CannotAddReceipt("CannotAddReceipt"),
    PurchaseFailed("PurchaseFailed"),
    CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
    MissingPurchaseInfo("MissingPurchaseInfo"),
    WrongUserSignedIn("WrongUserSignedIn"),
    UserNotSignedIn("UserNotSignedIn"),
    PublisherQuotaExceeded("PublisherQuotaExceeded"),
    CannotContactStore("CannotContactStore"),
    CannotLoadArticle("CannotLoadArticle");
    
    private String _reason;
    
    ClientEventUnderlyingReason(String reason) {
      _reason = reason;
    }

    @Override
    public String toString() {
      return _reason;
    }
  }

  public static class ClientEventPayload {
    public String httpStatusCode;
    public String httpStatusString;
    public String message;
    public String requestUrl;
    public String entitlementTicket;

    /**
     * All five keys are always present. Null values are dropped later by getKeyValuePairsString.
     */
    public Map<String, String> getPropertiesMap() {
      Map<String, String> prop = new HashMap<String, String>();
      prop.put("httpStatusCode", this.httpStatusCode);
      prop.put("httpStatusString", this.httpStatusString);
      prop.put("message", this.message);
      prop.put("requestUrl", this.requestUrl);
      prop.put("entitlementTicket", this.entitlementTicket);
      return prop;
    }
    
  }
  

  /**
   * Logs an event with parameters that are inserted into the data parameter.
   * @param entityId Entity id, such as an article id, collection id.
   * @param event Client event. Should be one of the provided enum values.
   * @param errorType Error category that is produce by this event.
   * @param data Any additional string that will be sent with the logged event.
   */
  public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data) {
    // A null event gives a null code, and the code parameter is then not sent.
    String code = event == null ? null : event.toString();
    Map<String,String> desc = new HashMap<String, String>();
    // A null errorType is put as null and then dropped, so the description comes out "" and is
    // left out of the request.
    desc.put("errorType", errorType == null ? null : errorType.toString());
    String description = getKeyValuePairsString(desc);
    sendClientEventInBackground(entityId, code, description, data);
  }

  /**
   * Logs an event with parameters that are inserted into the data parameter.
   * @param entityId Entity id, such as an article id, collection id.
   * @param event Client event. Should be one of the provided enum values.
   * @param errorType Error category that is produce by this event.
   * @param integratorId integrator id
   * @param articleId article id
   * @param responseSizeExpected expected response size
   * @param responseSizeActual actual response size
   * @param message custom message
   * @param reason optional enum to indicate underlying reason
   * @param payload optional payload to provide additional information
   * 
   */
  public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String integratorId, String articleId, String responseSizeExpected, String responseSizeActual, String message, ClientEventUnderlyingReason reason, ClientEventPayload payload) {
    Map<String, String> dataMap = new HashMap<String, String>();
    dataMap.put("articleId", articleId);
    dataMap.put("integratorId", integratorId);
    dataMap.put("responseSizeActual", responseSizeActual);
    dataMap.put("responseSizeExpected", responseSizeExpected);
    dataMap.put("message",  message);
    // The key is sent exactly as spelled here, so renaming it changes what the server receives.
    dataMap.put("underlayingReason",  reason == null ? null : reason.toString());
    String data = getKeyValuePairsString(dataMap);
    if (payload != null) {
      String payloadString = getKeyValuePairsString(payload.getPropertiesMap());
      // The payload pairs follow after one space. If every data value was null, data becomes " "
      // plus the payload pairs, starting with a space. If every payload value is null, data ends
      // with a space.
      data = data + " " + payloadString;
    }
    logClientEvent(entityId, event, errorType, data);
  }

  /** 
   * Creates a pattern log builder for the logging service
   * @return a builder that can be used to generate various data points 
   */
  public LoggingServiceParameterBuilder createLogBuilder() {
    return new LoggingServiceParameterBuilder(this);
  }

  /**
   * Sends the log on a background thread.
   */
  protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data) {
    // The caller returns before the request is made and never sees its outcome.
    Runnable runner = new Runnable() {
      @Override
      public void run() {
        sendClientEvent(entityId, code, description, data);
      }
    };
    _backgroundExecutor.execute(runner);
  }

  /**
   * Sends the log events to the server.
   */
  protected void sendClientEvent(String entityId, String code, String description, String data) {
    // Only IOException is caught here. Any other exception thrown on the executor thread is not
    // handled by this method.
    try {
      String loggingEndpoint = _settingsService.getLoggingEndpoint();
      // With no configured endpoint, the event is silently discarded.
      if (!Strings.isNullOrEmpty(loggingEndpoint)) {
        // A new list is built on each call, so appending here does not affect later requests.
        List<NameValuePair> params = getDefaultQueryParams();
        if (!Strings.isNullOrEmpty(entityId))
          params.add(new BasicNameValuePair("entityId", entityId));
        if (!Strings.isNullOrEmpty(code))
          params.add(new BasicNameValuePair("code", code));
        if (!Strings.isNullOrEmpty(description))
          params.add(new BasicNameValuePair("description", description));
        if (!Strings.isNullOrEmpty(data))
          params.add(new BasicNameValuePair("data", data));

        // The trailing "?" means urlParams must be the bare encoded query, with no leading "?".
        String url = UriUtils.combinePathParts(loggingEndpoint, "/logClientEvent?");
        String urlParams = _httpUtils.encodeUrlParameters(params);
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
            .url(url + urlParams);
        
        Request request = requestBuilder.build();
        // This is a synchronous call that blocks the current thread, which is why events go
        // through sendClientEventInBackground.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        try {
          // A non-success status is only logged. The event is not retried.
          if (!response.isSuccessful()) {
            DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.", response.code());
          }
        } finally {
          response.body().close();
        }
      }
    }
    catch (IOException e) {
      DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
    }
  }

  /**
   * Constructs the standard set of request parameters that are parts of all logging requests.
   */
  protected List<NameValuePair> getDefaultQueryParams() {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    // These six are added on every request, whatever their values. The optional parameters are
    // added only when non-empty.
    params.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
    params.add(new BasicNameValuePair("sessionId", _analyticsTracker.getDeviceId()));
    params.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
    params.add(new BasicNameValuePair("clientVersion",_deviceUtils.getMarketingVersion()));
    params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
    params.add(new BasicNameValuePair("accountId", _settingsService.getProjectId()));
    return params;
  }

  /**
   * Helper function to turn a set of key value pairs into a nice pattern where each pair is separated
   * by a space and keys and values are separated by an equal sign
   * @param map the map to produce the output string for 
   * @return representation of set of key value pairs, visually appealing. 
   */
  protected String getKeyValuePairsString(Map<String, String> map) {
    // Null values are skipped and the separator after the last pair is trimmed. For example,
    // {errorType=jsonParse, x=null} gives "errorType=jsonParse", and an empty or all-null map
    // gives "". Pair order follows HashMap iteration, so it is not stable.
    String result = "";
    String sep = " "; 
    for (Map.Entry<String,String> entry : map.entrySet()) {
      if (entry.getValue() != null)
        result += String.format("%s=%s", entry.getKey(), entry.getValue()) + sep;
    }
    // This runs only when at least one pair was added, so the empty result stays "".
    if (!Strings.isNullOrEmpty(result))
      result = result.substring(0, result.length()-1);
    return result;
  }
}
