package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.Application;

/**
 * Builds the speaker the program uses: Android's TextToSpeech, or the empty speaker on a device
 * that has no TTS engine installed.
 */
public final class TTSSpeakerFactory {

    public static TTSSpeaker newInstance() {
        // A TTS engine registers a service for this intent. When none answers, the empty speaker
        // stands in, so callers always get a speaker.
        if (Application.anApplication.getPackageManager().queryIntentServices(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isEmpty())
            return new TTSSpeaker_Empty();
        return new TTSSpeakerImpl();
    }
}
