package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * The TimeReceiver class is responsible for handling changes of the system time.
 */

public class TimeReceiver extends BroadcastReceiver implements IReceiver {
    // Log tag used by Android logging
    private static final String logname= "TimeReceiver";

    /**
     * This static instance of the class will be used to register/unregister.
     * This is a singleton pattern. Plus an extra bonus: we eliminate the
     * necessity of implementing equals/hashcode sanity.
     */
    public static final TimeReceiver instance = new TimeReceiver();

   	/**
   	 * The filter holds only ACTION_TIME_CHANGED, so onReceive sees only that action while the
   	 * filter stays as it is.
   	 */
   	private static final IntentFilter intentfilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);

    /** used to track whether this class is registered. */
    private static boolean registered = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        DebugLogger.D4(logname, intent.toString());
        String action=intent.getAction();
        // This check keeps other actions from requesting a time change if more actions are ever
        // added to the filter.
        if (action.equals(Intent.ACTION_TIME_CHANGED))
            ServerRunner.requestTimeChange();
    }


    @Override
    public synchronized void register()  {
        // The static flag, guarded by synchronized, prevents double registration. unregister()
        // clears it.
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
