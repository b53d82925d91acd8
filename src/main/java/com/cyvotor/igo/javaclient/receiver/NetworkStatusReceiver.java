/*
 * Reports the device's connection type through AndroidGo.callIgo as an ordinal of CONNECTION_TYPE,
 * both on connectivity broadcasts and on request. register subscribes to connectivity changes,
 * pushes the current status once, and registers requestCurrentStatus and getCurrentStatus as named
 * functors on AndroidGo. The static registered flag makes repeated register and unregister calls
 * do nothing.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

// android.permission.ACCESS_NETWORK_STATE
public class NetworkStatusReceiver extends BroadcastReceiver implements IReceiver {
    private static final String logname = "NetworkStatusReceiver";
	public static final NetworkStatusReceiver instance = new NetworkStatusReceiver();

    private static boolean registered = false;

    /**
     * The ordinals 0 to 3 are the values that get sent, so reordering or inserting constants
     * changes the meaning of every reported status.
     */
    enum CONNECTION_TYPE {
            CONNECTION_TYPE_NONE,
            CONNECTION_TYPE_BLUETOOTH,
            CONNECTION_TYPE_CARRIER,
            CONNECTION_TYPE_WIFI
    }

    /**
     * Only a CONNECTED active network counts, and connecting or disconnecting states report NONE.
     * Bluetooth reports 1, mobile 2, WiMAX, Ethernet and Wi-Fi 3, and any other type 0.
     */
    private int getCurrentStatusImpl (Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo ();
        if (ni == null) {
            DebugLogger.D3 (logname, "getCurrentStatus: No active network");
            return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal ();
        }

        DebugLogger.D5 (logname, "getCurrentStatus, status=" + ni.getState () + " type=" + ni.getTypeName ());

        if (ni.getState () != NetworkInfo.State.CONNECTED) return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal ();

        switch (ni.getType ()) {
        case ConnectivityManager.TYPE_BLUETOOTH: return CONNECTION_TYPE.CONNECTION_TYPE_BLUETOOTH.ordinal ();
        case ConnectivityManager.TYPE_MOBILE:    return CONNECTION_TYPE.CONNECTION_TYPE_CARRIER.ordinal ();
        case ConnectivityManager.TYPE_WIMAX:
        case ConnectivityManager.TYPE_ETHERNET:
        case ConnectivityManager.TYPE_WIFI:      return CONNECTION_TYPE.CONNECTION_TYPE_WIFI.ordinal ();
        default: return CONNECTION_TYPE.CONNECTION_TYPE_NONE.ordinal ();
        }
    }

    public int getCurrentStatus () {
        return getCurrentStatusImpl (Application.anApplication);
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        int status = getCurrentStatusImpl (context);
        DebugLogger.D3 (logname, "network staus changed: " + status);
        AndroidGo.getInstance ().callIgo ("android.network.set_status", null, status);
    }

    public synchronized void register () {
        if (! registered) {
            Application.anApplication.registerReceiver (this, new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION));
            registered = true;
            // Sends the initial status so the status is set before the first change broadcast
            // arrives.
            requestCurrentStatus ();                // this also sets the status

            AndroidGo androidGo = AndroidGo.getInstance ();
            // The method names are passed as strings, so they must keep matching the public
            // methods of this class.
            androidGo.registerFunctor ("android.network.requestCurrentStatus", this, "requestCurrentStatus");
            androidGo.registerFunctor ("android.network.getCurrentStatus", this, "getCurrentStatus");
        }
    }

    public void requestCurrentStatus () {
        DebugLogger.D4 (logname, "requestCurrentStatus");
        int status = getCurrentStatus ();
        AndroidGo.getInstance ().callIgo ("android.network.set_status", null, status);
    }

    public synchronized void unregister () {
        if (registered) {
            Application.anApplication.unregisterReceiver (this);
            registered = false;
        }
    }

}
