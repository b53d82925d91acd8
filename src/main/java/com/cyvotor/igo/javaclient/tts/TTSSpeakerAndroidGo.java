/*
 * Connects a TTSSpeaker implementation to the AndroidGo command dispatcher. The constructor
 * registers six sound.tts_ssml command names, each with this instance and the name of a public
 * functor method. Each functor method only forwards its arguments to the matching abstract speaker
 * operation. Registration runs in the base constructor, so it happens before any subclass field
 * initialisers run.
 */
package com.cyvotor.igo.javaclient.tts;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

public abstract class TTSSpeakerAndroidGo implements TTSSpeaker {

    public TTSSpeakerAndroidGo() {
        registerFunctors();
    }

    public void GetSupportedLanguagesFunctor()
    {
        GetSupportedLanguages();
    }

    public void sayFunctor(final int sound_id, final String value)
    {
        say(sound_id, value);
    }

    public boolean setLanguageAndVoiceFunctor(final String language, final String voice)
    {
        return setLanguageAndVoice(language, voice);
    }

    public void setSampleRateFunctor(final int sampleRate)
    {
        setSampleRate(sampleRate);
    }

    public void setSpeedFunctor(final int speed)
    {
        setSpeed(speed);
    }

    public void stopFunctor()
    {
        stop();
    }

    /**
     * Each third argument names a functor method of this class, so renaming one of those methods
     * means changing its string here too.
     */
    private void registerFunctors() {
        AndroidGo androidgo = AndroidGo.getInstance();

        androidgo.registerFunctor("sound.tts_ssml.say", this, "sayFunctor");
        androidgo.registerFunctor("sound.tts_ssml.stop", this, "stopFunctor");
        androidgo.registerFunctor("sound.tts_ssml.get_supported_languages", this, "GetSupportedLanguagesFunctor");
        androidgo.registerFunctor("sound.tts_ssml.set_language_and_voice", this, "setLanguageAndVoiceFunctor");
        androidgo.registerFunctor("sound.tts_ssml.set_speed", this, "setSpeedFunctor");
        androidgo.registerFunctor("sound.tts_ssml.set_sample_rate", this, "setSampleRateFunctor");
    }
}
