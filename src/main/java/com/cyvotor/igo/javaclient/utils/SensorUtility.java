package com.cyvotor.igo.javaclient.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * Listens to the device's orientation sensor while started and hands the heading (azimuth, whole
 * degrees) to the engine.
 */
public class SensorUtility implements SensorEventListener {

	private static final String logname = "SensorUtility";

	private SensorManager getSensorManager() {
		return (SensorManager) Application.anApplication.getSystemService(Context.SENSOR_SERVICE);
	}

	public void startSensors() {
		SensorManager sm = getSensorManager();
		// TYPE_ORIENTATION gives azimuth, pitch and roll in degrees. A device without this sensor
		// sends no headings at all.
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			DebugLogger.D4(logname, "startSensors");
			sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			DebugLogger.D4(logname, "startSensors: no orientation sensor");
		}
	}

	public void stopSensors() {
		DebugLogger.D4(logname, "stopSensors");
		// This removes the listener from every sensor, and does nothing harmful when startSensors
		// registered none.
		getSensorManager().unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		// values[0] is the azimuth, rounded to whole degrees. For example, 179.6 becomes 180.
		AndroidGo.getInstance().callIgo("android.sensors.heading_changed", null, Integer.valueOf(Math.round(event.values[0])));
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
