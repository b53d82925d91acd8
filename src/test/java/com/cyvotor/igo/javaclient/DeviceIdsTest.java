package com.cyvotor.igo.javaclient;

import static org.junit.Assert.*;

import android.os.Build;

import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.sdcard.Kartonok;
import com.cyvotor.igo.javaclient.sdcard.Mount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The ids the device can be known by. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {

	@Test
	public void joinsAndroidIdCardIdsAndManufacturerId() throws Exception {
		Host.device();
		// Build.SERIAL is static final, so it is set through reflection for this test.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M40ABCDE");   // the manufacturer's serial
		String ids = ServerRunner.getDeviceIDs();
		// The ids are joined by commas: the Android id first, then every card id, then the serial
		// last.
		assertTrue(ids, ids.startsWith(Host.ANDROID_ID + ","));
		for (String cid : Mount.getCIDs(true))
			assertTrue(ids, ids.contains("," + cid));
		assertTrue(ids, ids.endsWith(",R58M40ABCDE"));

		// a device that reports no serial gives no manufacturer id
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
		// A serial of Build.UNKNOWN is left out of the list.
		assertFalse(ServerRunner.getDeviceIDs().endsWith(Build.UNKNOWN));

		// the cards, best candidate first
		Kartonok cards = Mount.getSDList();
		// sdscore must never increase along the list; equal neighbours are allowed.
		for (int i = 1; i < cards.size(); i++)
			assertTrue(cards.get(i - 1).get("sdscore").compareTo(cards.get(i).get("sdscore")) >= 0);
	}
}
