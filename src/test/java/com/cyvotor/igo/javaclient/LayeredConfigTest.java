package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.ConfigTest.write;
import static com.cyvotor.igo.javaclient.ConfigTest.zip;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Which config layer wins, as Config loads sys.txt (10) and the device ini (1090). */
@RunWith(RobolectricTestRunner.class)
public class LayeredConfigTest {

	@Test
	public void smallerPriorityWinsThenTheFileLoadedLastAndReloadsReplace() throws Exception {
		// config.zip on the card supplies the device ini, default_android.ini.
		new File(Config.sdcardDir).mkdirs();
		Files.write(Paths.get(Config.sdcardDir + "config.zip"),
				zip("config/devices/default_android.ini", "[t]\nboth=device\nonly_device=0x1F\n"));
		// the bundled sys.txt sets [gps] location_net=1 at the same priority
		write(Config.sdcardDir + "sys.txt", "[t]\nboth=sd\nyes=yes\nno=false\nbad=x\n[gps]\nlocation_net = 0\n");

		Config.reload(Config.RELOAD_AT_INIT);

		// "both" is set in sys.txt (10) and in the device ini (1090); the smaller priority wins.
		assertEquals("sd", Config.getString("t", "both", null));
		// 0x1F is read as hexadecimal, which gives 31.
		assertEquals(31, Config.getInt("t", "only_device", 0));
		assertEquals(31L, Config.getLong("t", "only_device", 0));
		assertTrue(Config.getBool("t", "yes", false));
		assertFalse(Config.getBool("t", "no", true));
		// The unparsable "x" falls back to the given default.
		assertEquals(5, Config.getInt("t", "bad", 5));
		assertEquals(2.5, Config.getDouble("t", "missing", 2.5), 0);
		assertFalse(Config.location_net);

		write(Config.sdcardDir + "sys.txt", "[t]\nboth=sd again\n[gps]\nlocation_net=1\n");
		// A reinit reads sys.txt again and replaces the earlier values.
		Config.reload(Config.RELOAD_AT_REINIT);

		assertEquals("sd again", Config.getString("t", "both", null));
		assertTrue(Config.location_net);
	}
}
