/*
 * Handles the boot broadcast: it records the boot time and, when start_on_boot is set, starts the
 * main service, then on a worker thread reloads the config, waits once for a missing SD card,
 * reinitialises the application and starts the server after the media scan, unbinding the service
 * at the end.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.ServiceRunner;

public class BootReceiver extends BroadcastReceiver {

	private final static String logname = "BootReceiver";

	public BootReceiver () {
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		DebugLogger.D5 (logname, "onReceive");

		// MediaReceiver compares a later mount against this time to choose a background or a
		// foreground start.
		Application.setBootTime (SystemClock.elapsedRealtime ());

		if (Config.getBool ("android", "start_on_boot", Config.def_start_on_boot)) {
			final ServiceRunner serviceRunner = new ServiceRunner (Application.anApplication);
			serviceRunner.startMainService ();

			new Thread (logname) {
				public void run () {
					try {
						Config.reload (Config.RELOAD_AT_BOOT_RECEIVE);
						if (!Application.checkForSDCard (false)) {
							try {
								Thread.sleep (Config.getInt ("android",
												"wait_for_sdcard_on_boot",
												Config.def_wait_for_sdcard_on_boot));
							} catch (InterruptedException e) {}
						}
						Application.reInit ();
						if (!Application.checkForSDCard (false)) return;
						ServerRunner.startServerAfterMediaScan (! Config.getBool ("gps",
									"background_navigation",
									Config.def_background_navigation));
					} finally {
						// Runs on every exit path, including the early return when the SD card is
						// still missing after the wait.
						serviceRunner.unbindMainService (false);
					}
				}
			}.start ();
		} else DebugLogger.D3 (logname, "start_on_boot is disabled in sys.txt");

		DebugLogger.D5 (logname, "onReceive completed");
	}

}
