package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.ConfigTest.apkAssets;
import static com.cyvotor.igo.javaclient.ConfigTest.write;
import static com.cyvotor.igo.javaclient.ConfigTest.zip;
import static org.junit.Assert.*;

import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Installing the bundled data when the app's sentinel differs from the installed one. */
@RunWith(RobolectricTestRunner.class)
public class DataInstallerTest {
	/**
	 * Captured once. Each test empties and recreates this folder and the card folder, so every
	 * start is a fresh install.
	 */
	private final String server = Config.serverFolder;
	private String card;

	@Before
	public void freshInstall() throws Exception {
		Host.device();
		card = Config.sdcardDir;
		StreamUtility.deleteRecursive(new File(server));
		StreamUtility.deleteRecursive(new File(card));
		new File(server).mkdirs();
		new File(card).mkdirs();
	}

	@After
	public void restore() throws Exception {
		Host.shutDown();
		// Puts back check_folders_after_rebuild=0, which the folder check test turns on, then
		// removes the file so later tests see only the reloaded value.
		write(card + "sys.txt", "[android]\ncheck_folders_after_rebuild=0\n");
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		new File(card + "sys.txt").delete();
	}

	@Test
	public void sentinelMismatchInstallsTheData_aMatchingSentinelSkipsIt() throws Exception {
		// The license archive is split at byte 40 across two assets. The install must join .00 and
		// .01 in order before it can unzip them.
		byte[] license = zip("a.lic", "LICENSE");
		apkAssets("license_zip/license.zip.00", Arrays.copyOfRange(license, 0, 40),
				"license_zip/license.zip.01", Arrays.copyOfRange(license, 40, license.length),
				"content_zip/content.zip.00", zip("lang/en.zip", "EN", "voice/hu.zip", "HU"));
		// An install must delete these old font files from the server folder.
		write(server + "tahoma.ttf", "old font");
		write(server + "tahomabd.ttf", "old font");

		Application.reInit();   // the library load
		// intParams[0] becomes 1 when an install ran. It is reset to 0 later to see whether the
		// next start installs again.
		assertEquals(1, NNG.intParams[0]);
		assertTrue(Application.sentinelMatch(Application.anApplication.getResources()));
		assertTrue(new File(server + "sys.txt").exists());
		assertFalse(new File(server + "tahoma.ttf").exists());
		assertFalse(new File(server + "tahomabd.ttf").exists());
		// The server's content is a symbolic link to the content folder on the card.
		assertEquals(Paths.get(card + "content"), Files.readSymbolicLink(Paths.get(server + "content")));
		assertEquals("LICENSE", StreamUtility.readFile(server + "license/a.lic"));
		assertEquals("HU", StreamUtility.readFile(server + "content/voice/hu.zip"));
		// The joined license.zip must not be left on the card.
		assertFalse(new File(card + "license.zip").exists());

		NNG.intParams[0] = 0;
		write(server + "tahoma.ttf", "old font");
		// The sentinel now matches, so this start installs nothing and leaves the new font file in
		// place.
		Application.reInit();
		assertEquals(0, NNG.intParams[0]);
		assertTrue(new File(server + "tahoma.ttf").exists());
	}

	@Test
	public void aFailedInstallLeavesNoMatchingSentinelAndTheNextStartInstallsAgain() throws Exception {
		// A single part that is not a zip makes the install fail.
		apkAssets("license_zip/license.zip.00", "not a zip".getBytes("UTF-8"));
		Application.reInit();
		assertEquals(1, NNG.intParams[0]);
		assertFalse(Application.sentinelMatch(Application.anApplication.getResources()));

		NNG.intParams[0] = 0;
		Application.reInit();
		assertEquals(1, NNG.intParams[0]);
	}

	@Test
	public void aMissingContentFolderIsReportedWhenFoldersAreChecked() throws Exception {
		apkAssets("license_zip/license.zip.00", zip("a.lic", "LICENSE"));
		write(card + "sys.txt", "[android]\ncheck_folders_after_rebuild=1\n");
		Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
		try {
			// Only a license asset is installed, so there is no content/lang. With folder checks
			// on, ImproperContent must name that folder.
			DataInstaller.RebuildDataDir(Application.anApplication.getResources(), true);
			fail();
		} catch (NNG.ImproperContent e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("content/lang"));
		}
	}

	@Test
	public void factoryResetClearsTheSavedDataOnce() throws Exception {
		// factory_reset names a marker file in the server folder, and the marker's presence
		// triggers the reset.
		write(card + "sys.txt", "[android]\nfactory_reset=factory_reset.txt\n");
		write(server + "factory_reset.txt", "");
		write(server + "save/route.sav", "route");
		Host.startEngine();
		assertFalse(new File(server + "save").exists());
		assertFalse(new File(server + "factory_reset.txt").exists());
		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(Application.anApplication.getString(R.string.factory_reset), ShadowToast.getTextOfLatestToast());

		write(server + "save/route.sav", "route");
		// The first reset removed the marker, so this call keeps the saved data.
		DataInstaller.checkFactoryReset(null);
		assertTrue(new File(server + "save/route.sav").exists());
	}
}
