// Stand-in for the Umeng game analytics SDK: logs the calls; not the vendor's code.
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

public class UMGameAgent {

    private static final String TAG = "UMGameAgent";

    public static void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode(" + debug + ")");
    }

    public static void init(Context context) {
        // No analytics session starts, unlike the SDK's init.
        Log.d(TAG, "init(" + context + ")");
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume(" + context + ")");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause(" + context + ")");
    }
}
