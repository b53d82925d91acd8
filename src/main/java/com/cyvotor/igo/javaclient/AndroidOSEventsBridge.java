package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * Passes the OS events no other receiver takes (locale and time zone changes) to the engine, by
 * their action name.
 */
public class AndroidOSEventsBridge extends BroadcastReceiver implements IReceiver {
	private static final String logname = "AndroidOSEventsBridge";

	public static final AndroidOSEventsBridge instance = new AndroidOSEventsBridge();

	private static final IntentFilter intentfilter = new IntentFilter();

	static {
		intentfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		intentfilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	}

	private boolean registered = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLogger.D4(logname, intent.toString());
		// The action test drops any other action delivered here, so the engine only hears the two
		// actions in the filter.
		if (intentfilter.matchAction(intent.getAction()))
			AndroidGo.getInstance().callIgo("android.os_event", null, intent.getAction());
	}

	@Override
	public synchronized void register() {
		// Registering twice would add the receiver twice, and unregistering an unregistered
		// receiver throws; the flag guards both.
		if (!registered) {
			Application.anApplication.registerReceiver(this, intentfilter);
			registered = true;
		}
	}

	@Override
	public synchronized void unregister() {
		if (registered) {
			Application.anApplication.unregisterReceiver(this);
			registered = false;
		}
	}
}
