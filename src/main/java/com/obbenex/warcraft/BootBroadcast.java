/*
 * Schedules a repeating alarm that broadcasts to AlarmReceiver, and starts its service
 * immediately. CreateAlarmManager runs on boot completion and is public for other callers.
 */
package com.obbenex.warcraft;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootBroadcast extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent mintent) {
	   if(Intent.ACTION_BOOT_COMPLETED.equals(mintent.getAction())) 
	   {
		   BootBroadcast.CreateAlarmManager(context);
	   }
	}
	public static void CreateAlarmManager(Context context)
	{
		AlarmReceiver.StartService(context);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("com.obbenex.warcraft.AlarmReceiver");
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires 5000 ms after now on the elapsed-time clock, waking the device. It
		// then repeats every 300000 ms (5 minutes). FLAG_UPDATE_CURRENT with request code 0 reuses
		// any existing matching pending intent.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+5000, 300000, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
