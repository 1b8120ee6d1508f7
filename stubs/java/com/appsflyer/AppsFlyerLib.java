// Stand-in for the AppsFlyer SDK: logs the calls; not the vendor's code.
package com.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";

    public static void setAppsFlyerKey(String key) {
        Log.d(TAG, "setAppsFlyerKey(" + key + ")");
    }

    public static void setCustomerUserId(String id) {
        Log.d(TAG, "setCustomerUserId(" + id + ")");
    }

    public static void sendTracking(Context context) {
        // No event is sent anywhere; the SDK sends tracking to its servers.
        Log.d(TAG, "sendTracking(" + context + ")");
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        Log.d(TAG, "sendTrackingWithEvent(" + context + ", " + eventName + ", " + eventValue + ")");
    }

    /** Receives the broadcasts InstallEventReceiver passes on. */
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive(" + context + ", " + intent + ")");
    }
}
