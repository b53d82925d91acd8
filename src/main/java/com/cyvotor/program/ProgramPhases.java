package com.cyvotor.program;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The program phases the engine passes through. The engine moves the phase from its own thread;
 * Java code registers waiters that run once the phase they wait for has been reached.
 */
public final class ProgramPhases {

	/**
	 * In the order the engine passes them; a phase counts as reached once the engine is at it or
	 * at a later one.
	 */
	public enum Phase {
		STARTUP,
		INTROSCREEN,
		NO_MORE_INPUT
	}

	private static final ProgramPhases sInstance = new ProgramPhases();

	private Phase mPhase = null;

	private final List<Waiter> mWaiters = new ArrayList<Waiter>();

	private static final class Waiter {
		final Phase phase;
		final Runnable action;

		Waiter(Phase phase, Runnable action) {
			this.phase = phase;
			this.action = action;
		}
	}

	private ProgramPhases() {
	}

	public static ProgramPhases getInstance() {
		return sInstance;
	}

	/** The phase the engine is at; null before it starts. */
	public synchronized Phase getPhase() {
		return mPhase;
	}

	private boolean reached(Phase phase) {
		// This relies on the enum's declaration order. null, meaning not started, reaches no
		// phase.
		return mPhase != null && mPhase.compareTo(phase) >= 0;
	}

	/**
	 * Runs action once phase is reached: at once on the calling thread when it already is,
	 * otherwise on the engine's thread when it gets there. With block set, the caller waits for
	 * the phase and runs the action itself.
	 */
	public void waitForPhase(Phase phase, boolean block, Runnable action) {
		synchronized (this) {
			if (block) {
				while (!reached(phase)) {
					try {
						wait();
					} catch (InterruptedException e) {
						// An interrupted blocking wait returns without running or registering the
						// action.
						return;
					}
				}
			}
			// Without block, a phase not yet reached registers the action instead of waiting for
			// it.
			if (!reached(phase)) {
				mWaiters.add(new Waiter(phase, action));
				return;
			}
		}
		// The action runs outside the lock, so it can call back into this class without stalling
		// setPhase.
		action.run();
	}

	/**
	 * Called by the engine when it enters a phase; the waiters of every phase reached by now run
	 * here, each once, in the order they were registered.
	 */
	public void setPhase(Phase phase) {
		// Due actions are gathered under the lock and run after it, on the caller's thread, for
		// the same reason as in waitForPhase.
		List<Runnable> due = new ArrayList<Runnable>();
		synchronized (this) {
			mPhase = phase;
			for (Iterator<Waiter> it = mWaiters.iterator(); it.hasNext();) {
				Waiter w = it.next();
				if (reached(w.phase)) {
					due.add(w.action);
					it.remove();
				}
			}
			// This wakes callers blocked in waitForPhase so they recheck their phase.
			notifyAll();
		}
		for (Runnable r : due) {
			r.run();
		}
	}
}
