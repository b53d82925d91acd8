package com.cyvotor.igo.javaclient.matek;

import android.location.Location;

/**
 * The latitude/longitude box the given fixes span; a null fix changes nothing.
 */
public class GeoArea {
	private boolean mEmpty = true;
	private double mMinLat, mMaxLat, mMinLon, mMaxLon;

	/**
	 * A null first fix leaves the area empty.
	 */
	public GeoArea(Location location) {
		extend(location);
	}

	public void extend(Location location) {
		if (location == null)
			return;
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		// The first fix sets both bounds, so a single fix gives a box of zero size.
		if (mEmpty) {
			mMinLat = mMaxLat = lat;
			mMinLon = mMaxLon = lon;
			mEmpty = false;
		} else {
			mMinLat = Math.min(mMinLat, lat);
			mMaxLat = Math.max(mMaxLat, lat);
			mMinLon = Math.min(mMinLon, lon);
			mMaxLon = Math.max(mMaxLon, lon);
		}
	}

	/**
	 * Half the diagonal of the box, in metres; 0 while no fix has been added.
	 */
	public double metricRadius() {
		if (mEmpty)
			return 0;
		float[] result = new float[1];
		// Distance between the south-west and north-east corners. Corners 2000 m apart give a
		// radius of 1000.
		Location.distanceBetween(mMinLat, mMinLon, mMaxLat, mMaxLon, result);
		return result[0] / 2;
	}
}
