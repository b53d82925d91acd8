package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * Passes the battery level (percent) and whether the battery is charging to the engine on every
 * ACTION_BATTERY_CHANGED. The broadcast is sticky, so the current state arrives at registration.
 */
public class BatteryStatusReceiver extends BroadcastReceiver implements IReceiver {
	private static final String logname = "BatteryStatusReceiver";

	public static final BatteryStatusReceiver INSTANCE = new BatteryStatusReceiver();

	private static final IntentFilter intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

	private boolean registered = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLogger.D5(logname, intent.toString());
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			// Level scaled to percent: level 45 of scale 50 gives 90. A missing level gives 0, a
			// missing scale counts as 100, and integer division rounds down.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			// A full battery also counts as charging; every other status, including unknown,
			// counts as not charging.
			boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			AndroidGo.getInstance().callIgo("android.battery_status_changed", null, level, charging);
		}
	}

	@Override
	public synchronized void register() {
		// The flag keeps the receiver from being added twice or removed while not registered.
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
