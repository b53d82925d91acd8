package com.cyvotor.igo.javaclient.ebp;

/**
 * interface for playing mute function
 */
public interface IMutingDevice {

	/**
	 * @param lengthHint
	 *            expected length of audiofocus use
	 * @param playToSpeaker
	 *            direct output to built in speaker
	 * @param forceCallMode
	 *            adjust audio routing for voice, to force bluetooth routing
	 */
	public void Mute(int lengthHint, int playToSpeaker, int forceCallMode);

	/**
	 * Implementations report UNMUTED through AudiofocusChanged when done.
	 */
	public void Unmute();

	/**
	 * notifies iGO of audio focus loss
	 */
	public void OnAudioFocusLoss();

	/**
	 * Called when the device is no longer used; the base implementation does nothing.
	 */
	public void Close();

	/**
	 * state argument to AudiofocusChanged after a successful mute
	 */
	public static final int MUTED = 0;

	/**
	 * state argument to AudiofocusChanged after unmuting
	 */
	public static final int UNMUTED = 1;

	/**
	 * state argument to AudiofocusChanged in case mute failed
	 */
	public static final int MUTE_FAILED = 2;
}
