/*
 * Blocks until the application exits when the device announces shutdown. register and unregister
 * attach the receiver to the application context, and mRegistered tracks this for each instance.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

public class ShutdownReceiver extends BroadcastReceiver implements IReceiver {

    private final String mAction = Intent.ACTION_SHUTDOWN;

    /**
     * Kept for each instance, unlike the static flags of the other receivers, so each object
     * registers on its own.
     */
    private boolean mRegistered = false;

    @Override
    public void onReceive (Context context, Intent intent) {
        if (intent.getAction ().equals (mAction)) Application.blockWhileExit (true);
    }

    public void register () {
        if (! mRegistered) {
            Application.anApplication.registerReceiver (this, new IntentFilter (mAction));
            mRegistered = true;
        }
    }

    public void unregister () {
        if (mRegistered) {
            Application.anApplication.unregisterReceiver (this);
            mRegistered = false;
        }
    }

}
