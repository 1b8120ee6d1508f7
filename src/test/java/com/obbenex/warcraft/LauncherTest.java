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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StatsServer;
import standin.UpdateFileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher updates the game data from the update server and hands over to the game. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	File updates;
	UpdateFileServer files;
	StatsServer stats;

	@Before
	public void setUp() throws Exception {
		updates = temp.newFolder("updates");
		files = new UpdateFileServer(updates);
		files.start(0);
		stats = new StatsServer();
		stats.start(0);
		AndroidClass.m_strVersionURL = files.url() + "version.txt";
		AndroidClass.m_strPostInfoURL = stats.url();
		ExitTrap.Arm();
	}

	@After
	public void tearDown() {
		ExitTrap.Disarm();
		files.stop();
		stats.stop();
	}

	/**
	 * Writes a zip of name/content pairs and returns its size. Entries are stored with their sizes in
	 * the local headers, as the update zips are: the extractor takes an entry of unknown size as empty.
	 */
	static long Zip(File file, String... entries) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
			ZipEntry entry = new ZipEntry(entries[i]);
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(data);
			zip.closeEntry();
		}
		zip.close();
		return file.length();
	}

	static void Write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the launcher's own timer until it tears its updater down. */
	static mssjProxyActivity RunLauncher(Intent intent) throws Exception {
		mssjProxyActivity launcher = Robolectric.buildActivity(mssjProxyActivity.class, intent).setup().get();
		long end = System.currentTimeMillis() + 20000;
		while (launcher.m_UpdateManager != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return launcher;
	}

	@Test
	public void updatesDataAndStartsTheGame() throws Exception {
		long size = Zip(new File(updates, "0.zip"), "localversion", "1\n", "data/map01.txt", "north pass");
		Write(new File(updates, "ziplist.txt"), "0,1," + size + "\n");
		Write(new File(updates, "version.txt"), "tw:" + AndroidClass.m_strAPKVersion + ",1000\nbaseversion:0\nversion:1\n"
				+ "versionmini:mini,1\nurl:" + files.url() + "\nnews:hello\n");

		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("from", "icon");
		mssjProxyActivity launcher = RunLauncher(launch);

		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertEquals(mssjNativeActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("icon", game.getStringExtra("from"));
		assertEquals(Integer.valueOf(0), ExitTrap.m_nLastStatus);
		String data = launcher.getExternalFilesDir(null).getAbsolutePath() + "/";
		assertEquals("north pass", new String(Files.readAllBytes(new File(data + "data/map01.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("1", new String(Files.readAllBytes(new File(data + "localversion").toPath()), StandardCharsets.UTF_8));
		assertTrue(launcher.m_TextVersion.getText().toString().endsWith("1"));
	}
}
