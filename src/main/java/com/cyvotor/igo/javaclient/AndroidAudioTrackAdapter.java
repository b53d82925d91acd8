package com.cyvotor.igo.javaclient;

import android.media.AudioTrack;

/**
 * This class is a small adapter wrapping the android.media.AudioTrack class
 */
class AndroidAudioTrackAdapter implements IAudioTrackAdapter
{
	private final static String logname = "AndroidAudioTrackAdapter";
	private AudioTrack track;

	/**
	 * Flushes the buffer
	 */
	public void flush()
	{
		track.flush();
	}

	/**
	 * Gets the AudioTrack's playing state
	 * 
	 * @return the AudioTrack's playing state
	 */
	public int getPlayState()
	{
		return track.getPlayState();
	}

	/**
	 * Gets the AudioTrack's current state
	 * 
	 * @return the AudioTrack's current state
	 */
	public int getState()
	{
		return track.getState();
	}

	/**
	 * Initializes the underlying AudioTrack with the provided parameters
	 */
	public void initFromFactory(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
	{
		DebugLogger.D3(logname, "Initalizing AndroidAudioTrackAdapter");
		// Every method uses track, so they all need this call to have run first, or they throw
		// NullPointerException.
		track = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
	}

	/**
	 * Starts playing an AudioTrack.
	 */
	public void play()
	{
		// play() is skipped when the track is already playing, so repeated calls are harmless.
		if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			track.play();
	}

	/**
	 * Releases the underlying AudioTrack
	 */
	public void release()
	{
		track.release();
	}

	/**
	 * Stops playing the audio data.
	 */
	public void stop()
	{
		// stop() is only called while the track is playing, so stopping a paused or stopped track
		// does nothing.
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			track.stop();
	}

	/**
	 * Writes audio data to be played
	 */
	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes)
	{
		// The value returned is whatever AudioTrack.write returns, passed back unchanged.
		return track.write(audioData, offsetInBytes, sizeInBytes);
	}

}
