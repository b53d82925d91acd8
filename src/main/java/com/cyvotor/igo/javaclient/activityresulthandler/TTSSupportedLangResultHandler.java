/*
 * Forwards the result of the activity started under REQUEST_CODE to the TTSSpeaker, passing the
 * request code back with it; when no speaker was given, the result is dropped.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.content.Intent;

import com.cyvotor.igo.javaclient.tts.TTSSpeaker;

public class TTSSupportedLangResultHandler implements IActivityResultHandler {
    public final static int REQUEST_CODE = 1250;
    private TTSSpeaker mTTSSpeaker;

    public TTSSupportedLangResultHandler(TTSSpeaker tts) {
        mTTSSpeaker = tts;
    }


    public int getHandledRequestCode() {
        return REQUEST_CODE;
    }

    public void handleActivityResult(int resultCode, Intent data) {
        if (null != mTTSSpeaker)
            mTTSSpeaker.onActivityResult(REQUEST_CODE, resultCode, data);
    }
}
