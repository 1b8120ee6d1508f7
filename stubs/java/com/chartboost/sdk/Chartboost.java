// Stand-in for the Chartboost SDK: logs the calls; not the vendor's code.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {

    private static final String TAG = "Chartboost";

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        // No session starts and no ads can be shown, whereas the SDK contacts its servers.
        Log.d(TAG, "startWithAppId(" + activity + ", " + appId + ", " + appSignature + ")");
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate(" + activity + ")");
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart(" + activity + ")");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume(" + activity + ")");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause(" + activity + ")");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop(" + activity + ")");
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy(" + activity + ")");
    }
}
