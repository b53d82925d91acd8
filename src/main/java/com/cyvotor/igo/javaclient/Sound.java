/*
 * Streams PCM audio buffers to an Android AudioTrack on a dedicated player thread, and passes the
 * navigation stream's volume between Android and the native engine. Callers queue byte buffers
 * with playBuffer. PlayerThread takes them under mPlayerLock, writes them to the track, and
 * reports each finished buffer with its linked control IDs through NNG.Sound_Finished. start()
 * discards earlier playback before it replaces the track, and close or onActivityDestroyed release
 * the track. Volume is mapped between the stream's own range and a 0-255 scale, and the broadcast
 * receiver forwards user volume changes to native code but skips the one event that setVolume
 * causes.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.ebp.AndroidMutingDevice;
import com.cyvotor.igo.javaclient.ebp.AudioFocusMutingDevice;
import com.cyvotor.igo.javaclient.ebp.EmptyMutingDevice;
import com.cyvotor.igo.javaclient.ebp.MutingDeviceBase;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class Sound extends BroadcastReceiver implements IReceiver, IFunctorCollection, OnActivityDestroyedListener {
	public static Sound instance = null;
	/**
	 * Returns the existing instance if there is one, otherwise constructs one; the constructor
	 * stores itself in instance, so later calls reuse it.
	 */
	public static Sound getInstance() {
		return instance != null ? instance : new Sound();
	}

	/**
	 * Top of the 0-255 volume scale that getVolume and setVolume use toward native code.
	 */
	private static final int OS_MAX_VOLUME = 255;
	/**
	 * Set by setVolume and cleared by the next volume broadcast for the navigation stream.
	 */
	private boolean mIgnoreVolumeChangedEvent = false;

	private IAudioTrackAdapter mTrack = null;
	/**
	 * FIFO of buffers waiting to play; guarded by mPlayerLock, as are mCurrentBuffer and mTrack.
	 */
	private final LinkedList<Buffer> mQueuedBuffers = new LinkedList<Buffer>();
	private Buffer mCurrentBuffer = null;
	/**
	 * Built with new String so the lock object is distinct from any interned string literal.
	 */
	private final String mPlayerLock = new String("Sound.playerLock");
	/**
	 * Buffer capacity set by start; canPlayBuffer and playBuffer measure free slots against it.
	 */
	private int mNumberOfBuffers;
	private final PlayerThread mPlayerThread;
	private final AudioManager mAudioManager;
	private final int mMaxVolume;
	private boolean mLogBufferPlayback = false;
	
	private static final String logname = "Sound";

	public final int mSoundStream;

	/**
	 * Starts the player thread at once; it blocks in wait until the first buffer is queued.
	 */
	protected Sound() {
		instance = this;
		mSoundStream = Config.navigation_audio_stream;
		mAudioManager = Application.getAudioManager();

		mMaxVolume = mAudioManager.getStreamMaxVolume(mSoundStream);

		mPlayerThread = new PlayerThread();
		mPlayerThread.start();
	}

	/**
	 * Any value other than 8 maps to 16-bit; start rejects other bit depths before calling this.
	 */
	private int GetAudioFormat(int bits) {
		return (bits == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
	}

	/**
	 * Any channel count other than 1 is treated as stereo.
	 */
	private int GetChannelConfig(int channels) {
		return channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
	}

	public void init(final android.app.Activity activity) {
		// Let the hardware volume keys of this activity control the navigation sound stream.
		if (activity != null)
			activity.setVolumeControlStream(mSoundStream);
	}

	/**
	 * One queued PCM chunk. controlBufferIDs collects IDs attached by linkControlBuffer, and they
	 * are reported together when this chunk finishes.
	 */
	class Buffer {
		final byte[] buf;
		final int bufferID;
		final List<Integer> controlBufferIDs = new ArrayList<Integer>();
		
		Buffer(byte[] buf, int bufferID) {
			this.buf = buf;
			this.bufferID = bufferID;
		}
	}

	final class PlayerThread extends Thread {
		/**
		 * While true, run skips writing but still reports buffers; only waitPreviousPlayToFinish
		 * clears it, once the thread is idle.
		 */
		private boolean mDiscardAll = false;
		/**
		 * True from taking a buffer until it has been reported, so waitPreviousPlayToFinish can
		 * tell the thread is busy.
		 */
		private boolean mInloop = false;

		PlayerThread() {
			super("Sound.PlayerThread");
		}

		/**
		 * Loops because write may accept fewer bytes than asked. For example, with 4096 bytes, a
		 * write returning 1024 moves pos to 1024 and the next write asks for 3072. play is called
		 * after each write so output starts once data is in the track. A negative result abandons
		 * the remaining bytes, but the buffer is still reported.
		 */
		private void playCurrentBuffer() {
			if (mTrack != null) {
				int pos = 0;
				final int end = mCurrentBuffer.buf.length;
				logBufferPlayback("playCurrentBuffer: currentBuffer ID(" + mCurrentBuffer.bufferID + ") length(" + end + ")");
				while (pos < end) {
					int written = mTrack.write(mCurrentBuffer.buf, pos, end - pos);
					logBufferPlayback("playCurrentBuffer: track.write(" + pos + "," + end + "," + written + ")");
					if (written < 0) {
						DebugLogger.D2(logname, "playCurrentBuffer: cant write audio: " + written + " pos: " + pos + " end: "
								+ end);
						return;
					}
					pos += written;
					startTrack();
				}
			} else {
				DebugLogger.D2(logname, "Cannot write audio, track is null, navigation_audio_stream is misconfigured?");
			}
		}

		/**
		 * Copies the IDs and clears mCurrentBuffer before calling native code, so isPlaying and
		 * canPlayBuffer already see the slot as free; runs with mPlayerLock held.
		 */
		private void reportCurrentBufferPlayed() {
			final int bufferID = mCurrentBuffer.bufferID;
			final int[] controlBufferIDs = new int[mCurrentBuffer.controlBufferIDs.size()];
			int index = 0;
			for (Integer id : mCurrentBuffer.controlBufferIDs) {
				controlBufferIDs[index] = id;
				index++;
			}
			
			mCurrentBuffer = null;
			
			logBufferPlayback("reportPlayingBufferPlayed (" + bufferID + ")");
			NNG.Sound_Finished(true, bufferID, controlBufferIDs.length, controlBufferIDs);
		}

		private void startTrack() {
			if (mTrack != null) {
				logBufferPlayback("startTrack");
				mTrack.play();
			}
		}

		private void stopTrack() {
			if (mTrack != null) {
				logBufferPlayback("stopTrack");
				mTrack.stop();
			}
		}

		private void flushTrack() {
			if (mTrack != null) {
				logBufferPlayback("flushTrack");
				mTrack.flush();
			}
		}

		public void discardAllBuffer() {
			synchronized (mPlayerLock) {
				logBufferPlayback("discardAllBuffer");
				stopTrack();
				mDiscardAll = true;
				// Wakes the thread if it is waiting for a buffer.
				mPlayerLock.notify();
			}
		}

		@Override
		public void run() {
			// Three locked steps: take a buffer, play it, report it. The play step holds
			// mPlayerLock during the blocking write, so playBuffer, isPlaying and the others wait
			// until it returns.
			while (true) {
				try {
					synchronized (mPlayerLock) {
						mCurrentBuffer = mQueuedBuffers.poll();
						if (mCurrentBuffer == null) {
							// Woken by playBuffer or discardAllBuffer; continue polls the queue
							// again.
							mPlayerLock.wait();
							continue;
						}
					}

					synchronized (mPlayerLock) {
						mInloop = true;
						if (mCurrentBuffer != null) {
							if (!mDiscardAll) {
								if (mTrack != null) {
									playCurrentBuffer();
								}
							}
						}
					}
					
					// A buffer is reported even when it was discarded or there was no track, so
					// native code gets one Sound_Finished for every queued buffer.
					synchronized (mPlayerLock) {
						if (mCurrentBuffer != null)
							reportCurrentBufferPlayed();
						mInloop = false;
					}
				} catch (InterruptedException e) {
					DebugLogger.D2(logname, "PlayerThread.run InterruptedException");
					break;
				}
			}
		}

		/**
		 * Keeps discarding and checks every 100 ms until nothing is queued, playing or between
		 * steps, then resets mDiscardAll so later buffers play again. Interrupts during the sleep
		 * are ignored.
		 */
		public void waitPreviousPlayToFinish() {
			while (true) {
				discardAllBuffer();
				logBufferPlayback("waitPreviousPlayToFinish");
				synchronized (mPlayerLock) {
					if (!mInloop && mCurrentBuffer == null && mQueuedBuffers.isEmpty()) {
						mDiscardAll = false;
						break;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	private void logBufferPlayback(String message) {
		if (mLogBufferPlayback)
			DebugLogger.D3(logname, message);
	}

	public boolean canPlayBuffer() {
		synchronized (mPlayerLock) {
			// Free slots are capacity minus queued minus playing. For example, 4 buffers with 2
			// queued and 1 playing leaves 1, so the result is true.
			return mNumberOfBuffers - mQueuedBuffers.size() - (mCurrentBuffer == null ? 0 : 1) > 0;
		}
	}

	public void close() {
		logBufferPlayback("close");
		synchronized (mPlayerLock) {
			if (mTrack != null) {
				mTrack.release();
				mTrack = null;
			}
		}
	}	

	public int getMinBufferSize(int smpRate, int channels, int bits) {
		return AudioTrack.getMinBufferSize(smpRate, GetChannelConfig(channels), GetAudioFormat(bits));
	}

	protected MutingDeviceBase mMutingDevice = null;
	public MutingDeviceBase getMutingDevice() {
		if (mMutingDevice == null) {
			// The default is 2 (AudioFocus). An unrecognised value falls from default into case 0,
			// which has no break before it, and gets the Empty device.
			switch (Config.getInt("sound", "android_muting_device", 2)) {
			default:
				DebugLogger.D2(logname, "MutingDevice: INVALID, falling back to Empty");
			case 0:
				DebugLogger.D3(logname, "MutingDevice: Empty");
				mMutingDevice = new EmptyMutingDevice();
				break;
			case 1:
				DebugLogger.D3(logname, "MutingDevice: Android");
				mMutingDevice = new AndroidMutingDevice();
				break;
			case 2:
				DebugLogger.D3(logname, "MutingDevice: AudioFocus");
				mMutingDevice = new AudioFocusMutingDevice();
				break;
			}
		}
		return mMutingDevice;
	}

	public int getVolume() {
		int volume = mAudioManager.getStreamVolume(mSoundStream);
		DebugLogger.D4(logname, String.format("Volume get: %d / %d on Sound Stream: %d", volume, mMaxVolume, mSoundStream));
		// If the maxvolume is not 255, align the result to the OS interface
		return (volume * OS_MAX_VOLUME) / mMaxVolume;
	}

	public boolean isPlaying() {
		synchronized (mPlayerLock) {
			return mCurrentBuffer != null || !mQueuedBuffers.isEmpty();
		}
	}

	/**
	 * Attaches the control ID to the newest buffer, the last queued one or else the one playing,
	 * so it is reported when that buffer finishes.
	 */
	public void linkControlBuffer(int bufferID) {
		Buffer currentBuffer = null;
		synchronized (mPlayerLock) {
			logBufferPlayback("linkControlBuffer id: " + bufferID + ", queuedBuffers size: " + mQueuedBuffers.size());
			
			if (!mQueuedBuffers.isEmpty()) {
				currentBuffer = mQueuedBuffers.getLast();
			} else if (mCurrentBuffer != null) {
				currentBuffer = mCurrentBuffer;
			}
			if (currentBuffer != null) {
				currentBuffer.controlBufferIDs.add(bufferID);
				logBufferPlayback("linkControlBuffer id (" + bufferID + ") linked to buffer(" + currentBuffer.bufferID + ")");
			}
		}
		// With nothing to link to, the ID is reported at once with played false and buffer ID 0,
		// outside the lock.
		if (currentBuffer == null) {
			int[] id = new int[] { bufferID };
			NNG.Sound_Finished(false, 0, id.length, id);
			logBufferPlayback("linkControlBuffer Sound_Finished(" + bufferID + ")");
		}
	}
	
	@Override
	public void onActivityDestroyed(IgoActivity activity) {
		synchronized (mPlayerLock) {
			if (mTrack != null) {
				mTrack.release();
				mTrack = null;
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing stream type reads as 0.
		int streamType = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);
		if (mIgnoreVolumeChangedEvent && streamType == mSoundStream) {
			// This change of the navigation stream was made by setVolume itself, so it is skipped once.
			DebugLogger.D4(logname, "onReceive - IgnoreVolumeChangedEvent");
			mIgnoreVolumeChangedEvent = false;
			return;
		}

		if (streamType == mSoundStream) {
			DebugLogger.D4(logname, "android.media.VOLUME_CHANGED_ACTION received");

			int ringerMode = mAudioManager.getRingerMode();
			int newVolume = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);

			if (newVolume > 0 && (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
				// We should unmute, as a volume higher than 0 had been set.
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}

			// Runs for every change on the navigation stream, whether or not the ringer mode was
			// changed.
			NotifyIGONativeCodeOfStreamVolume();
		} else {
			DebugLogger.D4(logname, String.format(
					"android.media.VOLUME_CHANGED_ACTION received on other stream type: %d (igo uses: %d)", streamType, mSoundStream));
		}
	}

	public void OnResume() {
		NotifyIGONativeCodeOfStreamVolume();
	}

	/**
	 * Returns the free slots left after adding, floored at 0. For example, capacity 4 with 2
	 * already queued and 1 playing gives 4 - 4 = 0.
	 */
	public int playBuffer(byte[] pBuf, int bufferId) {
		synchronized (mPlayerLock) {
			mQueuedBuffers.add(new Buffer(pBuf, bufferId));
			mPlayerLock.notify();
			// The count already includes the buffer just added.
			int bufferCnt = mQueuedBuffers.size() + (mCurrentBuffer != null ? 1 : 0);
			logBufferPlayback("playBuffer id: " + bufferId + ", bufferCnt: " + bufferCnt);
			return Math.max(0, mNumberOfBuffers - bufferCnt);
		}
	}

	@Override
	public synchronized void register() {
		// Registration is skipped when config disables it, and unregister checks the same setting
		// so the two stay paired.
		if (!Config.getBool("sound", "disable_volume_changed_action", false))
			Application.anApplication.registerReceiver(this, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
	}

	@Override
	public void registerFunctors() {
		AndroidGo androidGo = AndroidGo.getInstance();
		DebugLogger.D4(logname, "registering getVolume and setVolume");
		androidGo.registerFunctor("android.getVolume", this, "getVolume");
		androidGo.registerFunctor("android.setVolume", this, "setVolume");
		
		Application.anApplication.runActivityCommand(new Application.IActivityCommand() {
			@Override
			public void run(IgoActivity context) {
				// Lets the track be released when the activity is destroyed.
				context.registerOnActivityDestroyedListener(Sound.this);
			}
		});
		
		ServerRunner.addEngineStoppedCallback(new Runnable() {
			@Override
			public void run() {
				// Clearing the field makes the next getMutingDevice build a fresh device from
				// config.
				mMutingDevice.Close();
				mMutingDevice = null;
			}
		});
	}

	public void setMutingDevice(MutingDeviceBase md) {
		mMutingDevice = md;
	}

	private void NotifyIGONativeCodeOfStreamVolume() {
		AndroidGo androidGo = AndroidGo.getInstance();
		int newVolume = getVolume();
		// Native code is sent the same 0-255 value under both function names.
		androidGo.callIgo("android.external_set_volume", null, newVolume);
		// Pressing the volume keys on Android is hardcoded to change the STREAM_MUSIC, but we might want to listen to another
		// stream. Update the Native code, so it knows what the volume is.
		androidGo.callIgo("android.external_volume_changed", null, newVolume);
	}

	/**
	 * Use AudioManager.setStreamVolume to change the volume.
	 * 
	 * @param volume      0-255
	 */
	public void setVolume(int volume) {
		// If the max volume is not 255, you cannot expect that you will hit the extremes.
		int maxStreamVolume = mMaxVolume;
		// Rounds up. With a maximum of 15, volume 119 gives (1785+254)/255 = 7, volume 1 gives 1,
		// 255 gives 15, and 0 stays 0, so any nonzero volume keeps the stream audible.
		int newStreamVolume = (maxStreamVolume * volume + (OS_MAX_VOLUME - 1)) / OS_MAX_VOLUME;
		// The ignore flag is set only when a real change is requested, so only an actual change's
		// broadcast is skipped.
		if (mAudioManager.getStreamVolume(mSoundStream) != newStreamVolume) {
			DebugLogger.D4(logname, String.format("Volume set to: %d / %d on Sound Stream: %d", newStreamVolume, maxStreamVolume,
					mSoundStream));
			mIgnoreVolumeChangedEvent = true;
			mAudioManager.setStreamVolume(mSoundStream, newStreamVolume, 0);
		}
	}

	public void start(int smpRate, int channels, int bits, int bufferSize, int numberOfBuffers, int logBufferPlayback) {
		if (8 != bits && 16 != bits) {
			DebugLogger.D2(logname, "start failed: only 8 or 16 bit mode is supported");
			return;
		}
		mLogBufferPlayback = logBufferPlayback != 0;
		int channelConfig = GetChannelConfig(channels);
		int audioFormat = GetAudioFormat(bits);
		// bufferSize is multiplied by bytes per sample; for example, 2048 at 16 bits gives 4096
		// bytes, and channels are not factored in.
		int calculatedBufferSize = bufferSize * bits / 8; 
		logBufferPlayback("start smpRate(" + smpRate + ") channels(" + channels + ") bits(" + bits + ") bufferSizeInBytes(" + calculatedBufferSize + ") numberOfBuffers(" + numberOfBuffers + ") MinBufferSize(" + AudioTrack.getMinBufferSize(smpRate, channelConfig, audioFormat) + ")");
		mNumberOfBuffers = numberOfBuffers;
		// Clears and reports buffers queued for the previous format before the new track is
		// created, so they are not played on it.
		mPlayerThread.waitPreviousPlayToFinish();
		synchronized (mPlayerLock) {
			if (mTrack != null)
				mTrack.release();
			// The factory may return null; buffers are then reported without being played.
			mTrack = AudioTrackFactory.getInstance().create(mSoundStream, smpRate, channelConfig, audioFormat, calculatedBufferSize, AudioTrack.MODE_STREAM);
			if (mTrack != null)
				DebugLogger.D4(logname, "created AudioTrack, state: " + mTrack.getState());
			else
				DebugLogger.D4(logname, "failed to create AudioTrack, track == null");
		}
	}

	public void stop() {
		logBufferPlayback("stop");
		// Stops output but leaves the queue alone; the thread keeps taking and reporting buffers.
		synchronized (mPlayerLock) { 
			if (mTrack != null)
				mTrack.stop();
		}
	}

	@Override
	public synchronized void unregister() {
		if (!Config.getBool("sound", "disable_volume_changed_action", false))
			Application.anApplication.unregisterReceiver(this);
	}
}
