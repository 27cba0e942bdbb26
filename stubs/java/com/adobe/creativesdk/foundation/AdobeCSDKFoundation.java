// Stand-in for the sign-in SDK (not available here): start-up call; keeps the application context only.
package com.adobe.creativesdk.foundation;

import android.content.Context;

public final class AdobeCSDKFoundation {

    private static Context _context;

    private AdobeCSDKFoundation() {
    }

    public static synchronized void initializeCSDKFoundation(Context context) {
        _context = context != null ? context.getApplicationContext() : null;
    }
}
