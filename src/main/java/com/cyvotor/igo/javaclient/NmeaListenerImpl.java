package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

import com.cyvotor.igo.javaclient.gps.GpsHacks;

/**
 * Counterpart of LocationListenerImpl for the NMEA sentences of the GPS receiver: each sentence
 * goes to ServerRunner.onNmeaReceived, and to GpsHacks when accuracy_workaround is on.
 */
public final class NmeaListenerImpl implements OnNmeaMessageListener
{
	private final static String logname = "NmeaListenerImpl";
	private static NmeaListenerImpl nmeaListener = null;
	private static boolean nmeaListener_registered = false;

	private static LocationManager getLocationManager() {
		return (LocationManager)Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
	}

	public static boolean isGpsDenied()
	{
		// With location_nmea off, GPS counts as denied; an exception from the location manager
		// also counts as denied.
		if(Config.location_nmea) {
			try {
				if(getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					DebugLogger.D5(logname, "isGpsDenied: false");
					return false;
				}
			} catch (Exception e) {
				DebugLogger.D1(logname, "isGpsDenied: ", e);
			}
		}
		DebugLogger.D5(logname, "isGpsDenied: true");
		return true;
	}

	public static boolean isListening()
	{
		// With NMEA off there is nothing to wait for, so this reports true.
		return !Config.location_nmea || nmeaListener_registered;
	}

	public static void setNmeaListener(final boolean nmealistenerwanted)
	{
		DebugLogger.D4(logname, "setNmeaListener: " + nmealistenerwanted);

		if(Config.location_nmea) {
			// Adding and removing always happen on the handler thread. Without a handler argument,
			// addNmeaListener delivers on the calling thread's looper.
			ServerRunner.runOnHandlerThread(new Runnable() {
				public void run() {
					setNmeaListenerBody(nmealistenerwanted);
				}
			});
		}
	}

	public static void setNmeaListenerBody(final boolean nmealistenerwanted)
	{
		LocationManager lm = getLocationManager();
		try
		{
			if(nmealistenerwanted) {
				// The flag keeps the listener from being added twice; one instance is reused
				// across on and off.
				if(Config.location_nmea && !nmeaListener_registered) {
					if(nmeaListener == null) {
						nmeaListener = new NmeaListenerImpl();
					}
					DebugLogger.D5(logname, "setNmeaListener: NMEA on");
					lm.addNmeaListener(nmeaListener);
					nmeaListener_registered = true;
				}
			} else if(nmeaListener_registered) {
				DebugLogger.D5(logname, "NMEA: remove");
				// The flag is cleared before removing, so it reads off even if the removal throws.
				nmeaListener_registered = false;
				lm.removeNmeaListener(nmeaListener);
			}
		}
		catch(Exception exception)
		{
			// A failed add leaves the flag false, so a later call tries again.
			DebugLogger.D4(logname, "setNmeaListener: " + exception.getMessage());
		}
	}

	public void onNmeaMessage(String nmea, long timestamp)
	{
		ServerRunner.onNmeaReceived(timestamp, nmea);
		// The engine has already had the sentence; one the workaround cannot parse is only logged.
		if(Config.accuracy_workaround) {
			try {
				GpsHacks.ovrAccuracyNmea(nmea);
			} catch (NumberFormatException e) {
				DebugLogger.D3(logname, "onNmeaMessage: " + nmea + ": " + e.getMessage());
			}
		}
	}
}
