package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.SoundTest.args;
import static com.cyvotor.igo.javaclient.SoundTest.calls;
import static com.cyvotor.igo.javaclient.SoundTest.firstInt;
import static com.cyvotor.igo.javaclient.SoundTest.waitForCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Voice recognition for the engine: Google's recognizer (google_vr.*) and the ASR commands. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionTest {

	/**
	 * Stops what Host.startEngine started, so each test begins with a fresh host and engine.
	 */
	@After
	public void tearDown() {
		Host.shutDown();
	}

	/**
	 * Builds the bundle SpeechRecognizer hands to onResults, with the texts under
	 * RESULTS_RECOGNITION in the given order.
	 */
	private static Bundle results(String... texts) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(texts)));
		return b;
	}

	/** The engine sends to the ASR client (777) from its own thread. */
	private static boolean fromEngineThread(byte[] asrCallback) throws Exception {
		// The send runs on a new thread and is joined before get, so its result is ready; anything
		// the send throws comes out of get wrapped in an ExecutionException.
		FutureTask<Boolean> send = new FutureTask<Boolean>(
				() -> SLAPIService.sendBytesMessage2SLAPIClient(777, 323, asrCallback, asrCallback.length));
		Thread t = new Thread(send);
		t.start();
		t.join();
		return send.get();
	}

	@Test
	public void googleVrFunctorsDriveTheSpeechRecognizerAndResultsReachTheEngine() throws Exception {
		Host.device();
		Host.startEngine();
		// the Google app answers the language query
		Application.anApplication.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// getResultExtras(true) creates the extras bundle if there is none, so the list
				// reaches the sender of the ordered broadcast.
				getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
						new ArrayList<String>(Arrays.asList("en-US", "hu-HU")));
			}
		}, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
		AndroidGo go = AndroidGo.getInstance();

		go.callFunctor("google_vr.init", args(true));
		// init_done with true means the language query was answered.
		waitForCall("asr.freetext.init_done", true);
		// 2 is the number of languages the receiver above listed.
		assertEquals(2, firstInt(go.callFunctor("google_vr.getNumSupportedLocales", args())));

		// The locale set before start must reach the recognizer intent as EXTRA_LANGUAGE.
		go.callFunctor("google_vr.setLocale", args("hu-HU"));
		go.callFunctor("google_vr.start", args());
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals("hu-HU", shadowOf(sr).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		shadowOf(sr).triggerOnReadyForSpeech(new Bundle());
		Bundle results = results("go home", "go to work");
		// Only one score for two texts, so the second text shows how a missing score is handled.
		results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.874f });
		shadowOf(sr).triggerOnResults(results);
		waitForCall("asr.freetext.on_end_results");
		assertFalse(calls("asr.freetext.on_ready_for_speech").isEmpty());
		// scores in percent; a text without a score gets 0
		assertEquals(Arrays.asList(Arrays.<Object>asList(87, "go home"), Arrays.<Object>asList(0, "go to work")),
				calls("asr.freetext.on_add_result"));
		assertEquals(6, firstInt(go.callFunctor("google_vr.getStatus", args()))); // READY
	}

	@Test
	public void aFailedLanguageQueryLeavesNoRecognizerBehindAndAPersistentErrorIsReported() throws Exception {
		Host.device();
		Host.startEngine();
		AndroidGo go = AndroidGo.getInstance();
		// no app answers the language query; the engine calls start all the same
		go.callFunctor("google_vr.init", args(true));
		// Nothing answered the query, so init reports failure.
		waitForCall("asr.freetext.init_done", false);
		SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// start after a failed init destroys the recognizer made by init, so
		// getLatestSpeechRecognizer below returns a different one.
		go.callFunctor("google_vr.start", args());
		assertTrue(shadowOf(first).isDestroyed());

		// the recognizer may not use the microphone
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
		waitForCall("asr.freetext.on_error", SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
		// After an error the status goes back to IDLE, not READY.
		assertEquals(1, firstInt(go.callFunctor("google_vr.getStatus", args()))); // IDLE
	}

	@Test
	public void engineAsrCallbackMakesTheRecognizerListenAndKeywordsReachTheUi() throws Exception {
		// a new process has no recognizer yet; the device has a speech recognizer
		ReflectionHelpers.setStaticField(Application.class, "mAsrRecognizer", null);
		// Registered before startEngine, so the package manager already resolves
		// ACTION_RECOGNIZE_SPEECH when the app looks for a recognizer.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.google.android.googlequicksearchbox";
		recognizer.activityInfo.name = "com.google.android.voicesearch.IntentApiActivity";
		shadowOf(Application.anApplication.getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		Host.device();
		Host.startEngine();
		// The callbacks below are sent through SLAPIService, so the service is created first.
		Robolectric.setupService(SLAPIService.class);
		// cb_ASRListen() as the engine sends it to the ASR client
		byte[] listen = { 1, 1, 1, 1, 1, 0, 6, 0, 0, 0, 0 };

		// the first callback has the recognizer built on the UI thread; the next one reaches it
		assertFalse(fromEngineThread(listen));
		// Runs the UI thread work the first callback queued, which builds the recognizer.
		Host.pump();
		assertTrue(fromEngineThread(listen));
		// Lets the second listen request reach the recognizer before its intent is checked.
		Host.pump();
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(sr).getLastRecognizerIntent().getAction());

		// one command per utterance: its likeliest alternative that names one
		shadowOf(sr).triggerOnResults(results("Go home", "avoid tolls", "hello"));
		shadowOf(sr).triggerOnResults(results("find gas station"));
		// Waits for both messages; two utterances must give exactly two, in the order they were
		// heard.
		Host.idleUntil(() -> calls("kmop_asr.sc_sendMessage").size() >= 2);
		List<List<Object>> expected = Arrays.asList(Arrays.<Object>asList(0), Arrays.<Object>asList(1));
		assertEquals(expected, calls("kmop_asr.sc_sendMessage"));
	}
}
