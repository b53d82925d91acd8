package com.cyvotor.igo.javaclient;

import static org.junit.Assert.*;

import android.os.Build;

import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The layered settings and the search for the data folder. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	/**
	 * Saved so restore() can put back the name that findsTheDataFolderOnAMountedCard replaces with
	 * a unique one.
	 */
	private final String dataFolderName = Config.dataFolderName;
	private File dataFolder;

	/**
	 * Arguments alternate entry name and text, and texts are stored as UTF-8. An odd count throws
	 * ArrayIndexOutOfBoundsException after the last name.
	 */
	static byte[] zip(String... entriesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 0; i < entriesAndTexts.length; i += 2) {
			out.putNextEntry(new ZipEntry(entriesAndTexts[i]));
			out.write(entriesAndTexts[i + 1].getBytes("UTF-8"));
		}
		out.close();
		return bytes.toByteArray();
	}

	/** Adds assets to the installed app, as its APK would carry them: name, content, ... */
	static void apkAssets(Object... namesAndContents) throws Exception {
		// Each call adds one more asset path. The temporary APK is removed only when the JVM
		// exits, not after the test.
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			out.putNextEntry(new ZipEntry("assets/" + namesAndContents[i]));
			out.write((byte[]) namesAndContents[i + 1]);
		}
		out.close();
		// A result of zero means the path was not added, so a broken archive fails here rather
		// than later.
		assertTrue(Application.anApplication.getAssets().addAssetPath(apk.getPath()) > 0);
	}

	public static void write(String path, String text) throws IOException {
		// The path must have a parent folder. Missing folders are created first.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Before
	public void device() {
		Host.device();
	}

	@After
	public void restore() throws Exception {
		Config.dataFolderName = dataFolderName;
		if (dataFolder != null)
			StreamUtility.deleteRecursive(dataFolder);
		// The defaults are written to the card and reloaded before the file is removed, so the
		// next test starts with no card sys.txt but with default values in force.
		Host.card(true);
		// leaves the SD layer with the defaults only
		write(Config.sdcardDir + "sys.txt", "[gps]\nlocation_net=1\n[android]\nfullscreen=0\n");
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		new File(Config.sdcardDir + "sys.txt").delete();
		// the config_zip asset is gone with the test, its unpacked copy too
		new File(Config.serverFolder + "config.zip").delete();
	}

	@Test
	public void layersBundledSysTxtDeviceIniAndSdSysTxt_reloadFollowsTheCard() throws Exception {
		// the device ini comes from the config_zip asset, chosen through the alias of this device
		apkAssets("config_zip/config.zip.00", zip(
				"config/devices/!aliases.ini", "[aliases]\n" + Build.DEVICE.toLowerCase() + "=testdevice\n",
				"config/devices/testdevice.ini", "[android]\nlogcat_level=5\nplay_patch_exp_version=3\n"));
		write(Config.sdcardDir + "sys.txt", "[gps]\nlocation_net=0\n");

		Config.reload(Config.RELOAD_AT_INIT);
		assertTrue(Config.location_gps);        // bundled sys.txt
		assertFalse(Config.location_net);       // the card's sys.txt overrides the bundled one
		assertEquals(3, Config.play_patch_exp_version); // device ini
		assertEquals(3, Config.logcat_level);   // sys.txt wins over the device ini

		write(Config.sdcardDir + "sys.txt", "[gps]\nlocation_net=1\n[android]\nfullscreen=1\n");
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		assertTrue(Config.location_net);
		assertTrue(Config.fullscreen);
	}

	@Test
	public void findsTheDataFolderOnAMountedCard() throws Exception {
		// a writable tmpfs mount of this machine stands for the card
		String card = null;
		// In a /proc/mounts line the second field is the mount point and the third the file system
		// type. The first matching mount wins.
		for (String line : StreamUtility.readFile("/proc/mounts").split("\n")) {
			String[] f = line.split("\\s+");
			if (f.length > 2 && card == null && f[2].equals("tmpfs") && !f[1].matches("/(proc|sys)(/.*)?")
					&& new File(f[1]).isDirectory() && new File(f[1]).canWrite())
				card = f[1];
		}
		assertNotNull("no writable mount", card);
		// The name is unique per run, so a folder already on the mount is never matched or deleted
		// by restore().
		Config.dataFolderName = "igo-data-" + System.nanoTime();
		dataFolder = new File(card, Config.dataFolderName);
		assertTrue(dataFolder.mkdir());
		// With both cleared, detect() has to search the mounts instead of keeping the current
		// folders.
		Config.sdcardRoot = null;
		Config.sdcardDir = null;

		RootPathDetector.detect();
		// Both detected paths end with "/".
		assertEquals(dataFolder.getAbsolutePath() + "/", Config.sdcardDir);
		assertEquals(new File(card).getAbsolutePath() + "/", Config.sdcardRoot);
	}
}
