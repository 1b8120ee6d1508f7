// Stand-in for the Unity engine's UnityPlayer: holds the current activity and
// logs messages sent to the engine; not the vendor's code.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** Set by UnityPlayerNativeActivity.onCreate (or by a test). */
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String msg) {
        // No game object receives msg, unlike in the engine.
        Log.d("Unity", "UnitySendMessage(" + obj + ", " + method + ", " + msg + ")");
    }
}
