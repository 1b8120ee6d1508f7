/*
 * Each time the alarm broadcast arrives, a start request is sent to MessageService; StartService
 * can also be called directly with any Context to do the same.
 */
package com.obbenex.warcraft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the repeating alarm that BootBroadcast sets; keeps MessageService running.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmReceiver.StartService(context);
	}

	public static void StartService(Context context) {
		Intent intent = new Intent(context, MessageService.class);
		context.startService(intent);
	}
}
