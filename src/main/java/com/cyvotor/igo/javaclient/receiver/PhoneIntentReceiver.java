/*
 * Tracks the phone call state and forwards it to ResumeHandler as one of TelephonyManager's
 * EXTRA_STATE strings. Each phone-state broadcast supplies the state from its extras, and when the
 * intent has no extras the state is read from TelephonyManager instead. The shared instance is
 * registered at runtime, and a static flag prevents double registration.
 */
package com.cyvotor.igo.javaclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ResumeHandler;

// phone state intent receiver for android
//
// receives ACTION_PHONE_STATE_CHANGED intents

// Permission required:  android.permission.READ_PHONE_STATE

public class PhoneIntentReceiver extends BroadcastReceiver implements IReceiver {

    private static final String logname = "PhoneIntentReceiver";

    private static final IntentFilter intentfilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

    public static final PhoneIntentReceiver instance = new PhoneIntentReceiver();

    private static boolean registered = false;

    /**
     * Maps the numeric call state to the matching EXTRA_STATE string so that both sources yield
     * the same values. A missing TelephonyManager or an unknown code is treated as idle.
     */
    public static String getState() {
        TelephonyManager tm = (TelephonyManager)Application.anApplication.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
        {
            DebugLogger.D2(logname,"There is no TelephonyManager",null);
            return TelephonyManager.EXTRA_STATE_IDLE;
        }
        switch(tm.getCallState())
        {
            case TelephonyManager.CALL_STATE_IDLE:
                return TelephonyManager.EXTRA_STATE_IDLE;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return TelephonyManager.EXTRA_STATE_OFFHOOK;
            case TelephonyManager.CALL_STATE_RINGING:
                return TelephonyManager.EXTRA_STATE_RINGING;
            default:
                return TelephonyManager.EXTRA_STATE_IDLE;
        }
    }

    /**
     * Returns null only when there are no extras, which triggers the TelephonyManager fallback.
     * Extras without a state give the literal string "null", which is forwarded as it is.
     */
    private String getState(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) return null;
        String  s     = bundle.getString(TelephonyManager.EXTRA_STATE);
        return (s != null ? s : "null");
    }

    public static void processState(String state) {
        ResumeHandler.INSTANCE.setPhoneState(state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLogger.D5(logname, "onReceive: " + intent);
        String state = getState(intent);
        if(state==null) {
            state = getState();
        }
        processState(state);
    }

    public synchronized void register() {
        if (! registered) {
            Application.anApplication.registerReceiver(this, intentfilter);
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            Application.anApplication.unregisterReceiver(this);
            registered = false;
        }
    }
}
