/*
 * Shared base that exposes a device's Mute and Unmute to iGO as the functors sound.audiofocus_get
 * and sound.audiofocus_release. It sends state changes and focus loss back through iGO calls.
 * registerFunctors has to run before iGO can reach the device.
 */
package com.cyvotor.igo.javaclient.ebp;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

public abstract class MutingDeviceBase implements IMutingDevice,
		IFunctorCollection {
	private AndroidGo mAndroidGo = AndroidGo.getInstance();

	public final void AudioFocusGet(int lengthHint, int playToSpeaker,
			int forceCallMode) {
		Mute(lengthHint, playToSpeaker, forceCallMode);
	}

	public final void AudioFocusRelease() {
		Unmute();
	}

	/**
	 * state is one of MUTED, UNMUTED or MUTE_FAILED.
	 */
	public final void AudiofocusChanged(int state, int lengthHint) {
		mAndroidGo.callIgo("sound.on_audiofocus_change", null, state,
				lengthHint);
	}

	@Override
	public void Close() {
	}

	@Override
	public final void OnAudioFocusLoss() {
		mAndroidGo.callIgo("sound.on_audiofocus_loss", null);
	}

	@Override
	public final void registerFunctors() {
		mAndroidGo.registerFunctor("sound.audiofocus_get", this,
				"AudioFocusGet");
		mAndroidGo.registerFunctor("sound.audiofocus_release", this,
				"AudioFocusRelease");
	}
}
