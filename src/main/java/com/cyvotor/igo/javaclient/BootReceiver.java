package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The BootReceiver class is responsible to start iGO server in background when "start_on_boot" is enabled in sys.txt.
 */
public class BootReceiver extends BroadcastReceiver {
    // Log tag used by Android logging
    private static final String logname = "BootReceiver";

    /**
     * onReceive runs on the main thread, so the reload, the SD card wait and the server start are
     * moved to a worker thread to keep the broadcast from blocking.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.D5(logname, "onReceive");
        // Remember the boot time, MediaReceiver uses it to tell a boot-time mount from a later one.
        Application.setBootTime(SystemClock.elapsedRealtime());

        // Do the following logic only if it was requested in sys.txt
        if (Config.getBool("android", "start_on_boot", false)) {
            // Bind to the main service to keep the application from closing while we launch.
            final ServiceRunner serviceRunner = new ServiceRunner(Application.anApplication);
            // This bind happens before the thread starts; the thread's finally block releases it
            // with the same false argument, also on the early return when no card is found.
            serviceRunner.bindMainService(false);

            new Thread("BootReceiver") {
                @Override
                public void run() {
                    // The binding is released in the "finally" block whatever happens.
                    try {
                        // Reload to make sure we are reading sys.txt at this moment.
                        Config.reload(Config.RELOAD_AT_BOOT_RECEIVE);

                        // The wait happens only when the card is missing at the first check.
                        // MediaReceiver uses the same "wait_for_sdcard_on_boot" key to decide
                        // whether a mount counts as boot-time.
                        if (!Application.checkForSDCard(false))
                            // Give the SD card some time to appear.
                            try {
                                Thread.sleep(Config.getInt("android", "wait_for_sdcard_on_boot", Config.def_wait_for_sdcard_on_boot));
                            } catch (InterruptedException e) {
                                // ignore it, we will check for the SD card anyway.
                            }
                        Application.reInit();
                        // This second check decides; if the card is still absent, the server is
                        // not started.
                        if (!Application.checkForSDCard(false)) {
                            // No SD card, we can not start.
                            return;
                        }
                        // OK! We'll start the server in background.
                        ServerRunner.startServerAfterMediaScan (true /*inBgr*/);
                    } finally { // cleanup
                        serviceRunner.unbindMainService(false);
                    }

                }
            }.start();
        } else
            DebugLogger.D3(logname, "start_on_boot is disabled in sys.txt");
        DebugLogger.D5(logname, "onReceive completed");
    }
}
