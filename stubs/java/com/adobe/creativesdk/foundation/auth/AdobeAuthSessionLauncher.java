// Stand-in for the sign-in SDK (not available here): what a login is started from.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

/**
 * Only holds the activity and request code; login here ignores it, whereas the real SDK starts its
 * sign-in screen from them.
 */
public class AdobeAuthSessionLauncher {
    final Activity activity;
    final int requestCode;

    private AdobeAuthSessionLauncher(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public static class Builder {
        private Activity _activity;
        private int _requestCode;

        public Builder withActivity(Activity activity) {
            _activity = activity;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            _requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(_activity, _requestCode);
        }
    }
}
