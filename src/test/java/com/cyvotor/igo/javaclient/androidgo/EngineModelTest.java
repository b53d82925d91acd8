package com.cyvotor.igo.javaclient.androidgo;

import static org.junit.Assert.*;

import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.program.ProgramPhases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The engine's models and its sys config, seen from Java. */
@RunWith(RobolectricTestRunner.class)
public class EngineModelTest {

	/** As in a new process: no phase reached yet, no SysConfig made yet. */
	public static void newProcess() {
		// Both are singletons that outlive a test, so they are reset through reflection.
		ReflectionHelpers.setField(ProgramPhases.getInstance(), "mPhase", null);
		ReflectionHelpers.setStaticField(SysConfig.class, "sSysConfig", null);
	}

	@After
	public void stop() {
		Host.shutDown();
	}

	@Test
	public void modelValuesRoundTripThroughTheEngine() {
		IgoModel<Integer> volume = IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume");
		volume.set(77);
		// Read through a new lookup, so the value has to come back from the engine and not from
		// the model object.
		assertEquals(Integer.valueOf(77), IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").get());

		IgoModel<String> name = IgoModel.ROOT_MODEL.getStringModel("user.name");
		// Non-ASCII letters check the string encoding both ways.
		name.set("Árvíztűrő");
		assertEquals("Árvíztűrő", name.get());
	}

	@Test
	public void sysConfigRefusesBeforeStartupAndAnswersFromSysTxtAfterIt() {
		newProcess();
		SysConfig config = AndroidGo.getInstance().getSysConfig();
		try {
			// Before the engine has started, reading the config throws.
			config.getInt("android", "logcat_level");
			fail();
		} catch (RuntimeException expected) {
		}

		Host.device();
		Host.startEngine();
		assertEquals(3, config.getInt("android", "logcat_level"));
		assertTrue(config.getBool("gps", "location_net"));
		// A missing key gives the default passed in.
		assertEquals("none", config.getString("gps", "no_such_key", "none"));
	}
}
