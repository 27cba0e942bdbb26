package wsk.key.p12;

/**
 * User facing errors
 */
public abstract class ViewerException extends Exception {
	
	private static final long serialVersionUID = 1L;

	private final ViewerExceptionCode _errorCode;
	
	/**
	 * Public and mutable; only the three-argument constructor sets it, so the others leave it
	 * false.
	 */
	public boolean temporary=false;

	/** public constructor used to construct abstract classes */
	public ViewerException(ViewerExceptionCode errorCode, String description) 
	{
		// The enum's name is appended, e.g. "Not found (Code NOT_FOUND)", since
		// ViewerExceptionCode does not override toString.
		super(description + " (Code " + errorCode + ")");
		_errorCode = errorCode;
	}
	
	public ViewerException(ViewerExceptionCode errorCode, String description, Throwable cause) 
	{
		super(description + " (Code " + errorCode + ")", cause);
		_errorCode = errorCode;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String description,final boolean temporaryTag){
		super(description+" (Code "+errorCode+")");
		_errorCode=errorCode;
		this.temporary=temporaryTag;
	}
	/**Method for returning the error code*/
	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}
	
	/** every exception should return a description for display to the user */
	public String getUserFacingErrorMessage() 
	{
		// Returns null unless a subclass overrides it, so callers must handle null.
		return null;
	}
}
