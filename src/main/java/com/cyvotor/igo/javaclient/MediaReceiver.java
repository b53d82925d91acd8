package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.io.File;
import java.io.IOException;

/**
 * The MediaReceiver class handles SD card events: it exits iGO when the card
 * is removed and starts iGO when the card is mounted, in background shortly
 * after boot ("start_on_boot") or in foreground otherwise ("start_on_insert_sdcard").
 */
public final class MediaReceiver extends BroadcastReceiver implements IReceiver {
    // Log tag used by Android logging
    private static final String logname = "MediaReceiver";

    /**
     * This static instance of the class will be used to register/unregister.
     * This is a singleton pattern. Plus an extra bonus: we eliminate the
     * necessity of implementing equals/hashcode sanity.
     */
    public static final MediaReceiver instance = new MediaReceiver();

    /**
     * The media path is filtered first; only then is the action handled. Removal exits, a mount
     * may start iGO, and the scanner actions update the scanning flag.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.D5(logname, intent.toString());

        String action = intent.getAction();

        // Ensure media is what we expect: events for other media are ignored.
        String path = intent.getData().getEncodedPath();
        // If either path is null, no filtering happens and every event is processed.
        if (path != null && Config.sdcardDir != null) {
            File pathdir = new File(path);
            File ourdir = new File(Config.sdcardDir);
            try {
                // The event is kept when our directory lies under the event's path. For example,
                // path "/mnt/sdcard" and sdcardDir "/mnt/sdcard/iGO" gives a match.
                if (! ourdir.getCanonicalPath().startsWith(pathdir.getCanonicalPath())) {
                    DebugLogger.D3(logname, "Irrelevant media, intent discarded. Received path='" + path + "' own path='" + Config.sdcardDir + "'.");
                    return;
                }

            } catch (IOException e) {
                // Log it, then continue processing the event normally.
                DebugLogger.D3(logname, "IOException caught while checking intent.");
            }

        }

        // Eject and bad removal are handled alike: both exit iGO at once.
        if (action.equals(Intent.ACTION_MEDIA_EJECT) || (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL))) {
            // Exit immediately
            DebugLogger.D3(logname, "SD card was removed. Exiting.");
            Application.exit(true);
        } else {
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // refresh config
                Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
                if (Application.checkForSDCard(false)) {
                    long bootTime = Application.getBootTime();
                    // A value of -1 means no boot time was recorded. Worked example: boot recorded
                    // at 10000 ms with a 30000 ms wait means mounts before elapsed 40000 ms count
                    // as boot. Both values are milliseconds.
                    if (bootTime != -1L &&
                            bootTime + Config.getInt("android", "wait_for_sdcard_on_boot", Config.def_wait_for_sdcard_on_boot) > SystemClock.elapsedRealtime())
                        // only in this timespan after BOOT we handle this as a boot!
                        // Later we can reach here if user puts the SDcard in.
                        if (Config.getBool("android", "start_on_boot", false)) {
                            DebugLogger.D3(logname, "starting in background");
                            // Bind to the main service to keep the application alive while starting.
                            ServiceRunner serviceRunner = new ServiceRunner(Application.anApplication);
                            serviceRunner.bindMainService(true);
                            ServerRunner.startServerAfterMediaScan(true /*inBgr*/);
                        } else
                            DebugLogger.D3(logname, "start_on_boot is disabled");
                    else {
                        // check that we're configured to start on SDCARD insert
                        if (Config.getBool("android", "start_on_insert_sdcard", true)) {
                            DebugLogger.D3(logname, "starting in foreground");
                            IgoActivity.startInForeground(0 /*extraflags*/);
                        } else {
                            DebugLogger.D3(logname, "start_on_insert_sdcard is disabled");
                        }
                    }
                }
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
                Application.setMediaScanning(true);
            else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
                Application.setMediaScanning(false);
        }

    }

    @Override
    public void register() {
        IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentfilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentfilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media intents carry a file: URI. A filter without a data scheme would not match intents
        // that have data, so none of these actions would arrive.
        intentfilter.addDataScheme("file");
        Application.anApplication.registerReceiver(this, intentfilter);
    }

    @Override
    public void unregister() {
        Application.anApplication.unregisterReceiver(this);
    }
}
