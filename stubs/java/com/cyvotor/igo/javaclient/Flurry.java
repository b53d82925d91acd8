package com.cyvotor.igo.javaclient;

/**
 * Stand-in for the Flurry analytics service (its SDK and servers are not part of this build). It
 * sends nothing: it only logs that analytics would be initialised.
 */
public class Flurry {
	private static final String logname = "Flurry";

	public static void InitFlurry(Application application) {
		DebugLogger.D5(logname, "InitFlurry: analytics stand-in, nothing is sent");
	}
}
