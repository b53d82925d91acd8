/*
 * Turns broadcast commands into calls on AndroidGo. An intent with the PETZA_COMMANDER action
 * carries a command string in EXTRA_COMMAND. The commands start, stop, save and stop-save each map
 * to the matching other.igo_primo petzalog call, and stop-save issues stop before save. The single
 * instance is reached through getInstance and registered at runtime, and the static mIsRegistered
 * flag makes repeated register and unregister calls do nothing.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class PetzaCommandReceiver extends BroadcastReceiver  implements IReceiver {
    private       static final String logname    = "PetzaCommandReceiver";
    /**
     * Eagerly created shared instance, which getInstance returns.
     */
    private       static final PetzaCommandReceiver  mInstance = new PetzaCommandReceiver ();

    /**
     * Static, so it tracks registration for the class as a whole rather than for each object.
     */
    private static       boolean     mIsRegistered  = false;

    public static final String ACTION_PETZA_COMMAND  = "com.cyvotor.igo.javaclient.PETZA_COMMANDER";
    public static final String PETZA_START = "start";
    public static final String PETZA_STOP = "stop";
    public static final String PETZA_SAVE = "save";
    public static final String PETZA_STOP_SAVE = "stop-save";
    
    public static final String EXTRA_COMMAND = "com.cyvotor.igo.javaclient.COMMAND";

    
    public static PetzaCommandReceiver getInstance () {
        return mInstance;
    }
    
    
    @Override
    public void onReceive (Context context, Intent intent) {
        DebugLogger.D5 (logname, "PetzaCommandReceiver.onReceive()");
        
        // Intents without the extra are ignored without a log entry, and only unknown command
        // values are logged.
        if (intent.hasExtra(EXTRA_COMMAND)) {
            String command = intent.getStringExtra(EXTRA_COMMAND);
            
            // Matching is exact and case-sensitive, so "Start" falls through to the undefined
            // branch.
            if (command.equals(PETZA_START)) {
                DebugLogger.D3 (logname, "PetzaCommandReceiver.onReceive() : calling start_petzalog()");
                AndroidGo.getInstance ().callIgo ("other.igo_primo.start_petzalog", null);              
            }else if (command.equals(PETZA_STOP)) {
                DebugLogger.D3 (logname, "PetzaCommandReceiver.onReceive() : calling stop_petzalog()");
                AndroidGo.getInstance ().callIgo ("other.igo_primo.stop_petzalog", null);              
            }else if (command.equals(PETZA_SAVE)) {
                DebugLogger.D3 (logname, "PetzaCommandReceiver.onReceive() : calling save_petzalog()");
                AndroidGo.getInstance ().callIgo ("other.igo_primo.save_petzalog", null);              
            }else if (command.equals(PETZA_STOP_SAVE)) {
                DebugLogger.D3 (logname, "PetzaCommandReceiver.onReceive() : calling stop_petzalog() and save_petzalog()");
                // Issued in this order, this is the same as sending stop followed by save.
                AndroidGo.getInstance ().callIgo ("other.igo_primo.stop_petzalog", null);              
                AndroidGo.getInstance ().callIgo ("other.igo_primo.save_petzalog", null);                         
            }else{
                DebugLogger.D3 (logname, "PetzaCommandReceiver.onReceive() : Undefined action!");
            }
        }

    }

    @Override
    public void register () {
        if (! mIsRegistered) {
            // Registered dynamically, so commands arrive only while the application keeps it
            // registered.
            Application.anApplication.registerReceiver (this,
                                new IntentFilter (ACTION_PETZA_COMMAND)
                );
            mIsRegistered = true;
        }
    }
    
    @Override
    public void unregister () {
        if (mIsRegistered) {
            Application.anApplication.unregisterReceiver (this);
            mIsRegistered = false;
        }
    }

}
