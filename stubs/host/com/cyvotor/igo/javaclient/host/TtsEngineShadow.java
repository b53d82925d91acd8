package com.cyvotor.igo.javaclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/*
 * STAND-IN for the device's text-to-speech engine (the service TextToSpeech binds to), which
 * Robolectric's TextToSpeech shadow never binds: the engine is installed on the device, connects
 * (reports its init), and answers the language it speaks, as a bound engine does. Tests use it with
 * {@code @Config(shadows = TtsEngineShadow.class)}.
 */
@Implements(TextToSpeech.class)
public class TtsEngineShadow extends ShadowTextToSpeech {
	public static final String PACKAGE = "com.google.android.tts";

	/** Installs the engine's service on the device. */
	public static void install() {
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = PACKAGE;
		engine.serviceInfo.name = PACKAGE + ".service.GoogleTTSService";
		shadowOf(Application.anApplication.getPackageManager())
				.addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
	}

	/** Once the app has created its TextToSpeech, the engine connects and reports a successful init. */
	public static TextToSpeech connect() {
		Host.idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		((ShadowTextToSpeech) Shadow.extract(tts)).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	/** The language last set, else the device's. */
	@Implementation
	protected Locale getLanguage() {
		Locale language = getCurrentLanguage();
		return language != null ? language : Locale.getDefault();
	}
}
