package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the records LocationListenerLogWriter wrote and hands each to the listener, unless told
 * to drop it. The timestamp of a record is read apart from the record, so the caller can wait
 * between the two.
 */
public class LocationListenerLogReader {

	private final LocationListener listener;
	private final ObjectInputStream in;

	public LocationListenerLogReader(LocationListener listener, ObjectInputStream in) {
		this.listener = listener;
		this.in = in;
	}

	public boolean isEOF() throws IOException {
		return in.available() == 0;
	}

	public long readNextTimestamp() throws IOException {
		return in.readLong();
	}

	public void readNextRecord(boolean drop) throws IOException {
		// Fields are read in exactly the order LocationListenerLogWriter writes them. An unknown
		// type reads nothing more.
		switch (in.readInt()) {
		case LocationListenerLogWriter.LOCATION_CHANGED:
			Location location = new Location(in.readUTF());
			location.setTime(in.readLong());
			location.setLatitude(in.readDouble());
			location.setLongitude(in.readDouble());
			boolean hasAltitude = in.readBoolean();
			// The value is always in the record and must be read even when its flag is false, or
			// every later field shifts.
			double altitude = in.readDouble();
			if (hasAltitude)
				location.setAltitude(altitude);
			boolean hasSpeed = in.readBoolean();
			float speed = in.readFloat();
			if (hasSpeed)
				location.setSpeed(speed);
			boolean hasBearing = in.readBoolean();
			float bearing = in.readFloat();
			if (hasBearing)
				location.setBearing(bearing);
			boolean hasAccuracy = in.readBoolean();
			float accuracy = in.readFloat();
			if (hasAccuracy)
				location.setAccuracy(accuracy);
			// A dropped record is still read in full, so the next read starts at the next record.
			if (!drop)
				listener.onLocationChanged(location);
			break;
		case LocationListenerLogWriter.PROVIDER_DISABLED: {
			String provider = in.readUTF();
			if (!drop)
				listener.onProviderDisabled(provider);
			break;
		}
		case LocationListenerLogWriter.PROVIDER_ENABLED: {
			String provider = in.readUTF();
			if (!drop)
				listener.onProviderEnabled(provider);
			break;
		}
		case LocationListenerLogWriter.STATUS_CHANGED: {
			String provider = in.readUTF();
			int status = in.readInt();
			if (!drop)
				listener.onStatusChanged(provider, status, null);
			break;
		}
		}
	}
}
