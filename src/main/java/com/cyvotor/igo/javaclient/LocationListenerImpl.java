/*
 * Supplies location fixes from the Android GPS and network providers, or from a replayed log file,
 * and passes each fix to ServerRunner and ResumeHandler. Static fields hold one shared listener
 * per provider, a GPS status listener, the log player and a registered flag per provider.
 * setLocationListener posts setLocationListenerBody onto ServerRunner's handler thread. A true
 * argument registers listeners, replays the log, or records a new log. A false argument
 * unregisters the listeners and pauses playback. Each instance only tags its callbacks with a
 * name, and turns GPS enable and status events into ServerRunner GPS states.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.gps.GpsHacks;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerExtender;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogPlayer;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LocationListenerImpl implements LocationListener
{
	private final static String logname = "LocationListenerImpl";
	/**
	 * Label put in front of log lines, such as "GPS_PROVIDER" or "PLAYBACK_PROVIDER".
	 */
	private final String name;
	/**
	 * Created once and reused on later registrations; if it is made while recording, it is the
	 * LocationListenerExtender wrapper.
	 */
	private static LocationListener gpsListener = null;	
	private static LocationListener netListener = null;
	private static GpsStatus.Listener statusListener = null;
	private static LocationListenerLogPlayer gpsLogPlayer = null;
	
	public LocationListenerImpl(String s)
	{
		name = s;
	}
	
    private static LocationManager getLocationManager() {
    	return (LocationManager)Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
    }
	
	/**
	 * False when GPS is configured and its provider is enabled, or when a playback log exists;
	 * true otherwise.
	 */
	public static boolean isGpsDenied()
	{
		DebugLogger.D5(logname, "p_gps_enabled = " + p_gps_enabled() + ";  p_net_enabled = " + p_net_enabled());
		
			if(Config.location_gps && p_gps_enabled()) {
				DebugLogger.D5(logname, "isGpsDenied: false");
				return false;
			} else {
				// is there a gpslogger set?
				File f = new File(Config.sdcardDir + Config.getString("gps","location_log_filename", "LocationManager") + ".log");
				boolean woulduselog = Config.location_log && f.exists();
				if(woulduselog) {
					DebugLogger.D5(logname, "isGpsDenied: playing back " + f.getPath());
				} else {
					DebugLogger.D5(logname, "isGpsDenied: true");
					return true;
				}
			}
		
		return false;
	}

	public static boolean isListening()
	{
		// True when every configured provider has its listener registered; if neither provider is
		// configured it is true.
		return (!Config.location_net || netListener_registered) && (!Config.location_gps || gpsListener_registered);
	}

	/**
	 * False when GPS is not configured or when the LocationManager query throws.
	 */
	static boolean p_gps_enabled()
	{
		if(Config.location_gps) {
			try {
				return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
				DebugLogger.D1(logname, "p_gps_enabled: ", e);
			}
			
			return false;
		} else {
			return false;
		}
	}

	static boolean p_net_enabled()
	{
		if(Config.location_net) {
			try {
				return getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				DebugLogger.D1(logname, "p_net_enabled: ", e);
			}
		 return false;
		} else {
			return false;
		}
	}

	private static boolean gpsListener_registered = false;	
	private static boolean netListener_registered = false;

	public static void setLocationListener(final boolean gpslistenerwanted)
	{
		DebugLogger.D4(logname, "setLocationListener: " + gpslistenerwanted);
		
		if(Config.location_gps || Config.location_net) {
		    ServerRunner.runOnHandlerThread(new Runnable() {
				public void run() {
					setLocationListenerBody(gpslistenerwanted);
				}
		    });
		}
	}
	
	public static void setLocationListenerBody(final boolean gpslistenerwanted)
	{
		LocationManager lm = getLocationManager();
		// True when GPS is denied or not wanted; it blocks recording and picks the final log line.
		boolean disabled_gps = !(isGpsDenied() == false && gpslistenerwanted);
		
			if(gpslistenerwanted) {

				String gpslogfilebasename = Config.getString("gps", "location_log_filename", "LocationManager");

				File f = new File(Config.sdcardDir + gpslogfilebasename + ".log");
				// Playback wins: an existing base log is replayed, and a new log is recorded only
				// when that file is absent and GPS is not disabled.
				boolean usegpslog = Config.location_log && f.exists();  // playback
				boolean recordgpslog = Config.location_log && (f.exists() == false) && (disabled_gps == false);
				LocationListenerLogWriter fwl = null;

				if( Config.location_log == false)
					DebugLogger.D4(logname, "GPS logging disabled");
				
		try
		{
				if( usegpslog ) {
					DebugLogger.D3(logname, "GPS log playback started");
					// The player is built once; later calls re-enable the same player instead of
					// creating another.
					if(gpsLogPlayer == null) {
						gpsLogPlayer = new LocationListenerLogPlayer(new LocationListenerImpl("PLAYBACK_PROVIDER"), f, Config.getBool("gps", "location_log_repeat", true));
					} else {
						DebugLogger.D4(logname, "PLAYBACK_PROVIDER: enabled");
						gpsLogPlayer.enable(true);
					}
				} else {
					// Recording starts only while a configured provider still lacks its listener,
					// because the writer is attached only when a listener is first created below.
					if(recordgpslog && (Config.location_gps && gpsListener == null || Config.location_net && netListener == null)) {
						DebugLogger.D3(logname, "GPS log recording started");

						SimpleDateFormat sdp = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
						// The name is the base name, "-", a twelve-digit year-to-second stamp and
						// ".log". Because it differs from the base path, a later call does not
						// find it for playback.
						String newgpslogfile = gpslogfilebasename + "-" + sdp.format(new Date()) + ".log";
						f = new File(Config.sdcardDir + newgpslogfile);
						try {
							f.createNewFile();
							fwl = new LocationListenerLogWriter(f);
						} catch (IOException e) {
							DebugLogger.D3(logname, "Location logfile creation error:" + e.toString());
						}
					}

					if( Config.location_gps && !gpsListener_registered) {
						if(gpsListener == null) {
							gpsListener = new LocationListenerImpl("GPS_PROVIDER");
							statusListener = new GpsStatus.Listener()
							{
								public void onGpsStatusChanged(int event) {
									switch(event) {
									case GpsStatus.GPS_EVENT_SATELLITE_STATUS :
										// The satellite list is walked twice: first to size the
										// array, then to fill it.
										GpsStatus gpsStatus = getLocationManager().getGpsStatus(null);
										Iterable<GpsSatellite> satelliteList = gpsStatus.getSatellites();
										int count = 0;
										for (GpsSatellite satellite : satelliteList) {
											++count;
										}
										// five values per satellite: prn, used in fix, snr, azimuth, elevation
										int[] ret = new int[count * 5];
										int i = 0;
										for (GpsSatellite satellite : satelliteList) {
											ret[i + 0] = satellite.getPrn();
											ret[i + 1] = satellite.usedInFix() ? 1 : 0;
											// Adding 0.5 before the int cast rounds non-negative
											// values to the nearest integer; for example, an SNR
											// of 23.6 becomes 24.
											ret[i + 2] = (int) (satellite.getSnr() + 0.5);
											ret[i + 3] = (int) (satellite.getAzimuth() + 0.5);
											ret[i + 4] = (int) (satellite.getElevation() + 0.5);
											// Advancing by 5 places satellite n's values at
											// ret[5n] through ret[5n+4].
											i += 5;
										}
										Application.setSatellites(ret);
										if( Config.accuracy_workaround ) {
											GpsHacks.guessAccuracy(satelliteList);
										}
										break;
									}
								}
							};

							if(recordgpslog) {
								gpsListener = new LocationListenerExtender(gpsListener, fwl);
							}
						}

						DebugLogger.D5(logname, "setLocationListener: GPS_PROVIDER on");
						// Asks for updates at most every 999 ms with no minimum distance. The flag
						// is set only after both calls succeed, so a call that throws leaves it
						// false.
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 999, 0, gpsListener);
						lm.addGpsStatusListener(statusListener);
						gpsListener_registered = true;

						// Optionally sends the last known fix at once through the same listener,
						// so it also reaches the recording wrapper.
						if(Config.getBool("gps", "use_last_known_position", false)) {
							Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (loc != null) {
								gpsListener.onLocationChanged(loc);
							}
						}
					}

					if( Config.location_net && !netListener_registered) {
						if(netListener == null) {
							netListener = new LocationListenerImpl("NETWORK_PROVIDER");
							if(recordgpslog) {
								netListener = new LocationListenerExtender(netListener, fwl);
							}
						}

						DebugLogger.D5(logname, "setLocationListener: NETWORK_PROVIDER on");
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 999, 0, netListener);
						netListener_registered = true;

						if(Config.getBool("gps", "use_last_known_position", false)) {
							Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (loc != null) {
								netListener.onLocationChanged(loc);
							}
						}
					}
				}
		}
		catch(Exception exception)
		{
            // Any exception ends the registration steps that remain; it is only logged.
            DebugLogger.D4(logname, "setLocationListener: " + exception.getMessage());
		}
			} else {
				// Playback is only paused here; stopGpsLogPlayer stops it and drops it, so the
				// next wanted call builds a new player.
				if( gpsLogPlayer != null ) 
				{
					DebugLogger.D4(logname, "PLAYBACK_PROVIDER: disabled");
					gpsLogPlayer.enable(false);
				}
				if(netListener_registered) {
					DebugLogger.D5(logname, "NETWORK_PROVIDER: remove");
					// Flags are cleared so that a later true call registers again with the kept
					// listener objects.
					netListener_registered = false;
					lm.removeUpdates(netListener);
				}
				
				if(gpsListener_registered) {
					DebugLogger.D5(logname, "GPS_PROVIDER: remove");
					gpsListener_registered = false;
					// GPS removal takes out both the satellite status listener and the location
					// listener.
					lm.removeGpsStatusListener(statusListener);
					lm.removeUpdates(gpsListener);
				}
			}
		if(disabled_gps){
			// isGpsDenied is checked again here only for the log text.
			DebugLogger.D5(logname, "GPS is not enabled (provider denied: " + isGpsDenied() + " UI denied: " + (!gpslistenerwanted) + ")");
		}
		else
		{
			DebugLogger.D5(logname, "GPS is enabled");
		}
	}
	
	public static void stopGpsLogPlayer()
	{
		if( gpsLogPlayer != null ) 
		{
			gpsLogPlayer.StopPlayer();
			gpsLogPlayer = null;
		}
	}

	public void onLocationChanged(Location location)
	{
		// Fix timestamps are formatted and logged only when location logging is enabled.
		if(Config.location_log) {
			SimpleDateFormat sdp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			DebugLogger.D5(logname, name + ":onLocationChanged " + sdp.format(new Date(location.getTime())) + " : " + location);
		}
		ServerRunner.onLocationChanged(location);
		ResumeHandler.INSTANCE.onLocationChanged(location);
	}

	public void onProviderDisabled(String provider)
	{
		DebugLogger.D4(logname, name + ":" + provider + " provider disabled");
		// Only the GPS provider changes ServerRunner's GPS state; network provider changes are
		// only logged.
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			ServerRunner.wantGpsStatus(ServerRunner.GPS_DENIED);
		}
	}

	public void onProviderEnabled(String provider)
	{
		DebugLogger.D4(logname, name + ":" + provider + " provider enabled");
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			ServerRunner.wantGpsStatus(ServerRunner.GPS_ENABLED);
		}

	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		if(Config.location_log) {
			DebugLogger.D5(logname, name + ":" + provider + " status changed:" + status + " extras: " + extras);
		}

		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			switch(status)
			{
			// Placed first but matches only unlisted statuses, and acts like
			// TEMPORARILY_UNAVAILABLE. Satellites are cleared for every status except AVAILABLE.
			default:
				Application.clearSatellites();
				ServerRunner.wantGpsStatus(ServerRunner.GPS_LOST);
				break;
			case LocationProvider.AVAILABLE:
				ServerRunner.wantGpsStatus(ServerRunner.GPS_CONNECTED);
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE: 
				Application.clearSatellites();
				ServerRunner.wantGpsStatus(ServerRunner.GPS_LOST);
				break;
			case LocationProvider.OUT_OF_SERVICE:
				Application.clearSatellites();
				ServerRunner.wantGpsStatus(ServerRunner.GPS_DISCONNECTED);
				break;
			}
		}
		
	}
}
