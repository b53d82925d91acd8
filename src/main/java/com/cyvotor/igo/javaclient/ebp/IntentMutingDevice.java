/*
 * Mutes by broadcasting configured intents that tell another app to start or stop its audio,
 * without requesting audio focus. Every broadcast is built by SendIntent from config values. The
 * change is reported to iGO only when the configuration says this app mutes.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * muting device that uses intents to turn audio on and off on a different app without using the android audio focus system
 */
public class IntentMutingDevice extends MutingDeviceBase implements IMutingDevice {
	
	/**
	 * Registers onExitPressed so that iGO can trigger the configured exit action.
	 */
	public IntentMutingDevice() {
		AndroidGo.getInstance().registerFunctor( "android.on_exit_pressed", this,
				"onExitPressed");
	}
	
	private static void SendIntent(String action) {
		Context cxt = Application.getIgoActivity().getApplicationContext();
		Intent i = new Intent(action);
		
		// Empty category and component strings leave the intent unqualified, so it reaches any
		// receiver that matches the action alone.
		if(Config.IMD_category.length() > 0)
			i.addCategory( Config.IMD_category );
		
		if(Config.IMD_component.length() > 0) {
			i.setComponent( ComponentName.unflattenFromString( Config.IMD_component ));
		}
		cxt.sendBroadcast(i);
	}
	
	public static void onExitPressed() {
		DebugLogger.D4("IntentMutingDevice", "onExitPressed");
		SendIntent( Config.IMD_exit_action );
	}
		
	@Override
	public void Mute(int lengthHint, int playToSpeaker, int forceCallMode) {
		DebugLogger.D4("IntentMutingDevice", "Mute Intent: " + Config.IMD_start_action );
		
		SendIntent( Config.IMD_start_action );

		// When IMD_app_mute is false, this device sends iGO no change notification.
		if( Config.IMD_app_mute )
			AudiofocusChanged(MUTED, lengthHint);
	}

	@Override
	public void Unmute() {
		DebugLogger.D4("IntentMutingDevice", "Unmute Intent: " + Config.IMD_stop_action );
		
		SendIntent( Config.IMD_stop_action );
		
		if( Config.IMD_app_mute )
			AudiofocusChanged(UNMUTED, 0);
	}	
}
