/*
 * Singleton broadcast receiver for ACTION_CLOSE_SYSTEM_DIALOGS, registered on the application
 * object. An external broadcast triggers the UI call "sc_longBack". Broadcasts carrying
 * IgoActivity.EXTRA_IS_INTERNAL_EVENT set to true are only logged. register and unregister can be
 * called repeatedly, because mRegistered makes sure each one runs only when the state actually
 * changes.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

public class CloseSystemDialogsProcesser extends BroadcastReceiver implements IReceiver {
	private final static String TAG = "CloseSystemDialogsProcesser";
	/**
	 * Created eagerly; the private constructor makes this the only instance, so the registration
	 * flag is shared by all callers.
	 */
	public final static CloseSystemDialogsProcesser instance = new CloseSystemDialogsProcesser();
	/**
	 * Guards against registering twice and against unregisterReceiver on a receiver that is not
	 * registered, which Android rejects with an exception.
	 */
	private boolean mRegistered = false; 
	
	private CloseSystemDialogsProcesser() {
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
			// The app marks the broadcasts it sends itself with this extra, so they do not trigger
			// the UI action.
			if (!intent.getBooleanExtra(IgoActivity.EXTRA_IS_INTERNAL_EVENT, false)) {
				DebugLogger.D3(TAG, "Handling " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS);				
				AndroidGo.getInstance().callUI("sc_longBack", null);				
			} else {
				DebugLogger.D3(TAG, "Ignoring internal " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			}
		} else {
			DebugLogger.D2(TAG, "Unhandled intent: " + intent);
		}
	}
	
	@Override
	public void register() {
		if (!mRegistered) {
			DebugLogger.D3(TAG, "registering broadcast receiver");
			IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			Application.anApplication.registerReceiver(this, filter);
			mRegistered  = true;
		}
	}

	@Override
	public void unregister() {
		if (mRegistered) {
			DebugLogger.D3(TAG, "unregistering broadcast receiver");
			Application.anApplication.unregisterReceiver(this);
			mRegistered = false;
		}
	}
}
