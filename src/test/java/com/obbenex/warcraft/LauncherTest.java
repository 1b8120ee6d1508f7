/*
 * Drives the launcher activity under Robolectric against a local update file server and stats
 * server, and checks that it fetches version.txt, ziplist.txt and the chained zips into the
 * external files directory, shows its progress text, and then starts the game or an APK install.
 * setUp points AndroidClass's static URLs at servers started on free ports and arms ExitTrap, and
 * tearDown undoes both, so every test runs in that order. RunLauncher builds the activity, routes
 * its timer ticks through Ticks so every screen is recorded in the static m_Screens, and idles the
 * main looper until m_UpdateManager is null. Shown searches those screens, and files.requested()
 * lists the fetched files in order across runs.
 */
package com.obbenex.warcraft;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StatsServer;
import standin.UpdateFileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher updates the game data, reports its steps, and hands over to the game. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Gives each test a fresh directory for the served files, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Directory the UpdateFileServer serves: tests write version.txt, ziplist.txt, zips and APKs
	 * here before running the launcher.
	 */
	File updates;
	UpdateFileServer files;
	StatsServer stats;
	/**
	 * The app's external files directory, where the launcher keeps localversion and the extracted
	 * data.
	 */
	File data;
	/**
	 * The number after the comma is the APK's byte total, as the APK test's "0B/7B" screen shows
	 * for a line ending in ",7". Tests that use Version start with this line.
	 */
	static final String APK = "tw:" + AndroidClass.m_strAPKVersion + ",1000\n";
	/**
	 * Static because Keep and Ticks are static. RunLauncher clears it, and it holds each distinct
	 * screen once, in the order first seen.
	 */
	static List<String> m_Screens = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		updates = temp.newFolder("updates");
		// Port 0 lets each server take a free port, and url() then gives the address to use.
		files = new UpdateFileServer(updates);
		files.start(0);
		stats = new StatsServer();
		stats.start(0);
		// Set before any launcher is built, so its version.txt request goes to the local server.
		// errorsShowTheirTextAndStop later replaces it.
		AndroidClass.m_strVersionURL = files.url() + "version.txt";
		AndroidClass.m_strPostInfoURL = stats.url();
		// ExitTrap keeps the last exit status in m_nLastStatus. Tests expect 0 after a game start
		// and null when the launcher stops or installs an APK.
		ExitTrap.Arm();
		data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	@After
	public void tearDown() {
		ExitTrap.Disarm();
		files.stop();
		stats.stop();
	}

	/**
	 * Writes a zip of name/content pairs and returns its size. Entries are stored with their sizes in
	 * the local headers, as the update zips are: the extractor takes an entry of size 0 as empty.
	 */
	static long Zip(File file, String... entries) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Entries come in name/content pairs; an odd count makes entries[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
			ZipEntry entry = new ZipEntry(entries[i]);
			CRC32 crc = new CRC32();
			crc.update(data);
			// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
			// throws ZipException, so the CRC is computed first.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(data);
			zip.closeEntry();
		}
		zip.close();
		// The length is read after close, so the central directory is counted. Tests write this
		// size into ziplist.txt.
		return file.length();
	}

	static void Write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** version.txt: these lines, then the update URL and news. */
	void Version(String lines) throws Exception {
		Write(new File(updates, "version.txt"), lines + "url:" + files.url() + "\nnews:hi\n");
	}

	static String Read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the launcher's own timer until it tears its updater down, keeping each screen shown. */
	static mssjProxyActivity RunLauncher(Intent intent) throws Exception {
		m_Screens.clear();
		// setup() runs the activity up to resumed, and Keep records the screen shown before any
		// tick.
		mssjProxyActivity launcher = Robolectric.buildActivity(mssjProxyActivity.class, intent).setup().get();
		Keep(launcher);
		if (launcher.m_Timer != null)
			launcher.m_Timer.m_UpdateHandler.m_CallBackObject = new Ticks(launcher);
		// Caps a run at 20 s. A launcher that never clears m_UpdateManager returns after the cap,
		// and the caller's assertions decide the outcome.
		long end = System.currentTimeMillis() + 20000;
		while (launcher.m_UpdateManager != null && System.currentTimeMillis() < end) {
			// The sleep lets the download threads progress, and idle then runs the queued
			// main-looper work, including timer ticks.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return launcher;
	}

	/** The timer's callback in the launcher's place: each tick's screen is kept, however many ticks one idle runs. */
	public static class Ticks {
		final mssjProxyActivity m_Launcher;

		Ticks(mssjProxyActivity launcher) {
			m_Launcher = launcher;
		}

		public void OnUpdate() {
			// The launcher's own OnUpdate runs first, so Keep captures the state after this tick.
			m_Launcher.OnUpdate();
			Keep(m_Launcher);
		}
	}

	static void Keep(mssjProxyActivity launcher) {
		// Format is state|version with newlines turned to '/'|current percent and right
		// text|overall percent and right text. For example, m_fProgressCur 0.5 becomes "50% ".
		String screen = launcher.m_TextState.getText() + "|" + launcher.m_TextVersion.getText().toString().replace('\n', '/')
				+ "|" + Math.round(launcher.m_fProgressCur * 100) + "% " + launcher.m_TextRight1.getText()
				+ "|" + Math.round(launcher.m_fProgressAll * 100) + "% " + launcher.m_TextRight2.getText();
		// Repeated screens are skipped, so the list stays short and keeps the order of first
		// appearance.
		if (!m_Screens.contains(screen))
			m_Screens.add(screen);
	}

	/** Some screen began with the first part and showed the others after it. */
	static void Shown(String... parts) {
		for (String screen : m_Screens) {
			// at stays -1 unless the screen starts with parts[0]. Each later part is searched from
			// where the previous one began, not ended. For example, parts ("ab", "b|") on "ab|x"
			// match at 0 and then at 1.
			int at = screen.startsWith(parts[0]) ? 0 : -1;
			for (String part : parts)
				at = at < 0 ? at : screen.indexOf(part, at);
			if (at >= 0)
				return;
		}
		// The failure lists every recorded screen, so a mismatch shows what was seen.
		throw new AssertionError(Arrays.toString(parts) + " not in " + m_Screens);
	}

	@Test
	public void updatesDataAndStartsTheGame() throws Exception {
		long size = Zip(new File(updates, "0.zip"), "localversion", "1\n", "data/map01.txt", "north pass");
		// ziplist lines are from,to,size, and the zip is named after its from version: 0.zip takes
		// 0 to 1.
		Write(new File(updates, "ziplist.txt"), "0,1," + size + "\n");
		Write(new File(updates, "version.txt"), "tw:" + AndroidClass.m_strAPKVersion + ",1000\nbaseversion:0\nversion:1\n"
				+ "versionmini:mini,1\nurl:" + files.url() + "\nnews:hello\n");

		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("from", "icon");
		mssjProxyActivity launcher = RunLauncher(launch);

		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertEquals(mssjNativeActivity.class.getName(), game.getComponent().getClassName());
		// The extra given to the launcher is expected on the game's intent.
		assertEquals("icon", game.getStringExtra("from"));
		assertEquals(Integer.valueOf(0), ExitTrap.m_nLastStatus);
		String data = launcher.getExternalFilesDir(null).getAbsolutePath() + "/";
		assertEquals("north pass", new String(Files.readAllBytes(new File(data + "data/map01.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("1", new String(Files.readAllBytes(new File(data + "localversion").toPath()), StandardCharsets.UTF_8));
		assertTrue(launcher.m_TextVersion.getText().toString().endsWith("1"));
	}

	@Test
	public void atTheChosenVersionGoesStraightToTheGame() throws Exception {
		// versionmini: minirequest (used once) wins over minimarker; its version 3 is the local one
		Write(new File(data, "localversion"), "3");
		Write(new File(data, "minimarker"), "lite");
		Write(new File(data, "minirequest"), "mini");
		// versionmini lists name,version pairs.
		Version(APK + "baseversion:0\nversion:4\nversionmini:lite,2,mini,3\n");
		// The requested "mini" picks version 3, which equals the local one, so only version.txt is
		// fetched.
		mssjProxyActivity launcher = RunLauncher(new Intent().putExtra("from", "push"));
		assertEquals("push", shadowOf(launcher).getNextStartedActivity().getStringExtra("from"));
		assertEquals(Arrays.asList("version.txt"), files.requested());
		// The request file is consumed by the run.
		assertFalse(new File(data, "minirequest").exists());

		// then the marker's version 2 is not the local one: the ziplist is asked for
		launcher = RunLauncher(new Intent());
		// requested() keeps entries across runs: two version.txt fetches, then ziplist.txt.
		assertEquals("ziplist.txt", files.requested().get(2));
		assertEquals("目前版本：3\n最新版本：2", launcher.m_TextVersion.getText().toString());
	}

	@Test
	public void chainsZipsWithOverallProgress() throws Exception {
		Write(new File(data, "localversion"), "1");
		new File(data, "data/old/deep").mkdirs();
		Write(new File(data, "data/old/deep/gone.txt"), "x");
		Write(new File(data, "data/keep.txt"), "k");
		long a = Zip(new File(updates, "1.zip"), "localversion", "2", "data/map.txt", "a", "../outside.txt", "x");
		long b = Zip(new File(updates, "2.zip"), "localversion", "3", "data/old/deep/gone.txt", "");
		Write(new File(updates, "ziplist.txt"), "0,1,900\n1,2," + a + "\n2,3," + b + "\n3,4,900\n");
		Version(APK + "baseversion:1\nversion:3\nversionmini:m,3\n");
		mssjProxyActivity launcher = RunLauncher(new Intent());

		assertEquals(mssjNativeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList("version.txt", "ziplist.txt", "1.zip", "2.zip"), files.requested());
		assertEquals("3", Read(new File(data, "localversion")));
		assertEquals("a", Read(new File(data, "data/map.txt")));
		assertEquals("k", Read(new File(data, "data/keep.txt")));
		assertFalse(new File(data, "data/old").exists());
		assertFalse(new File(data.getParentFile(), "outside.txt").exists());
		assertFalse(new File(data, "1.zip").exists());
		// a download's first tick still shows the state text of the tick before it
		Shown("|目前版本：1/最新版本：3|0% |0% 0B/" + (a + b) + "B");
		// While 1.zip is extracted, the current bar reads a of a bytes at 100%.
		Shown("正在解壓縮更新包…(已處理", "/3)|目前版本：1/最新版本：3|100% " + a + "B/" + a + "B|");
		// After 1.zip, the local version reads 2, and the overall percent is round(a*100/(a+b)).
		// For example, a=300 and b=200 give 60%.
		Shown("正在下載更新包…|目前版本：2/最新版本：3|0% ", "|" + Math.round(a * 100f / (a + b)) + "% " + a + "B/" + (a + b) + "B");
	}

	/** Entries deflated with their sizes after the data (unknown until read) are written all the same. */
	@Test
	public void extractsEntriesOfUnknownSize() throws Exception {
		Write(new File(data, "localversion"), "1");
		// Default DEFLATED entries carry their sizes in a data descriptor after the data.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updates, "1.zip")));
		for (String entry : new String[] { "localversion:2", "data/map.txt:new" }) {
			// "localversion:2" splits into the entry name and its content.
			zip.putNextEntry(new ZipEntry(entry.split(":")[0]));
			zip.write(entry.split(":")[1].getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		Write(new File(updates, "ziplist.txt"), "1,2," + new File(updates, "1.zip").length() + "\n");
		Version(APK + "baseversion:1\nversion:2\nversionmini:m,2\n");
		RunLauncher(new Intent());
		assertEquals("2", Read(new File(data, "localversion")));
		assertEquals("new", Read(new File(data, "data/map.txt")));
	}

	@Test
	public void oldDataIsRemovedThenUpdated() throws Exception {
		long size = Zip(new File(updates, "0.zip"), "localversion", "3", "data/map.txt", "a");
		Write(new File(updates, "ziplist.txt"), "0,3," + size + "\n");
		// baseversion 2 is what both local versions in the loop are tested against.
		Version(APK + "baseversion:2\nversion:3\nversionmini:m,3\n");
		// older than baseversion; then at the version but of another package type than the app's (none)
		for (String local : new String[] { "1", "3" }) {
			// Recreated on each pass, because the first pass is expected to remove old.txt while
			// keeping userdata.
			new File(data, "userdata").mkdirs();
			Write(new File(data, "userdata/common.config"), "c");
			Write(new File(data, "old.txt"), "o");
			Write(new File(data, "localversion"), local);
			if (local.equals("3"))
				Write(new File(data, "packagetype"), "full");
			mssjProxyActivity launcher = RunLauncher(new Intent());
			// After the wipe the local version reads 0, so the 0,3 line of the ziplist applies.
			Shown("正在下載更新清單…|目前版本：0/最新版本：3|");
			assertEquals(mssjNativeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
			assertEquals("c", Read(new File(data, "userdata/common.config")));
			assertTrue(new File(data, "version.txt").exists());
			assertFalse(new File(data, "old.txt").exists());
			assertFalse(new File(data, "packagetype").exists());
			assertEquals("3", Read(new File(data, "localversion")));
			assertEquals("a", Read(new File(data, "data/map.txt")));
		}
	}

	@Test
	public void newApkIsDownloadedAndInstalled() throws Exception {
		// The APK named after the app's current version is expected to be deleted once the new one
		// is downloaded.
		File old = new File(data, AndroidClass.m_strAPKVersion + ".apk");
		Write(old, "old");
		Write(new File(updates, "warcraft_tw_2.0.apk"), "new apk");
		// This tw line names another APK with a total of 7 bytes, which is served as that name
		// plus ".apk".
		Version("tw:warcraft_tw_2.0,7\nbaseversion:0\nversion:3\nversionmini:m,3\n");
		mssjProxyActivity launcher = RunLauncher(new Intent());

		Intent install = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(data, "warcraft_tw_2.0.apk");
		// The install intent points at the downloaded file in the data directory.
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		assertEquals("new apk", Read(apk));
		assertFalse(old.exists());
		assertNull(ExitTrap.m_nLastStatus);
		Shown("|目前版本：0/最新版本：3|0% |0% 0B/7B");
	}

	/**
	 * Runs once and expects this exact state text, no started activity and no recorded exit.
	 */
	static void Stops(String text) throws Exception {
		mssjProxyActivity launcher = RunLauncher(new Intent());
		assertEquals(text, launcher.m_TextState.getText().toString());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertNull(ExitTrap.m_nLastStatus);
	}

	@Test
	public void errorsShowTheirTextAndStop() throws Exception {
		// A version.txt without the news line is expected to stop with the incomplete-download
		// text for version.txt.
		Write(new File(updates, "version.txt"), APK + "baseversion:0\nversion:1\nversionmini:m,1\nurl:" + files.url() + "\n");
		Stops("下載未完成(version.txt)");

		Version(APK + "baseversion:0\nversion:1\nversionmini:m,1\n");
		// ziplist gives 100 as the size of 0.zip, whose zip holds only data/map.txt. The run is
		// expected to stop with an extraction failure naming 0.zip.
		Write(new File(updates, "ziplist.txt"), "0,1,100\n");
		Zip(new File(updates, "0.zip"), "data/map.txt", "a");
		Stops("解壓縮失敗(0.zip)\ninvalid zip");

		// Leaves the earlier files in place, so 0.zip is requested again; the expected stop is the
		// incomplete-download text for 0.zip.
		files.cut("0.zip", 10);
		Stops("下載未完成(0.zip)");

		AndroidClass.m_strVersionURL = "htp://127.0.0.1/version.txt";
		// The exception's text follows the state text after a newline.
		Stops("下載地址錯誤(version.txt)\njava.net.MalformedURLException: unknown protocol: htp");

		// With the server stopped, the connection is refused.
		files.stop();
		AndroidClass.m_strVersionURL = files.url() + "version.txt";
		Stops("下載檔案失敗，請檢查網路連線(version.txt)\njava.net.ConnectException: Connection refused");
	}

	@Test
	public void postsStepsAndDeviceInfoToStats() throws Exception {
		// a fresh install in a fresh process: no device id yet
		AndroidUpdatePostThread.m_strUUID = null;
		// Reset with the id, so the launcher's posts are expected to report is_first "1".
		AndroidUpdatePostThread.m_strIsFirst = "0";
		Write(new File(data, "localversion"), "1");
		Version(APK + "baseversion:0\nversion:1\nversionmini:m,1\n");
		RunLauncher(new Intent());
		// The id the launcher writes to deviceid must match every post's uuid.
		String uuid = Read(new File(data, "deviceid"));
		// Waits up to 5 s for the post whose sys field is "0".
		Map<String, String> sys = stats.await("sys", "0", 5000);
		for (String step : new String[] { "0", "3", "4", "5", "6" }) {
			Map<String, String> post = stats.await("step", step, 5000);
			assertEquals(uuid, post.get("uuid"));
			assertEquals("1", post.get("is_first"));
			assertEquals("0", post.get("status"));
			// The time is expected as yyyy-MM-dd HH:mm:ss.
			assertTrue(post.get("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		}
		assertEquals(AndroidClass.m_strPlatformID, sys.get("platform"));
		assertEquals(AndroidClass.m_strAPKVersion, sys.get("client_ver"));
		assertTrue(sys.get("memory").matches("\\d+/\\d+") && sys.get("screensize").matches("\\d+/\\d+"));
		assertTrue(sys.keySet().containsAll(Arrays.asList("cpu", "os", "simoperator", "ip", "imei", "appid", "resolution", "network")));

		// the game's post, in a later process: the id is read back, not made again
		AndroidUpdatePostThread.m_strUUID = null;
		AndroidUpdatePostThread.m_strIsFirst = "0";
		Robolectric.buildActivity(mssjNativeActivity.class).setup();
		// The "false" argument is expected to arrive as status "1" and the third argument as
		// additional.
		AndroidClass.Post("8", "false", "boss");
		Map<String, String> post = stats.await("step", "8", 5000);
		assertEquals(uuid, post.get("uuid"));
		assertEquals("0", post.get("is_first"));
		assertEquals("1", post.get("status"));
		assertEquals("boss", post.get("additional"));
		assertTrue(post.get("memory").matches("\\d+/\\d+") && post.containsKey("imei"));
	}
}
