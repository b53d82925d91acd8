package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Sound played for the engine, the volume and the audio focus it asks for. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	@After
	public void tearDown() {
		Host.shutDown();
	}

	/** Arguments as the engine serializes them: a count, then type code and value each. */
	static ByteArrayInputStream args(Object... values) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AndroidGo.AndroidGoOutputStream out = new AndroidGo.AndroidGoOutputStream(bytes);
		out.writeShort(values.length);
		for (Object v : values)
			out.writeSupportedObject(v);
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/** The first value of a functor's result buffer (count, offset table, values). */
	static int firstInt(ByteArrayRegion r) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
		// Skips the count's table of 2-byte offsets, then the first value's 1-byte type code.
		in.skipBytes(2 * in.readShort() + 1);
		return in.readInt();
	}

	/** The decoded arguments of each call of the named engine function so far. */
	static List<List<Object>> calls(String name) {
		List<List<Object>> l = new ArrayList<List<Object>>();
		// Each callIgo record holds the function name, then its argument array.
		for (Object[] c : NNG.received("callIgo"))
			if (name.equals(c[0]))
				l.add(Arrays.asList((Object[]) c[1]));
		return l;
	}

	static void waitForCall(String name, Object... values) {
		// Waits for a call with exactly these arguments, in this order.
		Host.idleUntil(() -> calls(name).contains(Arrays.asList(values)));
	}

	@Test
	public void enginePcmIsWrittenToTheTrackAndEveryBufferReportedBack() {
		List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
		// Called for each write to any track; written keeps the order of the writes.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		Sound sound = Sound.instance;
		byte[] a = new byte[2048], b = new byte[512];
		a[0] = 1;
		b[0] = 2;

		sound.start(22050, 1, 16, 1024, 4, 0);
		assertEquals(3, sound.playBuffer(a, 7));
		sound.playBuffer(b, 8);
		// Each buffer is reported once, with the id it was queued with.
		Host.idleUntil(() -> NNG.received("Sound_Finished").size() >= 2);

		List<Object[]> finished = NNG.received("Sound_Finished");
		// true marks a buffer that was played.
		assertEquals(true, finished.get(0)[0]);
		assertEquals(7, finished.get(0)[1]);
		assertEquals(8, finished.get(1)[1]);
		assertArrayEquals(a, written.get(0));
		assertArrayEquals(b, written.get(1));
		assertTrue(sound.canPlayBuffer());

		// a control buffer with nothing queued or playing is reported at once, as not played
		sound.linkControlBuffer(9);
		Object[] control = NNG.last("Sound_Finished");
		assertEquals(false, control[0]);
		assertEquals(0, control[1]);
		// The control buffer's id comes back in the fourth argument.
		assertArrayEquals(new int[] { 9 }, (int[]) control[3]);
	}

	@Test
	public void aRestartReleasesTheOldTrackAndATrackTheDeviceRejectsIsNone() {
		Sound sound = Sound.instance;
		sound.start(22050, 1, 16, 1024, 4, 0);
		// The AudioTrack inside mTrack, taken before the restart replaces it.
		AudioTrack old = ReflectionHelpers.getField(ReflectionHelpers.getField(sound, "mTrack"), "track");
		sound.start(16000, 1, 16, 1024, 4, 0);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, old.getState());

		// a sample rate the device rejects
		sound.start(1, 1, 16, 1024, 4, 0);
		// A rejected track leaves no track at all, not a broken one.
		assertNull(ReflectionHelpers.getField(sound, "mTrack"));
	}

	@Test
	public void volumeFunctorsAndTheVolumeChangedReceiverTellTheEngine() throws Exception {
		Host.device();
		Host.startEngine();
		AndroidGo go = AndroidGo.getInstance();
		AudioManager am = Application.getAudioManager();
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Engine volume runs 0 to 255 over the stream's whole range, so 255 gives the stream
		// maximum.
		go.callFunctor("android.setVolume", args(255));
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(255, firstInt(go.callFunctor("android.getVolume", args())));

		// the broadcast of its own change is skipped once; the next one reaches the engine
		Intent changed = new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC)
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", max);
		Application.anApplication.sendBroadcast(changed);
		Host.pump();
		// the user turns the navigation stream up from silent
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		Application.anApplication.sendBroadcast(changed.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 5));
		// The stream value scaled to 0..255 with integer division: with a maximum of 15, 5 would
		// give 85.
		waitForCall("android.external_volume_changed", 5 * 255 / max);
		assertTrue(calls("android.external_set_volume").contains(Collections.singletonList(5 * 255 / max)));
		// The skipped broadcast of the app's own change never reported 255.
		assertFalse(calls("android.external_volume_changed").contains(Collections.singletonList(255)));
		// a volume above zero ends the silent ringer mode
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	@Test
	public void audioFocusIsGotAndReleasedForTheEngineAndTheDeviceDroppedAtStop() throws Exception {
		Host.device();
		Host.startEngine();
		AndroidGo go = AndroidGo.getInstance();
		ShadowAudioManager am = shadowOf(Application.getAudioManager());

		go.callFunctor("sound.audiofocus_get", args(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, 0, 0));
		ShadowAudioManager.AudioFocusRequest request = am.getLastAudioFocusRequest();
		assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.durationHint);
		// The first argument is 0 after a granted request, 1 after a release and 2 after a
		// refusal.
		waitForCall("sound.on_audiofocus_change", 0, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		// another app takes the focus
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// A loss is reported on its own callback.
		Host.idleUntil(() -> !calls("sound.on_audiofocus_loss").isEmpty());

		go.callFunctor("sound.audiofocus_release", args());
		// The release abandons the very listener the request registered.
		assertTrue(am.getLastAbandonedAudioFocusListener() == request.listener);
		waitForCall("sound.on_audiofocus_change", 1, 0);

		// a refused request is reported as failed
		am.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		go.callFunctor("sound.audiofocus_get", args(AudioManager.AUDIOFOCUS_GAIN, 0, 0));
		waitForCall("sound.on_audiofocus_change", 2, AudioManager.AUDIOFOCUS_GAIN);

		// the engine's stop closes the device; the next start builds a new one
		assertNotNull(Sound.instance.mMutingDevice);
		Host.shutDown();
		assertNull(Sound.instance.mMutingDevice);
	}
}
