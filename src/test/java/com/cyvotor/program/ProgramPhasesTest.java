package com.cyvotor.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvotor.program.ProgramPhases.Phase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ProgramPhasesTest {

	/**
	 * A singleton shared by both tests, so each starts by setting STARTUP.
	 */
	private final ProgramPhases phases = ProgramPhases.getInstance();
	private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

	private Runnable record(final String what) {
		return new Runnable() {
			public void run() {
				ran.add(what + " on " + Thread.currentThread().getName());
			}
		};
	}

	private void engine(final Phase phase) throws InterruptedException {
		Thread t = new Thread("engine") {
			public void run() {
				phases.setPhase(phase);
			}
		};
		t.start();
		t.join();
	}

	@Test
	public void waiterBeforeItsPhaseRunsOnceOnTheEngineThread_waiterAfterItRunsAtOnce() throws Exception {
		phases.setPhase(Phase.STARTUP);
		// false: the call returns at once and the runnable waits for INTROSCREEN.
		phases.waitForPhase(Phase.INTROSCREEN, false, record("intro"));
		assertTrue(ran.isEmpty());

		engine(Phase.INTROSCREEN);
		// Moving on to a later phase does not run the waiter again.
		phases.setPhase(Phase.NO_MORE_INPUT);
		assertEquals(Collections.singletonList("intro on engine"), ran);

		// STARTUP is already past, so this waiter runs at once on the test thread.
		phases.waitForPhase(Phase.STARTUP, false, record("startup"));
		assertEquals("startup on " + Thread.currentThread().getName(), ran.get(1));
	}

	@Test
	public void blockingWaiterWaitsForThePhaseAndRunsOnTheCaller() throws Exception {
		phases.setPhase(Phase.STARTUP);
		new Thread("engine") {
			public void run() {
				try {
					// The delay lets waitForPhase start blocking before the phase arrives.
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				phases.setPhase(Phase.NO_MORE_INPUT);
			}
		}.start();

		phases.waitForPhase(Phase.NO_MORE_INPUT, true, record("stopped"));
		assertEquals(Collections.singletonList("stopped on " + Thread.currentThread().getName()), ran);
	}
}
