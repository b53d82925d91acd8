package com.cyvotor.igo.javaclient.locking;

import android.os.Build;

/**
 * Gives the serial number the device manufacturer put on the device (Build.SERIAL), when the
 * device reports one.
 */
public class ManufacturerIDProvider {

	private static final ManufacturerIDProvider instance = new ManufacturerIDProvider();

	private ManufacturerIDProvider() {}

	public static ManufacturerIDProvider getInstace() {
		return instance;
	}

	public boolean isValid() {
		String id = getID();
		// Null, empty and Build.UNKNOWN all count as no serial.
		return id != null && id.length() > 0 && !Build.UNKNOWN.equals(id);
	}

	public String getID() {
		// Build.SERIAL exists from Gingerbread on; older devices get null.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Build.SERIAL : null;
	}
}
