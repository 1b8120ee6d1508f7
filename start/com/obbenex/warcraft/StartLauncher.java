// The start (see README): runs the launcher mssjProxyActivity under Robolectric against the
// update-file, stats and push stand-ins on 127.0.0.1, prints what its screen shows at each tick until it
// hands over, then starts mssjNativeActivity from the intent the launcher sent.
//   mvn -q test -Dtest=StartLauncher -Dupdates=<folder with version.txt, ziplist.txt, N.zip>
// The update server listens on the port of version.txt's url: line; the file is read as GBK, as the
// launcher reads the update files.
package com.obbenex.warcraft;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;

import standin.PushServer;
import standin.StatsServer;
import standin.UpdateFileServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
	@After
	public void tearDown() {
		ExitTrap.Disarm();
	}

	@Test
	public void start() throws Exception {
		// The updates system property picks the folder, defaulting to example/updates.
		File folder = new File(System.getProperty("updates", "example/updates"));
		int port = 0;
		// The last url: line decides the port; without one the port stays 0 and the system chooses
		// it.
		for (String line : Files.readAllLines(new File(folder, "version.txt").toPath(), Charset.forName("GBK"))) {
			if (line.startsWith("url:")) {
				port = URI.create(line.substring(4)).getPort();
			}
		}
		UpdateFileServer files = new UpdateFileServer(folder);
		files.start(port);
		StatsServer stats = new StatsServer();
		stats.start(0);
		// The launcher's static URLs point at the local servers before the activity is built, so
		// its setup already sees them.
		AndroidClass.m_strVersionURL = files.url() + "version.txt";
		AndroidClass.m_strPostInfoURL = stats.url();
		PushServer push = new PushServer();
		push.start(0);
		AndroidClass.m_strPushURL = push.url();
		System.out.println("update files from " + folder + " at " + files.url() + ", stats at " + stats.url());

		ExitTrap.Arm();
		mssjProxyActivity launcher = Robolectric.buildActivity(mssjProxyActivity.class).setup().get();
		String shown = "";
		// Polls for at most two minutes. Each tick runs queued main-looper work and prints the
		// screen only when its text changed. The loop stops once m_UpdateManager is null, which
		// this run takes as the launcher having handed over.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String screen = Screen(launcher);
			if (!screen.equals(shown)) {
				System.out.println("---\n" + screen);
				shown = screen;
			}
			if (launcher.m_UpdateManager == null) {
				break;
			}
			Thread.sleep(50);
		}
		// Non-null only if the launcher called System.exit while armed; the trap turned that call
		// into an exception instead of ending the run.
		if (ExitTrap.m_nLastStatus != null) {
			System.out.println("launcher called System.exit(" + ExitTrap.m_nLastStatus + ")");
		}
		ExitTrap.Disarm();

		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next == null) {
			System.out.println("the launcher stopped without handing over");
		} else if (mssjNativeActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
			Robolectric.buildActivity(mssjNativeActivity.class, next).setup();
			System.out.println("started mssjNativeActivity from the launcher's intent; UnityPlayer.currentActivity = "
					+ UnityPlayer.currentActivity.getClass().getName());
		} else {
			System.out.println("the launcher sent " + next);
		}
		// The pause gives late stats posts time to arrive before they are printed and the servers
		// stopped.
		Thread.sleep(500);
		for (Map<String, String> post : stats.posts()) {
			System.out.println("stats post: " + post);
		}
		files.stop();
		stats.stop();
		push.stop();
	}

	static String Screen(mssjProxyActivity launcher) {
		// Newlines inside the version text become " | " so that field stays on one output line.
		return "state: " + launcher.m_TextState.getText()
				+ "\nversion: " + launcher.m_TextVersion.getText().toString().replace("\n", " | ")
				+ "\nnews: " + launcher.m_TextNews.getText()
				+ "\n" + launcher.m_TextLeft1.getText() + ": " + Percent(launcher.m_fProgressCur) + " " + launcher.m_TextRight1.getText()
				+ "\n" + launcher.m_TextLeft2.getText() + ": " + Percent(launcher.m_fProgressAll) + " " + launcher.m_TextRight2.getText();
	}

	static String Percent(float f) {
		// A fraction of 0.456 rounds to 46 and prints as 46%.
		return Math.round(f * 100) + "%";
	}
}
