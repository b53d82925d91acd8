package com.cyvotor.igo.javaclient;

import android.os.RemoteException;

/**
 * The interface MainService hands out when it is bound.
 */
public interface Service1 {

	/**
	 * Besides the boolean result, a string comes back through stringout, an array the caller
	 * supplies.
	 */
	boolean function1(String stringin, String[] stringout) throws RemoteException;

	public static abstract class Stub extends android.os.Binder implements Service1 {
	}
}
