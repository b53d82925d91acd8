/*
 * Mutes by setting the mute flag on the platform music stream through the shared audio manager,
 * then reports the change to iGO through the base class. Unmute clears the flag and reports with a
 * zero length hint.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

/**
 * muting device using audio manager's mute functionality
 * warning, this will also mute other audio streams
 */
public class AndroidMutingDevice extends MutingDeviceBase implements IMutingDevice {

	@Override
	public void Mute(int lengthHint, int playToSpeaker, int forceCallMode) {
		DebugLogger.D3("AndroidMutingDevice", "Mute(" + Config.navigation_audio_stream + ")");
		
		Application.getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, true);

		// The playToSpeaker and forceCallMode arguments are ignored, and lengthHint is passed on
		// unchanged in the notification.
		AudiofocusChanged(MUTED, lengthHint);
	}

	@Override
	public void Unmute() {
		DebugLogger.D3("AndroidMutingDevice", "Unmute(" + Config.navigation_audio_stream + ")");
		
		Application.getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, false);
		
		AudiofocusChanged(UNMUTED, 0);
	}
}
