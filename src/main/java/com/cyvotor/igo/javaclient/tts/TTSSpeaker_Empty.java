/*
 * Speaker that produces no sound. Setting and lifecycle calls do nothing, language setting and
 * testing return false, and the variant is always "male". say at once calls back into iGO through
 * sound.tts_ssml.sound_finished_callback with the given sound id, as if playback had ended.
 */
package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

final class TTSSpeaker_Empty extends TTSSpeakerAndroidGo {

    public void say(int iSoundId, String szText)
    {
        AndroidGo.getInstance().callIgo("sound.tts_ssml.sound_finished_callback", null, iSoundId);
    }

    public void stop()
    {

    }

    public void setSpeed(int speed)
    {

    }

    public void GetSupportedLanguages()
    {

    }

    public boolean setLanguageAndVoice(String language, String voice)
    {
        return false;
    }

    public boolean testLanguageAndVoice(String language, String voice)
    {
        return false;
    }

    public void setSampleRate(int sampleRate)
    {

    }

    public String getVariant()
    {
        return "male";
    }

    public void create(){}
    public void destroy(){}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
