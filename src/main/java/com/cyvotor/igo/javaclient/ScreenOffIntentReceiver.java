/*
 * Exits the application when the screen turns off, by calling Application.exit(true) from
 * onReceive. register and unregister attach this shared instance to the application object for
 * ACTION_SCREEN_OFF. The static flag makes a repeated call to either one do nothing.
 */
package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

// Shared single instance; registration state is tracked statically.
public class ScreenOffIntentReceiver extends BroadcastReceiver implements IReceiver{

	private static final String logname = "ScreenOffIntentReceiver";
    public static final ScreenOffIntentReceiver instance = new ScreenOffIntentReceiver();
    private static final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	private static boolean isRegistered = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLogger.D5(logname, intent.toString());
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			DebugLogger.D3(logname, "Exiting...");
			Application.exit(true);
		}
	}

	@Override
	public void register() {
		if (!isRegistered) {
			DebugLogger.D3(logname, "Registering " + logname);
			// Registered on the application object, so it stays active regardless of activities
			// until unregister runs.
			Application.anApplication.registerReceiver(this, intentFilter);
			isRegistered = true;
		}
	}

	@Override
	public void unregister() {
		if (isRegistered) {
			Application.anApplication.unregisterReceiver(this);
			isRegistered = false;
		}
	}

}
