package com.cyvotor.igo.javaclient;

/**
 * An interface for handling communication with iGO upon 
 * pausing and resuming.
 */
public interface IExternalResumeLogic {

	/**
	 * Igo has been paused, this method should return true
	 * if it can take over communication.
	 */
	public boolean pauseIgo();

	/**
	 * Igo has been resumed, this method should return true
	 * if it can now take over communication again.
	 */
	public boolean resumeIgo();

	/**
	 * Called when the screen is handled while Igo is paused;
	 * returns true if the implementation handles it.
	 */
	public boolean handleScreenOn();
}
