/*
 * Stores a geographic coordinate as two doubles, using 250.0 in either field to mark it invalid.
 * It converts to and from signed fixed-point ints: from a packed long, from a DataInputStream, and
 * back out through writeOut.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Lightweight geographical coordinate holder
 */
public class GCoor {
	
	/** number of fractional bits of the fixed point latitude and longitude */
	private static final int FIX_POINT_PRECISION = 23;
	
	/** invalid coordinate */
	public static final double INVALID = 250.0;
	
	/**
	 * These fields are public and mutable, so callers can change a coordinate in place.
	 */
	public double latitude;
	public double longitude;
	
	public GCoor() {
		latitude = INVALID;
		longitude = INVALID;
	}
	
	public GCoor(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
	}
	
	/**
	 * Longitude comes from the high 32 bits and latitude from the low 32 bits. Each is cast to int
	 * to keep its sign, then divided by 2^23. For example, a low word of 0x00800000 gives latitude
	 * 1.0.
	 */
	public GCoor(long value) {
		this.longitude = (int)(value >> 32);
		this.longitude = this.longitude / (1 << FIX_POINT_PRECISION);
		this.latitude = (int)(value & 0xFFFFFFFF);
		this.latitude = latitude / (1 << FIX_POINT_PRECISION);
	}
	
	/**
	 * Reads latitude before longitude, the same order writeOut uses. If either read fails, both
	 * fields become INVALID.
	 */
	public GCoor(DataInputStream dis) {
		try {
			latitude = dis.readInt();
			longitude = dis.readInt();
			latitude /= (1 << FIX_POINT_PRECISION);
			longitude /= (1 << FIX_POINT_PRECISION);		
		}
		catch (Exception e) {
			DebugLogger.D1("Gcoor", "load from inputstream failure", e);
			this.latitude = INVALID;
			this.longitude = INVALID;
		}
	}
	
	/** 
	 * tries to parse latitude and Longitude strings
	 * 
	 */
	public static GCoor createFromString(String latitude_str, String longitude_str) {
        // If either string does not parse, both fields become INVALID rather than keeping one
        // parsed value.
        GCoor gcoor = new GCoor();
        try {
            double latitude = Double.parseDouble(latitude_str);
            double longitude = Double.parseDouble(longitude_str);
            gcoor.latitude = latitude;
            gcoor.longitude = longitude;
        } catch (NumberFormatException ex) {
            gcoor.latitude = GCoor.INVALID;
            gcoor.longitude = GCoor.INVALID;
        }
        return gcoor;
	}
	
	/**
	 * Uses exact comparison against the sentinel, and the coordinate is invalid if either
	 * component equals it.
	 */
	public boolean isValid() {
		return latitude != INVALID && longitude != INVALID;
		
	}
	
	@Override
	public String toString() {
		return String.format((Locale) null,
				"lat: %f, lon: %f", latitude, longitude);
	}
	
	public void writeOut(DataOutputStream dos) throws IOException {
		// The cast truncates toward zero; for example, 1.5 becomes 12582912.
		dos.writeInt((int)(latitude * (1 << FIX_POINT_PRECISION)));
		dos.writeInt((int)(longitude * (1 << FIX_POINT_PRECISION)));
	}
}
