/*
 * Answers bring-to-front broadcasts by raising the main activity to the foreground. The receiver
 * is attached at runtime through register and unregister, which record their state in mRegistered
 * so that repeated calls do nothing.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;

public class BringToFrontReceiver extends BroadcastReceiver implements IReceiver {
		
    public final static int RESULT_NOT_HANDLED = 0;
    public final static int RESULT_HANDLED     = 1;

    public final static String BROADCAST_INTENT_ACTION   = "com.nng.BRING_TO_FRONT";
    public final static String BROADCAST_INTENT_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Shared by every instance and filled once in the static block, so it matches only the
     * bring-to-front action with the default category.
     */
    private static final IntentFilter mIntentfilter = new IntentFilter ();

    static {
        mIntentfilter.addAction (BROADCAST_INTENT_ACTION);
        mIntentfilter.addCategory (BROADCAST_INTENT_CATEGORY);
    }

        
    private boolean mRegistered;
    
    public BringToFrontReceiver () {
        mRegistered = false;
    }

    private IntentFilter getIntentFilter () {
        return mIntentfilter;
    }

    private boolean isRunning () {
        return true;
    }

    @Override
        public void onReceive (Context context, Intent intent) {
        // The action is checked again here, and since isRunning returns true, only the action
        // decides.
        if ((getIntentFilter ().matchAction (intent.getAction ())) && (isRunning ())) {
            // Result codes only reach the sender of an ordered broadcast, so the code is set only
            // in that case.
            if (isOrderedBroadcast ()) {
                setResultCode(RESULT_HANDLED);
            }
                Application.anApplication.startMainActivityInForeground ();
        }
    }

    public void register () {
        if (! mRegistered) {
            Application.anApplication.registerReceiver (this, getIntentFilter ());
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
