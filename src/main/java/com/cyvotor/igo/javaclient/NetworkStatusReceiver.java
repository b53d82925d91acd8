package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * The NetworkStatusReceiver class listens to connectivity changes and sends
 * the current network status to iGO. iGO can also request the current status
 * through the "android.network.requestCurrentStatus" functor.
 */
public class NetworkStatusReceiver extends BroadcastReceiver implements IReceiver {
    // Log tag used by Android logging
    private static final String logname = "NetworkStatusReceiver";

    /**
     * This static instance of the class will be used to register/unregister.
     * This is a singleton pattern. Plus an extra bonus: we eliminate the
     * necessity of implementing equals/hashcode sanity.
     */
    public static final NetworkStatusReceiver instance = new NetworkStatusReceiver();

    /**
     * used to track whether this class is registered.
     */
    private static boolean registered = false;

    /**
     * iGO calls this through the "android.network.requestCurrentStatus" functor registered in
     * register().
     */
    public void RequestCurrentStatus() {
        instance.SendCurrentStatus(Application.anApplication);
    }

    public void SendCurrentStatus(Context context) {
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State status = NetworkInfo.State.DISCONNECTED;
        NetworkInfo netInfo = connec.getActiveNetworkInfo();
        if (netInfo != null) {
            status = netInfo.getState();
        }
        DebugLogger.D3(logname, "status=" + status + " type= " + (netInfo != null ? netInfo.getTypeName() : null));
        // With no active network, UNKNOWN is sent, and SendStatus maps it to 0 (not connected).
        if (netInfo != null)
            SendStatus(status, netInfo.getType());
        else
            SendStatus(NetworkInfo.State.UNKNOWN, 0);
    }

    public void SendStatus(NetworkInfo.State status, int netInfoType) {
        // 0: not connected, 1: connecting, 2 + network type: connected
        int result;
        // CONNECTED is reported as 2 plus the network type. For example, TYPE_MOBILE (0) gives 2
        // and TYPE_WIFI (1) gives 3. CONNECTING gives 1, and every other state gives 0.
        switch (status) {
            case CONNECTED:
                result = 2 + netInfoType;
                break;
            case CONNECTING:
                result = 1;
                break;
            default:
                result = 0;
                break;
        }

        // The status is sent on every call, even if it has not changed.
        AndroidGo.getInstance().callIgo("other._setnetwork_status", null, result);

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        SendCurrentStatus(context);
    }

    /**
     * The flag is static and the method is synchronized on the shared instance, so repeated calls
     * register only once.
     */
    @Override
    public synchronized void register() {
        if (!registered) {
            IntentFilter intentfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            Application.anApplication.registerReceiver(this, intentfilter);

            // The initial status send and the functor registration sit inside the guard, so they
            // also happen only on the first register() call.
            registered = true;

            // send initial status
            SendCurrentStatus(Application.anApplication);

            // register to iGO functor
            AndroidGo.getInstance().registerFunctor("android.network.requestCurrentStatus", this,
                    "RequestCurrentStatus");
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
