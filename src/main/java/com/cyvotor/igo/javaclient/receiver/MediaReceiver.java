/*
 * Reacts to storage broadcasts for the volume that holds Config.sdcardDir. Removal or eject exits
 * the application, and a mount reloads the config and starts the program either in the background
 * or in the foreground. Media scanner start and finish toggle the media-scanning flag in
 * Application. The single shared instance is registered for file-scheme intents through register.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.ServiceRunner;

import java.io.File;
import java.io.IOException;

public final class MediaReceiver extends BroadcastReceiver implements IReceiver {

	private static final String logname = "MediaReceiver";

	public static final MediaReceiver instance = new MediaReceiver();

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLogger.D5(logname, intent.toString());

		String action = intent.getAction();
		// The path of the data URI is the mount point the broadcast refers to, and it is compared
		// below with the configured SD card directory.
		String path = intent.getData().getEncodedPath();
		if ((path != null) && (Config.sdcardDir != null)) {
			File mediaPath = new File(path);
			File ourPath = new File(Config.sdcardDir);
			try {
				// Only volumes that contain our directory pass: a mount at /mnt/sdcard matches
				// /mnt/sdcard/app, while /mnt/usb is discarded.
				if (!ourPath.getCanonicalPath().startsWith(mediaPath.getCanonicalPath())) {
					DebugLogger.D3(logname, "Irrelevant media, intent discarded. Received path='" + path + "' own path='" + Config.sdcardDir + "'.");
					return;
				}
			} catch (IOException e) {
				DebugLogger.D3(logname, "IOException caught while checking intent.");
			}
		}

		if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
			DebugLogger.D3(logname, "SD card was removed. Exiting.");
			Application.exit(true);
		} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
			Config.reload(Config.RELOAD_ON_MEDIA_CHANGE);
			if (!Application.checkForSDCard(false)) {
				return;
			}

			long boot_time = Application.getBootTime();
			// True when a boot time was recorded and the mount arrives within
			// wait_for_sdcard_on_boot of it. For example, a boot at 10000 ms with a 30000 ms wait
			// makes a mount at 35000 ms a background start and one at 45000 ms a foreground start.
			// A boot time of -1 always gives foreground.
			boolean in_background = (boot_time != -1) && ((boot_time + Config.getInt("android", "wait_for_sdcard_on_boot", Config.def_wait_for_sdcard_on_boot)) > SystemClock.elapsedRealtime());
			if (in_background) {
				if (Config.getBool("android", "start_on_boot", Config.def_start_on_boot)) {
					DebugLogger.D3(logname, "starting in background");
					new ServiceRunner(Application.anApplication).bindMainService(true);
					ServerRunner.startServerAfterMediaScan(true);
				} else {
					DebugLogger.D3(logname, "start_on_boot is disabled");
				}
			} else {
				// Unlike the boot flags, this one defaults to true when the config gives no value.
				if (Config.getBool("android", "start_on_insert_sdcard", true)) {
					DebugLogger.D3(logname, "starting in foreground");
					IgoActivity.startInForeground(0);
				} else {
					DebugLogger.D3(logname, "start_on_insert_sdcard is disabled");
				}
			}
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
			Application.setMediaScanning(true);
		} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			Application.setMediaScanning(false);
		}
	}

	@Override
	public void register() {
		IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentfilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentfilter.addDataScheme("file");
		Application.anApplication.registerReceiver(this, intentfilter);
	}

	@Override
	public void unregister() {
		Application.anApplication.unregisterReceiver(this);
	}

}
