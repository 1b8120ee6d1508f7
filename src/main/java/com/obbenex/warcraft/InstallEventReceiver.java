/*
 * Passes each received broadcast and its context to a new AppsFlyerLib instance's onReceive.
 */
package com.obbenex.warcraft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;

public class InstallEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppsFlyerLib appsFlyerLib = new AppsFlyerLib();
		appsFlyerLib.onReceive(context, intent);
    }
}
