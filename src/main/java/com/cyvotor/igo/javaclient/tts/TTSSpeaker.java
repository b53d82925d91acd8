/*
 * Contract for a text-to-speech backend: lifecycle, speaking text under a sound id, stopping,
 * speed, sample rate, language and voice selection or testing, variant, and an activity-result
 * hook.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;

public interface TTSSpeaker {
    void create();
    void destroy();
    void say(int soundId, String value);
    void stop();
    void setSpeed(int speed);
    void GetSupportedLanguages();
    boolean setLanguageAndVoice(String language, String voice);
    boolean testLanguageAndVoice(String language, String voice);
    void setSampleRate(int sampleRate);
    String getVariant();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
