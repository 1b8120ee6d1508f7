/*
 * Passes each lifecycle step and every activity result to AndroidClass's static hooks. The engine
 * superclass runs first on start, resume, pause, stop and result. On destroy it runs last, so
 * AndroidClass.Destroy still sees the engine activity before it is torn down.
 */
package com.obbenex.warcraft;

import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

/**
 * Engine activity that mssjProxyActivity.StartGame starts by name. The engine's activity sets
 * UnityPlayer.currentActivity; each lifecycle step is then handed to AndroidClass for the SDK.
 */
public class mssjNativeActivity extends UnityPlayerNativeActivity {
	@Override
	protected void onStart() {
		super.onStart();
		AndroidClass.Start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidClass.Resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidClass.Pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AndroidClass.Stop();
	}

	@Override
	protected void onDestroy() {
		AndroidClass.Destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AndroidClass gets the result after the engine has handled it, so both see every request
		// code.
		AndroidClass.ActivityResult(requestCode, resultCode, data);
	}
}
