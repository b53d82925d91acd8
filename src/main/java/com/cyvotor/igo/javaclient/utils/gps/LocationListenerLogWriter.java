package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Records listener callbacks into an object stream, in the format LocationListenerLogReader reads:
 * each record is its timestamp (SystemClock.elapsedRealtimeNanos) followed by its type and fields.
 * Extras of status changes are not recorded.
 */
public class LocationListenerLogWriter implements LocationListener {

	private static final String logname = "LocationListenerLogWriter";

	static final int LOCATION_CHANGED = 1;
	static final int PROVIDER_DISABLED = 2;
	static final int PROVIDER_ENABLED = 3;
	static final int STATUS_CHANGED = 4;

	private final ObjectOutputStream out;

	public LocationListenerLogWriter(File file) throws IOException {
		out = new ObjectOutputStream(new FileOutputStream(file));
		// Writing the object-stream header now lets a reader open the file before the first record
		// exists.
		out.flush();
	}

	/**
	 * Synchronized so that records from different threads never interleave.
	 */
	public synchronized void onLocationChanged(Location location) {
		try {
			begin(LOCATION_CHANGED, location.getProvider());
			out.writeLong(location.getTime());
			out.writeDouble(location.getLatitude());
			out.writeDouble(location.getLongitude());
			out.writeBoolean(location.hasAltitude());
			// The value is written even when absent, so every location record has the same layout.
			out.writeDouble(location.getAltitude());
			out.writeBoolean(location.hasSpeed());
			out.writeFloat(location.getSpeed());
			out.writeBoolean(location.hasBearing());
			out.writeFloat(location.getBearing());
			out.writeBoolean(location.hasAccuracy());
			out.writeFloat(location.getAccuracy());
			// A flush after each record keeps the file readable up to the last complete record.
			out.flush();
		} catch (IOException e) {
			// A failed write is logged and the record dropped; the callback never throws an
			// IOException.
			DebugLogger.D3(logname, "onLocationChanged: " + e);
		}
	}

	public void onProviderDisabled(String provider) {
		writeProvider(PROVIDER_DISABLED, provider);
	}

	public void onProviderEnabled(String provider) {
		writeProvider(PROVIDER_ENABLED, provider);
	}

	public synchronized void onStatusChanged(String provider, int status, Bundle extras) {
		try {
			begin(STATUS_CHANGED, provider);
			out.writeInt(status);
			out.flush();
		} catch (IOException e) {
			DebugLogger.D3(logname, "onStatusChanged: " + e);
		}
	}

	private synchronized void writeProvider(int type, String provider) {
		try {
			begin(type, provider);
			out.flush();
		} catch (IOException e) {
			DebugLogger.D3(logname, "provider record: " + e);
		}
	}

	/** What every record starts with: its timestamp, its type and the provider. */
	private void begin(int type, String provider) throws IOException {
		// Elapsed realtime only moves forward, so the differences between records give their
		// original spacing.
		out.writeLong(SystemClock.elapsedRealtimeNanos());
		out.writeInt(type);
		out.writeUTF(provider);
	}
}
