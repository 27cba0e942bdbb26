/*
 * Error body fields. The parser overwrites httpStatus, so a missing status reads as 0, not -1.
 */
package wsk.key.p12.entitlement;

public class ErrorResponse {

    public static String INVALID_PURCHASE = "INVALID_PURCHASE";
    public static String PROJECT_CONFIGURATION = "PROJECT_CONFIGURATION";

    public int httpStatus = -1;
    public String errorCode = null;
    public String errorMessage = null;
}
