package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands every callback to the inner listener and records it through the writer, when there is one.
 */
public class LocationListenerExtender implements LocationListener {

	/**
	 * inner must not be null; writer may be.
	 */
	private final LocationListener inner;
	private final LocationListenerLogWriter writer;

	public LocationListenerExtender(LocationListener inner, LocationListenerLogWriter writer) {
		this.inner = inner;
		this.writer = writer;
	}

	public void onLocationChanged(Location location) {
		// The writer records the callback before the inner listener runs, so the log keeps it even
		// if the inner listener throws.
		if (writer != null)
			writer.onLocationChanged(location);
		inner.onLocationChanged(location);
	}

	public void onProviderDisabled(String provider) {
		if (writer != null)
			writer.onProviderDisabled(provider);
		inner.onProviderDisabled(provider);
	}

	public void onProviderEnabled(String provider) {
		if (writer != null)
			writer.onProviderEnabled(provider);
		inner.onProviderEnabled(provider);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (writer != null)
			writer.onStatusChanged(provider, status, extras);
		inner.onStatusChanged(provider, status, extras);
	}
}
