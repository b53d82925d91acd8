package com.cyvotor.igo.javaclient;

/**
 * Thread helpers for the log: the id is the system thread id, the same number the engine's own
 * log lines carry.
 */
public class NNGThread {

	/**
	 * The Linux thread id, not Java's Thread.getId().
	 */
	public static int getCurrentThreadId() {
		return android.os.Process.myTid();
	}
}
