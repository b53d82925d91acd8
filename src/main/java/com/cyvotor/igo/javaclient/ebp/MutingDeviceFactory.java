/*
 * Picks an IMutingDevice from a method name: "intent", "audiofocus" (using
 * Config.android_audiofocus_gain_method) and "empty" select their devices, and any other string
 * gets AndroidMutingDevice.
 */
package com.cyvotor.igo.javaclient.ebp;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.Config;

public class MutingDeviceFactory
{
	public static IMutingDevice createMutingDevice( String mutingMethod )
	{
		DebugLogger.D4( "MutingDeviceFactory", "createMutingDevice(" + mutingMethod + ")" );
		IMutingDevice device = null;
		// equals is called on mutingMethod, so a null name throws NullPointerException.
		if( mutingMethod.equals( "intent" ) )
		{
			device = new IntentMutingDevice();
		}
		else if( mutingMethod.equals( "audiofocus" ) )
		{
			device = new AudioFocusMutingDevice( Config.android_audiofocus_gain_method );
		}
		else if( mutingMethod.equals( "empty" ) )
		{
			device = new EmptyMutingDevice();
		}
		else
		{
			device = new AndroidMutingDevice();
		}
		return device;
	}
	
}
