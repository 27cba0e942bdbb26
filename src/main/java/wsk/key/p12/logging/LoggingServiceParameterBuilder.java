package wsk.key.p12.logging;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.logging.LoggingService.ClientEvent;
import wsk.key.p12.logging.LoggingService.ClientEventErrorType;
import wsk.key.p12.logging.LoggingService.ClientEventPayload;
import wsk.key.p12.logging.LoggingService.ClientEventUnderlyingReason;

/**
 * Builder class which conveniently provides the logging service with all of its information
 */
public class LoggingServiceParameterBuilder
{
  private LoggingService _service;
  private ClientEvent _event;
  private ClientEventErrorType _errorType;
  private ClientEventUnderlyingReason _reason;
  private String _entityId;
  private String _integratorId = null;
  private String _articleId = null;
  private String _responseSizeExpected = null;
  private String _responseSizeActual = null;
  /**
   * Unlike the other fields, this defaults to "" rather than null. Without setMessage, the data
   * still carries an empty "message=" pair, because only null values are dropped.
   */
  private String _message = "";
  private ClientEventPayload _payload;

  /**
   * Constructor
   * @param service the logging service that receives the built parameters
   */
  public LoggingServiceParameterBuilder(LoggingService service) {
    // send() calls this service directly, so it must not be null.
    _service = service;
  }
  
  /**
   * Sets the entity id field within the logging service
   * @param entityId the id of an entity, such as a collection
   * @return builder which can be used to continue building
   */
  public LoggingServiceParameterBuilder setEntityId(String entityId) {
    // Each setter overwrites the previous value, so the last call wins. Null is accepted and
    // simply leaves that field out of the request.
    _entityId = entityId;
    return this;
  }
  
  /**
   * Sets the client event that specifies the error location in the code
   * @param event the client event which contains the error location
   * @return builder which can be used to continue building
   */
  public LoggingServiceParameterBuilder setClientEvent(ClientEvent event) {
    _event = event;
    return this;
  }
  
  /**
   * Sets the error type that indicates where in the process this error occurred
   * @param errorType the error type that describes the nature of the error
   * @return builder which can be used to continue building
   */
  public LoggingServiceParameterBuilder setClientEventErrorType(ClientEventErrorType errorType) {
    _errorType = errorType;
    return this;
  }
  
  /**
   * Sets a log message to aid in debugging of the reported error 
   * @param message the log message
   * @return builder which can be used to continue building
   */
  public LoggingServiceParameterBuilder setMessage(String message) {
    _message = message;
    return this;
  }
  
  /**
   * Sets the reason which indicates what did not succeed when the error occurred 
   * @param reason the reason for the failure
   * @return builder which can be used to continue building
   */
  public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason) {
    _reason = reason;
    return this;
  }
  
  /**
   * Sets additional payload that is provided with the logging service
   * @param payload the additional information that is to be provided to the logging system
   * @return builder which can be used to continue building
   */
  public LoggingServiceParameterBuilder setPayload(ClientEventPayload payload) {
    _payload = payload;
    return this;
  }
  
  /**
   * Send to our logging service to generate the relevant parameter instantiations
   */
  public void send() {
    // This local debug line is separate from what is sent. The server receives only the pairs
    // built in LoggingService.
    String debugMessage = "entityId: " + _entityId +
        " _event: " + _event +
        " _errorType: " + _errorType +
        " _integratorId: " + _integratorId + 
        " _articleId: " + _articleId +
        " _responseSizeExpected: " + _responseSizeExpected + 
        " _responseSizeActual: " + _responseSizeActual +
        "_message: " + _message + 
        " _reason: " + _reason +
        " _payload: " + _payload;
    
    DpsLog.d(DpsLogCategory.LOGGING, debugMessage);
    
    // Sending is asynchronous, so this returns before the request is made. The builder is not
    // reset, so calling send() again logs the same event again.
    _service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _message, _reason, _payload);
  }
 
  
}
