/*
 * Checks the app's two manifest receivers by sending the broadcasts Android would send and then
 * running the main looper so they are delivered. The boot broadcast must start the message service
 * at once and schedule a repeating alarm that starts it again. The referrer broadcast must reach
 * the attribution library once, which is seen through that library's log.
 */
package com.obbenex.warcraft;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The boot broadcast and the install referrer as Android delivers them, through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class BootAndReferrerTest {
	@Test
	public void bootSetsTheAlarmThatStartsTheMessageService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so idling is needed before anything is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MessageService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		// The boot receiver also leaves a wakeup alarm on elapsed time that repeats every 300000
		// ms, which is five minutes.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(300000, alarm.interval);
		// getNextStartedService removes what it returns, so the queue is now empty; the next start
		// must come from the alarm alone.
		assertNull(shadow.getNextStartedService());
		// Firing the alarm's PendingIntent by hand stands for the alarm going off.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MessageService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void installReferrerReachesTheAttributionLibrary() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyerLib");
		// Exactly one receive call is logged, and it carries the referrer action; the message
		// doubles as the failure text.
		assertEquals(1, logs.size());
		assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("onReceive(") && logs.get(0).msg.contains("act=com.android.vending.INSTALL_REFERRER"));
	}
}
