package com.cyvotor.igo.javaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.receiver.IReceiver;

/**
 * The PhoneIntentReceiver class receives phone state changes and passes
 * the state to the ResumeHandler.
 */
public class PhoneIntentReceiver extends BroadcastReceiver implements IReceiver {
    // Log tag used by Android logging
    private static final String logname = "PhoneIntentReceiver";

    /**
     * One static filter, holding only the phone-state action, is shared by every registration.
     */
    private static final IntentFilter intentfilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

    /**
     * This static instance of the class will be used to register/unregister.
     * This is a singleton pattern. Plus an extra bonus: we eliminate the
     * necessity of implementing equals/hashcode sanity.
     */
    public static final PhoneIntentReceiver instance = new PhoneIntentReceiver();

    /**
     * used to track whether this class is registered.
     */
    private static boolean registered = false;

    /**
     * Get the phone state directly from Android.
     *
     * @return "RINGING", "OFFHOOK" or "IDLE"
     */
    public static String getState() {
        // Without a TelephonyManager the state is reported as "IDLE". Unknown call states also map
        // to "IDLE".
        String result;
        TelephonyManager tm = (TelephonyManager) Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            DebugLogger.D2(logname, "There is no TelephonyManager", null);
            result = "IDLE";
        } else
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    result = "RINGING";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    result = "OFFHOOK";
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                default:
                    result = "IDLE";
                    break;
            }
        return result;
    }


    /**
     * Get the state name from the Intent.
     *
     * @param intent
     * @return state, "null" if the state extra is missing, null if there are no extras
     */
    private String getState(Intent intent) {
        // Two cases are kept apart here. Missing extras give null, which makes onReceive ask
        // TelephonyManager. Extras without a state give the string "null", which is passed on
        // unchanged.
        String result;

        Bundle extras = intent.getExtras();
        if (extras == null)
            result = null;
        else {
            result = extras.getString(TelephonyManager.EXTRA_STATE);
            if (result == null) result = "null";
        }
        return result;
    }

    /**
     * Pass the phone state to the ResumeHandler.
     *
     * @param state
     */
    public static void processState(String state) {
        // Every state reaches ResumeHandler through this single call, whether it comes from the
        // intent or from TelephonyManager.
        ResumeHandler.INSTANCE.setPhoneState(state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.D5(logname, "onReceive: " + intent);
        String state = getState(intent);
        // A null result means the intent had no extras at all. A missing state inside the extras
        // is not looked up here.
        if (state == null)
            // no extras in the intent, ask Android directly
            processState(getState());
        else
            processState(state);

    }

    @Override
    public synchronized void register() {
        // The static flag guards against registering twice. unregister() clears it so the receiver
        // can be registered again.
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
