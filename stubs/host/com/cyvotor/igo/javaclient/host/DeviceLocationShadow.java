package com.cyvotor.igo.javaclient.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for the device's location manager (not part of the app). Robolectric's shadow
 * refuses GpsStatus listeners on every API level above 30, while the device refuses them only to
 * apps targeting one (this app targets 22). This shadow keeps GpsStatus listeners as the device
 * does and lets the host report satellites to them; everything else is Robolectric's. Use with
 * {@code @Config(shadows = DeviceLocationShadow.class)}.
 */
@Implements(LocationManager.class)
public class DeviceLocationShadow extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArrayList<>();
	private volatile GnssStatus satellites;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// Ignores the status passed in and returns a new one; Android fills in a passed one.
		return GpsStatus.create(satellites != null ? satellites : new GnssStatus.Builder().build(), 0);
	}

	/** The receiver sees these satellites: each GpsStatus listener gets GPS_EVENT_SATELLITE_STATUS. */
	public void reportSatellites(GnssStatus status) {
		satellites = status;
		for (GpsStatus.Listener l : gpsStatusListeners)
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
