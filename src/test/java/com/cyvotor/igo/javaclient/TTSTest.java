package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.SoundTest.args;
import static com.cyvotor.igo.javaclient.SoundTest.calls;
import static com.cyvotor.igo.javaclient.SoundTest.waitForCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.activityresulthandler.TTSSupportedLangResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.host.TtsEngineShadow;
import com.cyvotor.igo.javaclient.tts.TTSSpeaker;
import com.cyvotor.igo.javaclient.tts.TTSSpeakerFactory;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

/** The engine's text to speech through Android's TextToSpeech. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = TtsEngineShadow.class)
public class TTSTest {
	private ActivityController<MainActivity> activity;
	private TextToSpeech tts;

	/**
	 * A device with a TTS engine installed; the app starts and the engine connects (the loader
	 * thread waits for its init before loading the navigation engine).
	 */
	@Before
	public void setUp() {
		// a new process has no speaker yet
		ReflectionHelpers.setStaticField(Application.class, "mTtsSpeaker", null);
		// Installed before launch so the app finds a TTS engine.
		TtsEngineShadow.install();
		Host.device();
		activity = Host.launch();
		tts = TtsEngineShadow.connect();
		// The navigation engine loads only after the TTS init that connect completed.
		Host.idleUntil(ServerRunner::isEngineRunning);
	}

	@After
	public void tearDown() {
		Host.shutDown();
	}

	private static ByteArrayRegion call(String functor, Object... values) throws Exception {
		return AndroidGo.getInstance().callFunctor(functor, args(values));
	}

	private static boolean firstBool(ByteArrayRegion r) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
		// Same layout as SoundTest.firstInt, with the value read as a boolean.
		in.skipBytes(2 * in.readShort() + 1);
		return in.readBoolean();
	}

	@Test
	public void sayIsSpokenAndReportedFinished() throws Exception {
		// the voice data check was started for the result handler Application registered
		ShadowActivity.IntentForResult check = shadowOf(activity.get()).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		assertEquals(TTSSupportedLangResultHandler.REQUEST_CODE, check.requestCode);

		// Full voice volume, 255, is spoken at volume 1.0.
		IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").set(255);
		// 5 is the id the finished callback reports back.
		call("sound.tts_ssml.say", 5, "Turn left");

		assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
		Bundle params = ShadowTextToSpeech.getLastParams();
		assertEquals(1.0f, params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);
		waitForCall("sound.tts_ssml.sound_finished_callback", 5);
	}

	@Test
	public void threadsWaitingForANewEngineGoOnAtItsInitWithTheLanguageAskedMeanwhile() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(new Locale("hu", "HU"));
		TTSSpeaker speaker = TTSSpeakerFactory.newInstance();
		// the engine asks for a language and another thread waits too before the TTS engine connects
		Thread[] waiting = { new Thread(speaker::create), new Thread(() -> speaker.setLanguageAndVoice("hu-HU", "")) };
		for (Thread t : waiting) {
			t.setDaemon(true);
			t.start();
		}
		// Both threads must be blocked before connect, so it is the engine's init that releases
		// them.
		Host.waitUntil(() -> waiting[0].getState() == Thread.State.WAITING && waiting[1].getState() == Thread.State.WAITING);
		TextToSpeech engine = TtsEngineShadow.connect();
		for (Thread t : waiting) {
			// A bounded join makes a thread that never wakes fail the assertion instead of hanging
			// the test.
			t.join(5000);
			assertFalse(t.isAlive());
		}
		// The language asked for while waiting is applied once init runs.
		assertEquals(new Locale("hu", "HU"), shadowOf(engine).getCurrentLanguage());
	}

	@Test
	public void ivonaPhonemesOfALanguageOutsideTheTableAreSpokenInTheCurrentOne() throws Exception {
		// the device's default TTS engine is Ivona's
		ResolveInfo ivona = new ResolveInfo();
		ivona.serviceInfo = new ServiceInfo();
		ivona.serviceInfo.packageName = "com.ivona.tts";
		shadowOf(Application.anApplication.getPackageManager())
				.addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setPackage("com.ivona.tts"), ivona);
		Settings.Secure.putString(Application.anApplication.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "com.ivona.tts");
		// Init runs again after Ivona is made the default engine.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").set(255);

		// LIT is outside the language table, so the phonemes are marked with the current
		// language's alphabet.
		call("sound.tts_ssml.say", 6, "<\u001bitem\u001ba=2\u001bph=a\u001bort=Vilnius\u001blang=LIT\u001b>");
		assertEquals("<phoneme alphabet=\"nt-sampa-eng\" ph='a'><say-as interpret-as='address'>Vilnius</say-as></phoneme>",
				shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void languageSpeedAndSupportedLanguagesReachTheTtsEngine() throws Exception {
		// the engine's Hungarian voice carries a variant: plain hu-HU is available at country level
		ShadowTextToSpeech.addLanguageAvailability(new Locale("hu", "HU", "f"));

		assertTrue(firstBool(call("sound.tts_ssml.set_language_and_voice", "hu-HU", "female")));
		// The request is met at country level, without the variant.
		assertEquals(new Locale("hu", "HU"), shadowOf(tts).getCurrentLanguage());
		// An unavailable language returns false.
		assertEquals(false, firstBool(call("sound.tts_ssml.set_language_and_voice", "xx-YY", "")));

		call("sound.tts_ssml.set_speed", 150);
		Bundle ttsParams = ReflectionHelpers.getField(tts, "mParams");
		// The speed reaches the engine unchanged as its rate.
		assertEquals(150, ttsParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

		// The answer arrives as one add_supported_lang call per language, in three-letter codes;
		// the set merges the two hu_HU locales.
		call("sound.tts_ssml.get_supported_languages");
		// (the JDK lists hu_HU with and without its script)
		assertEquals(Collections.singleton(Arrays.<Object>asList("hun-HUN")), new HashSet<>(calls("sound.tts_ssml.add_supported_lang")));
	}
}
