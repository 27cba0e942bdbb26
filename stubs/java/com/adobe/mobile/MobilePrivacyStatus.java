// Stand-in for the analytics SDK (not available here): the reader's tracking choice.
package com.adobe.mobile;

public enum MobilePrivacyStatus {
    MOBILE_PRIVACY_STATUS_OPT_IN,
    MOBILE_PRIVACY_STATUS_OPT_OUT,
    MOBILE_PRIVACY_STATUS_UNKNOWN
}
