/*
 * Converts between text and GCoor coordinates. parseGPS cuts out GPS[lat,lon] blocks,
 * decodeGPSCoord splits them, and encodeGPSCoord writes the same form back. Looser text goes
 * through parseGCoorFromString for bracketed pairs, or through parseGoogleCoordsFromString, whose
 * two sides each pass through parseDegree's three parsers in turn. normalizeGPSCoords rewrites a
 * hemisphere-lettered pair into signed decimal text. All members are static and share no state.
 */
package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GPSUtils {
	private static final String logname = "GPSUtils";
	/**
	 * Returns a new GCoor even when no GPS[...] block or not exactly two comma parts are found,
	 * leaving its fields at their initial values. A non-numeric part makes parseDouble throw, and
	 * nothing here catches it.
	 */
	public static GCoor decodeGPSCoord(String address) {
		String coordinate = parseGPS(address);
		GCoor ret_val = new GCoor();
		if(coordinate != null) {
			String[]parts = coordinate.split(",");
			// only expect 2 components to the GPSAddress, lat & lon.
			if( parts.length == 2) {
				ret_val.latitude = Double.parseDouble(parts[0]);
				ret_val.longitude = Double.parseDouble(parts[1]);
			}
		}
		return ret_val;
	}
	
	/**
	 * For example, latitude 47.5 and longitude 19.1 give GPS[47.5,19.1], which decodeGPSCoord
	 * reads back.
	 */
	public static String encodeGPSCoord(GCoor coord) {
		return "GPS[" + coord.latitude + "," + coord.longitude + "]";
	}
	
	/**
	 * Tries googleAddressDecoder on the whole text, then on the text before any GPS[ marker, then
	 * parseGCoorFromString on the whole text. An IOException is logged and also falls through to
	 * the last step. May return null.
	 */
	public static GCoor getPositionFromAddress(String address) {
		GCoor loc = null;
		
		try {
			loc = googleAddressDecoder(address);
			if(loc == null) {
				// Try again with only the address up to and not including the GPS string
				int gps_loc = address.indexOf("GPS[");
				if(gps_loc != -1) {
					String part = address.substring(0, gps_loc);
					loc = googleAddressDecoder(part);
				}
			}
		} catch(IOException e) {
			DebugLogger.D2("iGO", e.getMessage(), e);
		}
		
		if(loc == null) {
			loc = parseGCoorFromString(address);
		}
		
		return loc;
	}
	
	private static GCoor googleAddressDecoder(String address) throws IOException {
		return null;		
	}
	
	/**
	 * True for any non-empty string except exactly " x ", the bare separator that
	 * normalizeGPSCoords splits on.
	 */
	static public boolean isRelevantCoord(String coord) {
		boolean is_revelant = false;
    	if(coord.length() > 0) {
	    	// False positive: " x "
				String test_empty = " x ";
	    	if(!coord.equals(test_empty)) {
	    		is_revelant = true;
	    	}
    	}

    	return is_revelant;
	}
	
	/**
	 * Splits on " x " into latitude and longitude halves, each needing exactly two space-separated
	 * tokens, hemisphere then value. S or W negates the value, so a south 12.5, west 3.25 pair
	 * becomes "-12.5,-3.25". Any other shape, or an unparsable value, returns the input unchanged.
	 */
	public static String normalizeGPSCoords(String coord) {
	    String ret_val = coord;

    	// Interpret coordinates
		String[]tmp = coord.split(" x ");
		// Only expects 2 coordinates
		if(tmp.length == 2) {
			// Latitude
			String[]latitude = tmp[0].split(" ");
			if(latitude.length == 2) {
				double latitude_val;
				try {
					// S is tested on the latitude hemisphere token only after its first character
					// is dropped, and the value token loses one trailing mark.
					latitude[0] = latitude[0].substring(1); // Drop the first character
					latitude[1] = latitude[1].substring(0, latitude[1].length() - 1); // Get rid of '
					latitude_val = Double.parseDouble(latitude[1]);
					if(latitude[0].equalsIgnoreCase("S")) {
						latitude_val = -latitude_val;
					}
				} catch(NumberFormatException e) {
					DebugLogger.D4(logname, latitude[1] + " represents no double value");
					return coord;
				}

				// Longitude
				String[]longitude = tmp[1].split(" ");
				if(longitude.length == 2) {
					double longitude_val;
					try {
						// no need to remove the leading space, we assume it is there.
						longitude[1] = longitude[1].substring(0, longitude[1].length() - 2); // Get rid of "
						longitude_val = Double.parseDouble(longitude[1]);
						if(longitude[0].equalsIgnoreCase("W")) {
							longitude_val = -longitude_val;
						}
					} catch(NumberFormatException e) {
						DebugLogger.D4(logname, longitude[1] + " represents no double value");
						return coord;
					}

					ret_val = latitude_val + "," + longitude_val;
				}
			}
		}
		return ret_val;
	}

	/**
	 * A which of 1 gives the bare "lat,lon" text. Any other value wraps it in GPS[...], even when
	 * normalization returned the input unchanged.
	 */
	public static String normalizeGPSFormatted(String coord, int which)
	{
		String ret_val;

		switch(which)
		{
		case 1:
			ret_val = normalizeGPSCoords(coord);
			break;

		default:
			ret_val = "GPS[" + normalizeGPSCoords(coord) + "]";
			break;
		}

        return ret_val;
	}

	/**
	 * Takes the first non-NaN result of the degree-minute-second, degree-minute and decimal
	 * parsers, or NaN if none fits. "12 30 36" gives 12 + 30/60 + 36/3600 = 12.51, while "12 30"
	 * fails the first pattern and gives 12.5.
	 */
	public static Double parseDegree(String str)
	{
		class Helper
		{
			private Double parseDegreeMinutesSeconds(String str)
			{
				Double ret = Double.valueOf(Double.NaN);

				// An empty seconds group makes parseDouble throw. The catch leaves NaN, so the
				// next parser is tried, and a lone dot is read as zero below.
				Matcher m = Pattern.compile("^[^-\\d.]*(-?) *([\\d]+) +([\\d]+) +(\\d*\\.?\\d*) *$").matcher(str);
				if (m.find()) {
					try{
						Double dbl;
						double deg = Double.parseDouble(m.group(2));
						double min = Double.parseDouble(m.group(3));
						double sec;
						if(m.group(4).equals("."))
							sec=0.;
						else
							sec = Double.parseDouble(m.group(4));

						dbl = Double.valueOf ( deg + min / 60.0 + sec / 3600.0);
						if(m.group(1).equals("-"))
							dbl = Double.valueOf(-dbl);
						ret = dbl;
					}
					catch(java.lang.NumberFormatException ne)
					{
					}
				}

				return ret;
			}

			private Double parseDegreeMinutes (String str)
			{
				Double ret = Double.valueOf(Double.NaN);

				Matcher m = Pattern.compile("^[^-\\d.]*(-?) *([\\d]+) +(\\d*\\.?\\d*) *$").matcher(str);
				if (m.find()) {
					try{
						Double dbl;
						double deg = Double.parseDouble(m.group(2));
						double min;
						if(m.group(3).equals("."))
							min=0.;
						else
							min = Double.parseDouble(m.group(3));

						dbl = Double.valueOf ( deg + min / 60.0);
						if(m.group(1).equals("-"))
							dbl = Double.valueOf(-dbl);
						ret = dbl;
					}
					catch(java.lang.NumberFormatException ne)
					{
					}
				}

				return ret;
			}

			private Double parseDegreeDecimal (String str)
			{
				Double ret = Double.valueOf(Double.NaN);

				// The pattern is not anchored at the start, so only the trailing number counts.
				// Text without digits builds ".", which fails to parse and stays NaN.
				Matcher m = Pattern.compile(" *(-?) *([\\d]*)\\.?([\\d]*) *$").matcher(str);
				if (m.find()) {
					try{
						String tmp="";
						if(m.group(1).equals("-"))
							tmp+="-";
						if(!m.group(2).equals(""))
							tmp+=m.group(2);
						tmp+=".";
						if(!m.group(3).equals(""))
							tmp+=m.group(3);
						ret = Double.valueOf(tmp);
					}
					catch(java.lang.NumberFormatException ne)
					{
					}
				}

				return ret;
			}
		}

		Helper h = new Helper();

		Double ret = Double.valueOf(Double.NaN);
		if ( ret.isNaN() )
			ret = h.parseDegreeMinutesSeconds(str);
		if ( ret.isNaN() )
			ret = h.parseDegreeMinutes(str);
		if ( ret.isNaN() )
			ret = h.parseDegreeDecimal(str);
		return ret;
	}

	/**
	 * Reads two numbers from a bracketed part of s. The first pattern wants a hemisphere letter
	 * before each number, and the first letter sets the order: N or S means latitude first, W or E
	 * means longitude first. Without letters, the second pattern takes the first two numbers as
	 * latitude then longitude. Returns null when neither matches.
	 */
	public static GCoor parseGCoorFromString(String s)
	{
		Matcher m = Pattern.compile(".*\\[.*?([NnSsWwEe]).*?(-?\\d+(?:\\.\\d+)?).*?([NnSsWwEe]).*?(-?\\d+(?:\\.\\d+)?).*?]").matcher(s);
		GCoor coord = null;
		char x ,y;
		DebugLogger.D4("parseGCoor:", String.format("MatchingA: '%s'", s));
		if ( m.find() )
		{
			String temp = m.group(1);
			if(temp==null)
				temp=" ";
			x = temp.toUpperCase(Locale.US).charAt(0);
			y = ( m.group(3).toUpperCase(Locale.US)  +" ").charAt(0);
			coord = new GCoor();
			// check whether the order is lat lon or lon lat
			if( x=='N' || x=='S')
			{
				coord.latitude = Double.parseDouble(m.group(2));
				coord.longitude = Double.parseDouble(m.group(4));
				// S and W negate only positive values, so "[S -10 W 3]" keeps -10 and turns 3 into
				// -3.
				if(x=='S' && coord.latitude > 0)
					coord.latitude = -coord.latitude;
				if(y=='W' && coord.longitude > 0)
					coord.longitude = -coord.longitude;
			}
			else
			if( x=='W' || x=='E')
			{
				coord.longitude = Double.parseDouble(m.group(2));
				coord.latitude = Double.parseDouble(m.group(4));
				if(y=='S' && coord.latitude > 0)
					coord.latitude = -coord.latitude;
				if(x=='W' && coord.longitude > 0)
					coord.longitude = -coord.longitude;
			}
			DebugLogger.D4("parseGCoor:", String.format("Match found A: '%c' '%c' '%f' '%f'", x, y, coord.latitude, coord.longitude  ));
		}
		else
		{
			m = Pattern.compile(".*\\[.*?(-?\\d+(?:\\.\\d+)?).*?(-?\\d+(?:\\.\\d+)?).*?]").matcher(s);
			DebugLogger.D4("parseGCoor:", String.format("MatchingB: '%s'", s));
			if ( m.find() )
			{
				coord = new GCoor();
				coord.latitude = Double.parseDouble(m.group(1));
				coord.longitude = Double.parseDouble(m.group(2));
				DebugLogger.D4("parseGCoor:", String.format("Match found B: '%f' '%f' ",  coord.latitude, coord.longitude  ));
			}
		}
		return coord;
	}

	/**
	 * Returns the text after the first GPS[ up to the next ], or everything after GPS[ when no ]
	 * follows, and null when GPS[ is absent. For example, "Home GPS[1.5,2.5]" gives "1.5,2.5".
	 */
	public static String parseGPS(String address) {
		String ret_val = null;

		// Search iGO specific format
		int tmp = address.indexOf("GPS[");
		if(tmp != -1) {
			ret_val = address.substring(tmp + 4);
			// Try find end char...
			tmp = ret_val.indexOf(']');
			if(tmp != -1) {
				ret_val = ret_val.substring(0, tmp);
			}
		}

		return ret_val;
	}

	/**
	 * Matches a comma-separated pair, each side built of digits, signs, dots and spaces with an
	 * optional hemisphere letter, and converts each side with parseDegree. "12 30, 5 15W" gives
	 * latitude 12.5 and longitude -5.25. A NaN side or no match returns null.
	 */
	public static GCoor parseGoogleCoordsFromString(String input)
	{
		Matcher m = Pattern.compile("([-+\\d\\. ]+)([NnSs]?) *, *([-+\\d\\. ]+)([EeWw]?)").matcher(input);
		if ( m.find() )
		{
			Double lat, lon;

			lat = parseDegree(m.group(1));
			lon = parseDegree(m.group(3));

			if ( lat.isNaN() || lon.isNaN() )
				return null;

			if ( lat.doubleValue() > 0 && m.group(2).toUpperCase(Locale.US).equals("S") )
				lat = Double.valueOf(-lat);
			if ( lon.doubleValue() > 0 && m.group(4).toUpperCase(Locale.US).equals("W") )
				lon = Double.valueOf(-lon);

			GCoor coord = new GCoor();
			coord.latitude = lat;
			coord.longitude = lon;

			return coord;
		}
		else
			return null;
	}
}
