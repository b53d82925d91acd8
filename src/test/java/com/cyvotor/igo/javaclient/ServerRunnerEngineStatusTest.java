package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.program.ProgramPhases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's lifecycle through ServerRunner, and the free-memory figure.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRunnerEngineStatusTest {

	@After
	public void tearDown() {
		Host.shutDown();
	}

	@Test
	public void startSuspendResumeStop() throws Exception {
		// a device with an Android ID and a card; the loaded library; the app's MainService
		Host.device();
		NNG.reInit();
		Robolectric.setupService(MainService.class);

		ServerRunner.startServer();
		// Each wait returns false if the status is not reached within the timeout.
		assertTrue(ServerRunner.waitForEngineStatus(NNG.NNG_ENGINE_STARTED, Host.TIMEOUT));
		assertTrue(ServerRunner.isEngineRunning());
		assertEquals(ProgramPhases.Phase.INTROSCREEN, ProgramPhases.getInstance().getPhase());
		assertEquals(Host.ANDROID_ID, NNG.last("SetDeviceId")[0]);

		ServerRunner.suspendServer();
		assertTrue(ServerRunner.waitForEngineStatus(NNG.NNG_ENGINE_LOST_FOCUS, Host.TIMEOUT));
		// Losing focus still counts as running.
		assertTrue(ServerRunner.isEngineRunning());

		ServerRunner.resumeServer();
		assertTrue(ServerRunner.waitForEngineStatus(NNG.NNG_ENGINE_SET_FOCUS, Host.TIMEOUT));

		// reaching STOPPED exits the application; the status thread ends after the stop
		Host.trapExit();
		ServerRunner.stopServer();
		// There is no status to wait for after the stop, so the wait is for the status thread to
		// end.
		Host.idleUntil(() -> ServerRunner.tryGetStatusThread() == null);
		assertEquals(Integer.valueOf(0), Host.exitStatus());
		assertFalse(ServerRunner.isEngineRunning());
		assertFalse(NNG.IsIntroEnded());
		assertEquals(ProgramPhases.Phase.NO_MORE_INPUT, ProgramPhases.getInstance().getPhase());
	}

	@Test
	public void freeMemoryPast2GbIsCappedNotWrapped() throws Exception {
		// the host's MemFree in kB: past 2 GB the byte count no longer fits an int
		long kb = Long.parseLong(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/proc/meminfo")))
				.replaceFirst("(?s).*MemFree:\\s+(\\d+).*", "$1"));
		int fm = Application.freeMemory();
		// 3 << 20 kB is 3 GB. Over 2 GB (2,097,152 kB = 2^31 bytes) the value must be capped; the
		// margin up to 3 GB allows for memory changing between the two reads.
		assertTrue(fm > 0 && (kb < 3 << 20 || fm == Integer.MAX_VALUE));
	}
}
