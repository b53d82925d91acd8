/*
 * Handles "geo:" scheme intents. processIntent accepts a bare "0,0" as handled without moving the
 * map. Otherwise processGeoIntent tries, in order: the URI path as a coordinate string, then the
 * path as address text. If there is no path, it uses the scheme-specific part, trying a "0,0?q="
 * query, then "lat,lon" with an optional "?z=" suffix, then address lookup. Any exception ends in
 * false.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.Intent;
import android.net.Uri;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.address.AddressResolver;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoIntentProcesser implements IIntentProcesser {
	private static final String logname = "GeoIntentProcesser";
	
	private boolean processGeoIntent(Uri geo) {
		try {
		String geoPath = geo.getPath();
		String geoQuery = null;
		if (geoPath != null)
		{
			GCoor parsedGcoor = GPSUtils.parseGCoorFromString(geoPath);
			if (parsedGcoor != null){
				AddressResolver.getResolver().jumpToPosition(parsedGcoor);
				return true;
			}
		}
		// A path that did not parse as coordinates is passed on as free address text, so the else
		// branch runs only when the URI has no path, as with an opaque geo: URI.
		if (geoPath != null) {
			DebugLogger.D4(logname, "GEO:"+geoPath);
			AddressResolver.getResolver().jumpToAddressSelective(null,geoPath);
			return true;
		} else {
			// No path: fall back to the scheme-specific part
			try{
				geoQuery = geo.getSchemeSpecificPart();
			}catch(Exception e) {
				DebugLogger.D2(logname, "getting parameter q", e);
				e.printStackTrace();
			}
			if (geoQuery != null) {
				DebugLogger.D4(logname, "geo:"+geoQuery);
				// For example "0,0?q=Main St" leaves geoQuery as "Main St", which then falls
				// through to the address lookup below.
				Matcher m = Pattern.compile("0,0\\?q=(.*)").matcher(geoQuery);
				if (m.matches()) {
					geoQuery = m.group(1);
				} else { 
					// For example "47.5,19.05?z=12" gives groups "47.5" and "19.05" and the zoom
					// is ignored. An invalid coordinate returns false without trying address
					// lookup.
					m = Pattern.compile("([0-9.\\-+]+),([0-9.\\-+]+)(\\?z=.*)?").matcher(geoQuery);
					if (m.matches()) {
						GCoor parsedGCoor = GCoor.createFromString(m.group(1), m.group(2));
						if (parsedGCoor.isValid())
							AddressResolver.getResolver().jumpToPosition(parsedGCoor);
						return parsedGCoor.isValid();
					}
				}
				
				// Tries GPSUtils first to turn the text into a position; if that fails, the text
				// goes to the selective address jump. Either way the intent counts as handled.
				GCoor position = GPSUtils.getPositionFromAddress(geoQuery);
				if (position != null) {
					AddressResolver.getResolver().jumpToPosition(position);
				} else {
					AddressResolver.getResolver().jumpToAddressSelective(null,geoQuery);
				}
				return true;
			} else {
				DebugLogger.D2(logname,"processGeoIntent: not recognised: " + geo );
				return false;
			}
		}
		} catch (Exception e)
		{
			DebugLogger.D2(logname, "processGeoIntent: encountered an exception", e);
		}
		return false;
	}

	@Override
	public boolean matchesIntent(Intent i){
		if ("geo".equals(i.getScheme())) {
			return true;
		}
		return false;		
	}

	@Override
	public boolean processIntent(Intent i) {
		boolean retval = false;
		if (matchesIntent(i)) {
			// A geo intent without data is reported as not handled.
			Uri data = i.getData();
			if (data != null) {
				String geoSpecificPart = data.getSchemeSpecificPart();
				DebugLogger.D2(logname, "Geo intent Specific part: "+ geoSpecificPart);
				// A bare "0,0" is accepted without jumping anywhere
				if ("0,0".equals(geoSpecificPart))
					retval = true;
				else
					retval = processGeoIntent(i.getData());
			}
		}
		return retval;
	}
}
