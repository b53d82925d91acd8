/*
 * Reports whether GPS is usable and opens the system location settings screen, under two keys
 * registered with the AndroidGo singleton.
 */
package com.cyvotor.igo.javaclient.functors;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.LocationListenerImpl;
import com.cyvotor.igo.javaclient.NmeaListenerImpl;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public class GPSFunctors implements IFunctorCollection
{
	static final String logname = "GPSFunctors";
	private LocationManager mLocationMngr = null;
	
	
	/**
	 * Fetched from the application object on the first call and cached in mLocationMngr, so later
	 * calls reuse the same manager.
	 */
	private LocationManager getLocationManager()
	{
		if ( mLocationMngr == null )
			mLocationMngr = (LocationManager)Application.anApplication.getSystemService( Context.LOCATION_SERVICE );
		return mLocationMngr;
	}
	
	public boolean isGpsProviderEnabled()
	{
		// True when at least one of the two listener classes has not flagged GPS as denied; only
		// both denied gives false.
		boolean result = !LocationListenerImpl.isGpsDenied() || !NmeaListenerImpl.isGpsDenied();
		DebugLogger.D2( logname, String.format( "isGpsProviderEnabled = %b", result ) );
		return result; 
	}
	
	public void openLocationSettingsDialog()
	{
		// Started from the activity returned by Application.getIgoActivity, so the system location
		// settings screen opens on top of it.
		Intent settingsIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		Application.getIgoActivity().startActivity( settingsIntent );
	}
	
	@Override
	public void registerFunctors() 
	{
		AndroidGo andgo = AndroidGo.getInstance();
		andgo.registerFunctor("android.gps.is_gps_enabled", this, "isGpsProviderEnabled");
		andgo.registerFunctor("android.gps.open_location_settings_dialog", this, "openLocationSettingsDialog");
	}
	
}
