// Stand-in for the sign-in SDK (not available here): the identity service environment (it makes no difference here).
package com.adobe.creativesdk.foundation.internal.auth;

public enum AdobeAuthIMSEnvironment {
    AdobeAuthIMSEnvironmentStageUS
}
