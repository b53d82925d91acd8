/*
 * Lets a sync tool ask the application to exit by broadcast. An intent with the synctoolcommand
 * action and command extra 0 is answered with result code 2 and the package name as result data.
 * The UI is then told to run sc_DoExit through AndroidGo. Any other or missing command is logged
 * and dropped.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

// ResultCode:
//    2: exiting 

// ResultData: iGo package name

// extra:
//    command: 0 = exit

public class SynctoolCommandReceiver extends BroadcastReceiver implements IReceiver {

    private final static String logname = "SynctoolCommandReceiver";

    public final static int     BROADCAST_INTENT_COMMAND_INVALID   = -1;
    public final static int     BROADCAST_INTENT_COMMAND_EXIT_IGO  = 0;
    public final static int     RESULT_HANDLED  = 2; // set result code to this to indicate you managed it

    public final static String BROADCAST_INTENT_ACTION   = "com.cyvotor.igo.synctoolcommand";
    public final static String BROADCAST_INTENT_COMMAND  = "command";
    public final static String BROADCAST_INTENT_CATEGORY = "android.intent.category.DEFAULT";

    public final static SynctoolCommandReceiver instance     = new SynctoolCommandReceiver ();
    
    private static final IntentFilter intentfilter= new IntentFilter ();

    static {
        intentfilter.addAction (BROADCAST_INTENT_ACTION);
        intentfilter.addCategory (BROADCAST_INTENT_CATEGORY);
    };
    
    private static boolean registered = false;

    private void exitfromIgo () {
        DebugLogger.D3 (logname, "Shutdown command from synctool. Exiting...");
        AndroidGo.getInstance ().callUI ("sc_DoExit", null);
    }

    public void onReceive (Context context, Intent intent) {
        DebugLogger.D5 (logname, intent.toString ());

        // A missing extra defaults to -1, so it never matches the exit command 0.
        if (intent.getIntExtra (BROADCAST_INTENT_COMMAND, BROADCAST_INTENT_COMMAND_INVALID) == BROADCAST_INTENT_COMMAND_EXIT_IGO) {
            // The result is set before sc_DoExit is called, so the sender of an ordered broadcast
            // receives 2 and the package name.
            setResultCode (RESULT_HANDLED);
            setResultData (Config.packageName);
            exitfromIgo ();
            return;
        }
        DebugLogger.D3 (logname, "Unknown command from synctool. Command discarded.");
    }

    /**
     * Synchronized with a static flag so that concurrent or repeated calls register the shared
     * receiver only once.
     */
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
