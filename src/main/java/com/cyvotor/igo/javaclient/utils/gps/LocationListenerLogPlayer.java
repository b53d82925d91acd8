/*
 * Replays a recorded location log on a thread of its own, which the constructor starts at once.
 * Each pass opens the file and hands the object stream to a LocationListenerLogReader bound to the
 * listener. Before each record it sleeps so that the gaps between the recorded timestamps are kept
 * in real time, then lets the reader read that record. With autoRepeat the file is replayed from
 * the start until StopPlayer is called.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.LocationListener;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class LocationListenerLogPlayer extends Thread {

	private static final String logname = "LocationListenerLogPlayer"; 
	
	private volatile boolean doStop = false;
	private volatile boolean dropRecords = false;
	File  sourceFile;
	boolean autoRepeat;
	LocationListener listener;
	
	public LocationListenerLogPlayer(LocationListener listener , File sourcefile, boolean autorepeat) {
		try {
			this.sourceFile = sourcefile;
			autoRepeat =autorepeat;
			this.listener = listener;
			start();
		} catch(Exception err) {
			throw new Error(err);
		}
	}
	
	/**
	 * Interrupting wakes a pending sleep, and the InterruptedException then ends run through its
	 * catch block, which closes the file.
	 */
	public void StopPlayer() {
		doStop = true;
		this.interrupt();
	}
	
	/**
	 * enable(false) makes the following records be read with the drop flag set, while the timing
	 * loop goes on as before.
	 */
	public void enable(boolean value) {
		dropRecords = !value;
	}

	@Override
	public void run() {
		DebugLogger.D3(logname,"Starting log playback.");
		FileInputStream fin = null;
		try {
			while( true ) {
				fin = new FileInputStream(sourceFile);
				ObjectInputStream ols = new ObjectInputStream(fin);
				LocationListenerLogReader reader = new LocationListenerLogReader(listener,ols);
				
				long last_server_ts = 0;
				long last_client_ts = 0;
				
				while( !reader.isEOF() && !doStop) {
					long server_ts = reader.readNextTimestamp();
					long client_ts = SystemClock.elapsedRealtime();
					// Recorded timestamps are divided by 1,000,000 so they can be compared with
					// the millisecond clock from elapsedRealtime.
					long diff_server_ts = ( server_ts - last_server_ts ) / 1000000;
					long diff_client_ts = client_ts - last_client_ts;
					// The wait is the recorded gap minus the real time already spent, and the
					// first record (last_server_ts 0) plays at once. For example, a 3000 ms
					// recorded gap with 1000 ms elapsed gives a 2000 ms sleep.
					long wait_interval = ( last_server_ts == 0 )? 0 : diff_server_ts - diff_client_ts;
					
					if ( wait_interval > 0 ) {
						// The client mark moves on by exactly the recorded gap rather than to the
						// time after waking, so sleep overshoot does not pile up over later
						// records.
						client_ts = last_client_ts + diff_server_ts;
					} else {
						wait_interval = 0;
					}
					
					if ( wait_interval > 2000)
						DebugLogger.D4(logname,"Waiting before next command " + wait_interval + " ms");
					
					Thread.sleep(wait_interval);

					reader.readNextRecord(dropRecords);
					last_client_ts = client_ts;
					last_server_ts = server_ts;
				}
				fin.close();
				
				if ( !autoRepeat || doStop)
					break;
			}
		} catch(Exception err) {
			DebugLogger.D3(logname,"Exception during log playback:"+err);
			try {
				if (fin != null)
					fin.close();
			} catch (IOException e) {
			}
		}
		DebugLogger.D3(logname,"Log playback finished.");
	}
	

}
