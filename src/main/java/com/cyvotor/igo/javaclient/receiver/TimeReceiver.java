/*
 * Passes system clock changes on to ServerRunner: the shared instance registers for
 * ACTION_TIME_CHANGED, and each such broadcast calls requestTimeChange. The static registered
 * flag, checked under the instance lock, keeps register and unregister from acting twice.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;

public class TimeReceiver extends BroadcastReceiver implements IReceiver {
    private static final String logname = "TimeReceiver";

	public final static TimeReceiver instance = new TimeReceiver ();

    private static final IntentFilter intentfilter = new IntentFilter (Intent.ACTION_TIME_CHANGED);

    private static boolean registered = false;

    public void onReceive (Context context, Intent intent) {
        DebugLogger.D4 (logname, intent.toString ());

        // Rechecks the action although the filter accepts only this one, so any other intent
        // delivered to this receiver does nothing.
        if (intent.getAction ().equals (Intent.ACTION_TIME_CHANGED)) {
            ServerRunner.requestTimeChange ();
        }
    }

    public synchronized void register () {
        if (! registered) {
            Application.anApplication.registerReceiver (this, intentfilter);
            registered = true;
        }
    }

    public synchronized void unregister () {
        if (registered) {
            Application.anApplication.unregisterReceiver (this);
            registered = false;
    	}

    }
}
