/*
 * Declares an adapter around an audio track, so callers can set it up from stream, rate, format
 * and buffer settings and then drive playback and query its state.
 */
package com.cyvotor.igo.javaclient;

public interface IAudioTrackAdapter {
	public void initFromFactory(int streamType, int sampleRateInHz,
			int channelConfig, int audioFormat, int bufferSizeInBytes, int mode);

	public void play();

	public void stop();

	public void flush();

	public void release();

	public int write(byte[] audioData, int offsetInBytes, int sizeInBytes);

	public int getState();

	public int getPlayState();
}
