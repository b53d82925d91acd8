package com.cyvotor.igo.javaclient.ebp;

/**
 * implementation for a muting device that always reports success, without ever doing anything
 */
public class EmptyMutingDevice extends MutingDeviceBase implements IMutingDevice {

	@Override
	public void Close() {
	}

	/**
	 * Reports MUTED immediately, so iGO always proceeds as if focus was granted.
	 */
	@Override
	public void Mute(int lengthHint, int playToSpeaker, int forceCallMode) {
		AudiofocusChanged(MUTED, lengthHint);
	}

	@Override
	public void Unmute() {
		AudiofocusChanged(UNMUTED, 0);
	}
}
