/*
 * Runs MessageService under Robolectric with a local push server, writing userdata/common.config
 * and userdata/pushmessage.config, and checks the notifications it posts and how it rewrites the
 * schedule file. setUp aligns the clock and computes m_nNow, m_nToday and m_nHour in the same form
 * the schedule lines use. The service works on its own thread, m_MessageThead, so tests poll the
 * file contents, the notification or the thread state with a 10 s limit. Interrupting that thread
 * starts the next pass early.
 */
package com.obbenex.warcraft;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.text.format.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import standin.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * MessageService shows the user's message from the push server and the due lines of
 * userdata/pushmessage.config as notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
	Context app;
	File config;
	/**
	 * Seconds since midnight at setup, used to place line times before or after now.
	 */
	int m_nNow;
	/**
	 * year*10000 + month*100 + day; a line's last holds this times 100 plus the hour.
	 */
	int m_nToday;
	int m_nHour;
	PushServer push;

	/** Sets the clock to the wall time (at least 3200 s after midnight) and reads it as the service does. */
	@Before
	public void setUp() throws Exception {
		push = new PushServer();
		push.start(0);
		// Static, so it must be set before the service is created.
		AndroidClass.m_strPushURL = push.url();
		app = RuntimeEnvironment.getApplication();
		config = new File(app.getExternalFilesDir(null), "userdata/pushmessage.config");
		config.getParentFile().mkdirs();
		// Default for every test: a user name with push messages on.
		Files.write(new File(config.getParentFile(), "common.config").toPath(), "ssname:hero\npushmessage:true\n".getBytes());
		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
		Time t = new Time();
		t.setToNow();
		// Keeps at least 3200 s since midnight, so now - 3200 stays within today. For example, 600
		// s becomes 3800 s.
		if (t.hour * 3600 + t.minute * 60 + t.second < 3200) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(3200));
			t.setToNow();
		}
		m_nNow = t.hour * 3600 + t.minute * 60 + t.second;
		// Time.month runs from 0, hence the +1.
		m_nToday = t.year * 10000 + (t.month + 1) * 100 + t.monthDay;
		m_nHour = t.hour;
	}

	@After
	public void tearDown() {
		push.stop();
	}

	/** Waits for the service's pass to leave the file with the given lines (CRLF after each). */
	void AwaitFile(String... lines) throws Exception {
		// Lines joined and ended by CRLF, and "" for none. For example, ("a", "b") gives
		// "a\r\nb\r\n".
		String expected = lines.length == 0 ? "" : String.join("\r\n", lines) + "\r\n";
		String text = "";
		// The last read is compared after the loop, so a timeout fails with the actual text.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !text.equals(expected); Thread.sleep(20)) {
			text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		}
		assertEquals(expected, text);
	}

	static Notification Shown(Context app) {
		// Notification id 0; null when nothing was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void showsTheDueLineAndRewritesItsLast() throws Exception {
		// A minute ago, so the line is due.
		int time = m_nNow - 60;
		Files.write(config.toPath(), ("id:1,time:" + time + ",last:0,title:Daily reward,message:Come back\n").getBytes());
		Robolectric.buildService(MessageService.class).create();

		// last becomes today*100 + hour. For example, at hour 14 it is m_nToday*100 + 14.
		AwaitFile("id:1,time:" + time + ",last:" + (m_nToday * 100 + m_nHour) + ",title:Daily reward,message:Come back");
		Notification shown = Shown(app);
		assertEquals("Daily reward", shadowOf(shown).getContentTitle());
		assertEquals("Come back", shadowOf(shown).getContentText());
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), shown.icon);
		// Tapping the notification is expected to open the launcher activity.
		assertEquals(mssjProxyActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Fired today, in the future, 3200 s ago: untouched. A line lacking last or time is dropped, one a
	 * pass (the next pass comes when the 5-minute sleep ends; here it is interrupted).
	 */
	@Test
	public void dropsBrokenLinesAndSkipsLinesNotDue() throws Exception {
		// last equals today*100, so the line already fired today.
		String firedToday = "id:2,time:" + (m_nNow - 60) + ",last:" + (m_nToday * 100) + ",title:a,message:b";
		String future = "id:3,time:" + (m_nNow + 600) + ",last:0,title:a,message:b";
		String old = "id:4,time:" + (m_nNow - 3200) + ",last:0,title:a,message:b";
		// id:5 lacks last and id:6 lacks time. The first pass drops only id:5.
		Files.write(config.toPath(), (firedToday + "\n" + future + "\n" + old + "\nid:5,time:" + (m_nNow - 60)
				+ ",title:a,message:b\nid:6,last:0,title:a,message:b\n").getBytes());
		MessageService service = Robolectric.buildService(MessageService.class).create().get();

		AwaitFile(firedToday, future, old, "id:6,last:0,title:a,message:b");
		// Ends the sleep so the second pass runs now and drops id:6.
		service.m_MessageThead.interrupt();
		AwaitFile(firedToday, future, old);
		assertNull(Shown(app));
	}

	/** Without external storage a pass skips the schedule and the thread sleeps to the next one. */
	@Test
	public void pollsOnWithoutStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		// Robolectric's ShadowEnvironment reports storage as unknown, so the pass must skip the
		// schedule.
		Thread thread = Robolectric.buildService(MessageService.class).create().get().m_MessageThead;
		// Waits until the thread is in its timed sleep or has died, for at most 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && thread.isAlive()
				&& thread.getState() != Thread.State.TIMED_WAITING; Thread.sleep(20)) {
		}
		assertEquals(Thread.State.TIMED_WAITING, thread.getState());
	}

	@Test
	public void destroyStopsThePolling() throws Exception {
		ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class).create();
		Thread thread = controller.get().m_MessageThead;
		controller.destroy();
		// Waits up to 10 s for the thread to end after destroy.
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	/** The user message needs ssname; pushmessage set to anything but "true" (the later line wins) stops it. */
	@Test
	public void userNameNeedsPushOn() throws Exception {
		// Built without create, so no polling thread reads or writes the files during this test.
		MessageService service = Robolectric.buildService(MessageService.class).get();
		File common = new File(config.getParentFile(), "common.config");
		Files.write(common.toPath(), "ssname:hero\npushmessage:true\npushmessage:false\n".getBytes());
		// A later pushmessage line overrides the earlier true, so no name is returned.
		assertNull(service.GetUserName());
		Files.write(common.toPath(), "ssname:hero\n".getBytes());
		// With no pushmessage line at all, the name is still returned.
		assertEquals("hero", service.GetUserName());
	}

	/** Each pass asks the push server for the configured user's message; a user with none is shown nothing. */
	@Test
	public void showsTheUsersPushMessage() throws Exception {
		// The server has a message only for hero.
		push.put("hero", "Guild war", "Starts at 8 pm");
		File common = new File(config.getParentFile(), "common.config");
		Files.write(common.toPath(), "ssname:rookie mage\n".getBytes());
		MessageService service = Robolectric.buildService(MessageService.class).create().get();

		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& (push.asked().isEmpty() || service.m_MessageThead.getState() != Thread.State.TIMED_WAITING); Thread.sleep(20)) {
		}
		assertEquals(Arrays.asList("rookie mage"), push.asked());
		assertNull(Shown(app));

		Files.write(common.toPath(), "ssname:hero\n".getBytes());
		// The user changes first; the interrupt then starts a pass that asks for hero.
		service.m_MessageThead.interrupt();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && Shown(app) == null; Thread.sleep(20)) {
		}
		assertEquals("Guild war", shadowOf(Shown(app)).getContentTitle());
		assertEquals("Starts at 8 pm", shadowOf(Shown(app)).getContentText());
		assertEquals(Arrays.asList("rookie mage", "hero"), push.asked());
	}
}
