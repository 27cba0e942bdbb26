/*
 * Signals an operation failure by passing an error code and message unchanged to the base viewer
 * exception.
 */
package wsk.key.p12.operation.exceptions;

import wsk.key.p12.ViewerException;
import wsk.key.p12.ViewerExceptionCode;

public class OperationException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode errorCode, String msg)
	{
		super(errorCode, msg);
	}
}
