/*
 * Keeps a process-wide GPS accuracy override in static fields that callers read through
 * getOvrHasAccuracy and getOvrFlAccuracy. The value comes from one of two sources: a guess from
 * how many satellites were used in the fix (guessAccuracy), or the HDOP field of $GPGGA sentences
 * converted to meters (ovrAccuracyNmea). Both go through overrideAccuracy. After the first NMEA
 * update, satellite guesses no longer change the stored values, so NMEA data takes priority for
 * the rest of the process.
 */
package com.cyvotor.igo.javaclient.gps;

import android.location.GpsSatellite;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/** Workarounds for missing GPS accuracy information.
 *  Accuracy is guessed from the satellites used in the fix, or taken from
 *  the HDOP of $GPGGA NMEA sentences once those are seen.
 */
public final class GpsHacks {
	public static final double DOP_AVERAGE_VALUE = 3.0;
	/**
	 * Divisor for the HDOP-to-meters scale: an HDOP equal to this value maps exactly to the
	 * configured threshold.
	 */
	public static final double DOP_BAD_VALUE = 6.0;
	
	/**
	 * Indexes into the comma-split sentence, where index 0 is "$GPGGA". MINLEN 10 makes sure both
	 * the fix field and the HDOP field exist before they are read.
	 */
	private static final int NMEA_GPGGA_ACC = 8,
			                 NMEA_GPGGA_FIX = 6,
			                 NMEA_GPGGA_MINLEN = 10;
	
	/**
	 * Shared state written only by overrideAccuracy; hasNmea latches to true and is never reset in
	 * this class.
	 */
	private static boolean ovrHasAccuracy = false;
	private static float ovrFlAccuracy = 0;
	private static boolean hasNmea = false;
	
	public static float convertHdopToMeters(float hdop) {
		// Linear scale, for example an HDOP of 3 gives half the threshold and an HDOP of 6 gives
		// the full threshold.
		return (float)(Config.horizontal_accuracy_treshold * hdop / DOP_BAD_VALUE);
	}
	
	static public float getOvrFlAccuracy() {
		return ovrFlAccuracy;
	}

	static public boolean getOvrHasAccuracy() {
		return ovrHasAccuracy;
	}

	public static void guessAccuracy(Iterable<GpsSatellite> gpsSatellites) {
    	int satellitesUsed = 0;
    	boolean hasAccuracy = false;
    	float accuracy = 0;
    	
		for (GpsSatellite gpsSatellite : gpsSatellites)
			if (gpsSatellite.usedInFix())
				satellitesUsed++;

		// The two checks add up: 5 satellites gives 25, 6 or more overwrites that with 5, and
		// fewer than 5 leaves hasAccuracy false with accuracy 0.
		if (satellitesUsed >= 5){
			accuracy = 25;
			hasAccuracy = true;
		}
		if (satellitesUsed >= 6){
			accuracy = 5;
			hasAccuracy = true;
		}
		// Passed as non-NMEA, so it is dropped once any NMEA sentence has been handled.
		overrideAccuracy(hasAccuracy, accuracy, false);
	}
	
	public static void overrideAccuracy(boolean hasAccuracy, float flAccuracy, boolean nmea) {
		if (nmea) {
			if (!hasNmea) 
				DebugLogger.D3("accuracy_workaround", "NMEA works and sends GPGGA messages.");

			hasNmea = true;
		}
		
		// Once NMEA data arrived, only NMEA may override the accuracy
		if (nmea || !hasNmea) {
			ovrHasAccuracy = hasAccuracy;
			ovrFlAccuracy = flAccuracy;
		}
	}	
	
	public static boolean ovrAccuracyNmea(String nmea_sentence) {
		float accuracy = 0;
		boolean hasAccuracy;
		boolean handled = false;
		if (nmea_sentence.startsWith("$GPGGA,")) {
			String[] sentenceParsed = nmea_sentence.split(",");
			if (sentenceParsed.length < NMEA_GPGGA_MINLEN)
				DebugLogger.D3("accuracy_workaround", "Malformed NMEA message, $GPGAA has "+sentenceParsed.length+" fields: "+nmea_sentence);	
			else {
				// A fix-quality field of 0 means no fix, so the HDOP is not parsed and 0 meters is
				// stored with hasAccuracy false.
				hasAccuracy = Integer.parseInt(sentenceParsed[NMEA_GPGGA_FIX]) != 0;
				accuracy = hasAccuracy ? Float.parseFloat(sentenceParsed[NMEA_GPGGA_ACC]) : 0;
				overrideAccuracy(hasAccuracy, convertHdopToMeters(accuracy), true);
				handled = true;
			}
		}
		
		// True only for a $GPGGA sentence with enough fields; other sentences leave the override
		// unchanged.
		return handled;
	}
}
