package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * Handles broadcasted commands from the external Synctool program.
 *
 */
public class SynctoolCommandReceiver extends BroadcastReceiver implements IReceiver {
    // Log tag used by Android logging
    private static final String logname = "SynctoolCommandReceiver";

    // Action and category of the Synctool command intents
    public static final String BROADCAST_INTENT_ACTION = "com.cyvotor.igo.synctoolcommand";
    /**
     * An intent matches only if all of its categories are in the filter. Intents with this
     * category, or with no category at all, match.
     */
    public static final String BROADCAST_INTENT_CATEGORY = "android.intent.category.DEFAULT";
    private static final IntentFilter intentfilter = new IntentFilter();

    /**
     * this is the command name, that must be included as integer in intent bundle
     */
    public static final String BROADCAST_INTENT_COMMAND = "command";

    /**
     * List of valid commands.
     */
    public static final int BROADCAST_INTENT_COMMAND_EXIT_IGO = 0;
    public static final int BROADCAST_INTENT_COMMAND_INVALID = -1;

    // Result code sent back to Synctool when a command was handled
    public static final int RESULT_HANDLED = 2;

    /**
     * This static instance of the class will be used to register/unregister.
     * This is a singleton pattern. Plus an extra bonus: we eliminate the
     * necessity of implementing equals/hashcode sanity.
     */
    public static final SynctoolCommandReceiver instance = new SynctoolCommandReceiver();

    static {
        // Do the filter registration only once
        intentfilter.addAction(BROADCAST_INTENT_ACTION);
        intentfilter.addCategory(BROADCAST_INTENT_CATEGORY);
    }

    /**
     * used to track whether this class is registered.
     */
    private static boolean registered = false;

    /*
     * Handles the command of the intent; on exit the package name is sent back as result data.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        DebugLogger.D5(logname, intent.toString());

        // A missing or non-integer command extra yields -1, which falls to the default branch and
        // is discarded.
        int command = intent.getIntExtra(BROADCAST_INTENT_COMMAND, BROADCAST_INTENT_COMMAND_INVALID);
        switch (command) {
            case BROADCAST_INTENT_COMMAND_EXIT_IGO:
                // The result code and the package name are set before exiting, so the sender gets
                // them even though the exit follows. Results reach the sender only for an ordered
                // broadcast.
                setResultCode(RESULT_HANDLED);
                setResultData(Config.packageName);
                exitfromIgo();
                break;
            default:
                DebugLogger.D3(logname, "Unknown command from synctool. Command discarded.");
        }
    }

    private void exitfromIgo() {

        DebugLogger.D3(logname, "Shutdown command from synctool. Exiting...");
        // The exit is requested through the UI command "sc_DoExit".
        AndroidGo.getInstance().callUI("sc_DoExit", null);
    }


    @Override
    public synchronized void register() {
        // The static flag makes repeated register() calls harmless. unregister() resets it.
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
