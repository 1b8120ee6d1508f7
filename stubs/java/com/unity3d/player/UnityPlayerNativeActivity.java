// Stand-in for the Unity engine's activity: only records itself as
// UnityPlayer.currentActivity (the engine itself is not rebuilt); not the vendor's code.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets no content view, unlike the real activity.
        UnityPlayer.currentActivity = this;
    }
}
