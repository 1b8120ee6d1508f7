// Stand-in for the Facebook SDK's AppEventsLogger: logs the calls; not the vendor's code.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        // No activation event reaches any server.
        Log.d(TAG, "activateApp(" + context + ")");
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivateApp(" + context + ")");
    }
}
