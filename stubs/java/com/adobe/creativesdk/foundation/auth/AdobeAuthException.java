// Stand-in for the sign-in SDK (not available here): a failed sign-in or sign-out.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception {
    public AdobeAuthException(String message) {
        super(message);
    }
}
