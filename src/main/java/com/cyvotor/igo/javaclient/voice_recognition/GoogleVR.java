/*
 * Connects Android's SpeechRecognizer to a native side reached through AndroidGo. The constructor
 * exposes the getters, setters and control methods under "google_vr." names, and recognizer
 * callbacks are forwarded as "asr.freetext." calls. init asks for the supported languages with an
 * ordered broadcast and creates the recognizer on the UI thread; the broadcast receiver fills the
 * locale list, moves the status from DOWN to IDLE and reports init_done. start resets, builds a
 * recognition intent from the stored settings and starts listening. Callbacks then step the status
 * through MAY_SPEAK, SPEAKING, DONE_SPEAKING and READY, and the stored results are read back by
 * index. Recognizer calls are posted to the UI thread, while status changes happen at once on the
 * calling thread.
 */
package com.cyvotor.igo.javaclient.voice_recognition;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

import java.util.ArrayList;
import java.util.List;

public final class GoogleVR implements RecognitionListener
{
    /**
     * One recognition hypothesis; score is -1 when the recognizer supplied no confidence for it.
     */
    class Result
    {
        String text;
        float score;
        Result(String t, float s)
        {
            text = t;
            score = s;
        }
    }

    /**
     * Last receiver of the ordered language-details broadcast. On a non-OK result code or a
     * missing language list it reports init_done with false and leaves the status DOWN, so a later
     * init or reset runs setup again.
     */
    class VRLangReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            debugLog("GoogleVR.VRLangReceiver called");
            Bundle b = getResultExtras(true);
            debugLog("GoogleVR.VRLangReceiver extras: " + b);
            ArrayList<String> langs = null;
            if (b != null) {
                langs = b.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                debugLog("GoogleVR.VRLangReceiver EXTRA_SUPPORTED_LANGUAGES: " + langs);
            }
            if (getResultCode() != Activity.RESULT_OK || langs == null) {
                DebugLogger.D2(TAG, "VR Init failed");
                go.callIgo("asr.freetext.init_done", null, false);
                return;
            }
            // The list is rebuilt, so a new initialisation after shutdown leaves no duplicates.
            mSupportedLocales.clear();
            for (String s : langs) {
                debugLog("Supported locale: " + s);
                mSupportedLocales.add(s);
            }
            // mLocaleName is only overwritten when a preference is present; otherwise any value
            // from setLocale, or the initial empty string, is kept.
            if (b.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                mLocaleName = b.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                debugLog("Current locale: " + mLocaleName);
            }
            debugLog("GoogleVR.VRLangReceiver setting idle status");
            // Reaching IDLE here ends initialisation; until then reset treats the recognizer as
            // DOWN and re-runs setup.
            setStatus(Status.IDLE);
            debugLog("GoogleVR.VRLangReceiver done");
            go.callIgo("asr.freetext.init_done", null, true);
        }
    }

    /**
     * getStatus returns the ordinal, so the order is what the native side sees: DOWN is 0 and
     * READY is 6. Reordering the constants changes those values.
     */
    enum Status {
        DOWN,
        IDLE,
        STARTED,
        MAY_SPEAK,
        SPEAKING,
        DONE_SPEAKING,
        READY;
    }

	private static final String TAG = "GoogleVR";

    AndroidGo go;

    ArrayList<String> mSupportedLocales = new ArrayList<String>();
    Status mStatus = Status.DOWN;
    /**
     * Last error code from onError; start sets it back to 0.
     */
    int mError = 0;
    /**
     * Replaced with a new list, not cleared, on each result set and when reset leaves READY.
     */
    ArrayList<Result> mResults = new ArrayList<Result>();
    /**
     * Starts true so the constructor and anything before init log unconditionally.
     */
    boolean mDoDebugLogging = true;

	SpeechRecognizer sr;
	/**
	 * Sound level scaled to 0..255 by onRmsChanged.
	 */
	@SuppressWarnings("unused")
	int mSoundLevel;

	String mLocaleName = "";
	/**
	 * These settings are read only when start builds its intent, so changes apply to the next
	 * start.
	 */
	String mLangModel = RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH;
	int mMaxResults = 5;
	long mMinSpeechMillis = 1000;
	long mMinSilenceMillis = 300;
	long mMaxSilenceMillis = 500;
	IgoActivity igoActivity;
	String packageName;

	/**
	 * Each native name maps to the method named by the third argument, with this instance as the
	 * receiver.
	 */
	public GoogleVR()
    {
		debugLog("GoogleVR.GoogleVR started");
		go = AndroidGo.getInstance();
		go.registerFunctor("google_vr.getStatus", this, "getStatus");
        go.registerFunctor("google_vr.getError", this, "getError");
        go.registerFunctor("google_vr.getLocale", this, "getLocale");
        go.registerFunctor("google_vr.setLocale", this, "setLocale");
        go.registerFunctor("google_vr.getNumSupportedLocales", this, "getNumSupportedLocales");
        go.registerFunctor("google_vr.getSupportedLocale", this, "getSupportedLocale");
        go.registerFunctor("google_vr.IsLocaleSupported", this, "IsLocaleSupported");
        go.registerFunctor("google_vr.getLangModel", this, "getLangModel");
        go.registerFunctor("google_vr.setLangModel", this, "setLangModel");
        go.registerFunctor("google_vr.getMaxResults", this, "getMaxResults");
        go.registerFunctor("google_vr.setMaxResults", this, "setMaxResults");
        go.registerFunctor("google_vr.getMinSpeechMillis", this, "getMinSpeechMillis");
        go.registerFunctor("google_vr.setMinSpeechMillis", this, "setMinSpeechMillis");
        go.registerFunctor("google_vr.getMinSilenceMillis", this, "getMinSilenceMillis");
        go.registerFunctor("google_vr.setMinSilenceMillis", this, "setMinSilenceMillis");
        go.registerFunctor("google_vr.getMaxSilenceMillis", this, "getMaxSilenceMillis");
        go.registerFunctor("google_vr.setMaxSilenceMillis", this, "setMaxSilenceMillis");
        go.registerFunctor("google_vr.getNumResults", this, "getNumResults");
        go.registerFunctor("google_vr.getResult", this, "getResult");
        go.registerFunctor("google_vr.getScore", this, "getScore");
        go.registerFunctor("google_vr.init", this, "init");
        go.registerFunctor("google_vr.start", this, "start");
        go.registerFunctor("google_vr.stop", this, "stop");
        go.registerFunctor("google_vr.reset", this, "reset");
        go.registerFunctor("google_vr.shutdown", this, "shutdown");
    }

    /**
     * Only posts the cancel to the UI thread and returns before it runs; the status is left
     * unchanged, and reset sets IDLE afterwards.
     */
    private void cancel()
    {
    	igoActivity.runOnUiThread(new Runnable()
    	{
    		@Override
			public void run()
    		{
				if (sr != null) {
					sr.cancel();
				}
				debugLog("Cancelled;");
			}
    	});
	}

    /**
     * Exact, case-sensitive string match against the list from the language broadcast; before
     * initialisation succeeds the list is empty, so the result is false.
     */
    @SuppressWarnings("WeakerAccess")
	public boolean IsLocaleSupported(String tag)
    {
		return mSupportedLocales.contains(tag);
	}

    public void debugLog(String Text)
    {
        if (mDoDebugLogging)
            DebugLogger.D3(TAG, Text);
    }

	void dumpResult(String result, float score)
    {
		debugLog("Result; text='" + result + "', score='" + String.valueOf(score) + "'");
	}

	public int getError() { return mError; }

    @SuppressWarnings("WeakerAccess")
	public String getLangModel() { return mLangModel; }

	public String getLocale() { return mLocaleName; }

    public int getMaxResults() { return mMaxResults; }

	public long getMaxSilenceMillis() { return mMaxSilenceMillis; }

	public long getMinSilenceMillis() { return mMinSilenceMillis; }

	public long getMinSpeechMillis() { return mMinSpeechMillis; }

	public int getNumResults() { return mResults.size(); }

    @SuppressWarnings("WeakerAccess")
	public int getNumSupportedLocales()
    {
		debugLog("getNumSupportedLocales=" + String.valueOf(mSupportedLocales.size()));
		return mSupportedLocales.size();
	}

	/**
	 * An index outside 0..getNumResults()-1 throws IndexOutOfBoundsException.
	 */
	public String getResult(int index)
    {
		return mResults.get(index).text;
	}

    /**
     * Converts confidence to a truncated percentage: 0.876 becomes 87 and 1.0 becomes 100. The -1
     * used for a missing score becomes 0.
     */
    public int getScore(int index)
    {
        float score = mResults.get(index).score;
        if (score < 0.f) {
            return 0;
        } else {
            return (int) (score * 100.f);
        }
    }

	public int getStatus()
    {
		return mStatus.ordinal();
	}

	/**
	 * Wraps the tag in CString for the native side; the index must be below
	 * getNumSupportedLocales().
	 */
	public CString getSupportedLocale(int index)
    {
		debugLog("getSupportedLocale(" + String.valueOf(index) + ")=" + mSupportedLocales.get(index));
		return new CString(mSupportedLocales.get(index));
	}

    /**
     * The flag is set before setup so that setup's own log lines follow it. Setup does nothing
     * unless the status is DOWN.
     */
    @SuppressWarnings("WeakerAccess")
	public void init(boolean doDebugLogging)
    {
		mDoDebugLogging = doDebugLogging;
		setupRecognizer();
	}

    @Override
    public void onBeginningOfSpeech()
    {
        debugLog("The user has started to speak;");
		setStatus(Status.SPEAKING);
    }

    @Override
    public void onBufferReceived(byte[] buffer)
    {
    }

    @Override
    public void onEndOfSpeech()
    {
        debugLog("The user has stopped speaking;");
        setStatus(Status.DONE_SPEAKING);
        // The status is already DONE_SPEAKING when the native side is told.
        go.callIgo("asr.freetext.on_speech_ended", null);
    }

    @Override
    public void onError(int error)
    {
		debugLog("GoogleVR.error; status='" + String.valueOf(mStatus.ordinal()) + "', error='" + String.valueOf(error) + "'");
    	// Errors while IDLE are dropped without being stored, so getError keeps the previous value
    	// and the native side is not notified. A busy recognizer before it is ready is started
    	// again; any other error is stored and reported.
    	if (mStatus == Status.IDLE) {
        	debugLog("Ignoring error: Status is STARTED or IDLE");
    	} else if (mStatus == Status.STARTED && error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
        	debugLog("Restart listening because it does not started yet");
            stop();
            start();
    	} else {
    		mError = error;
    		mStatus = Status.IDLE;
            go.callIgo("asr.freetext.on_error", null, mError);
    	}
    }

    @Override
    public void onEvent(int eventType, Bundle params)
    {
        DebugLogger.D2(TAG, "Unwanted onEvent arrived");
    }

    @Override
    public void onPartialResults(Bundle partialResults)
    {
        DebugLogger.D2(TAG, "Unwanted onPartialResults arrived");
    }

    @Override
    public void onReadyForSpeech(Bundle params)
    {
        debugLog("The endpointer is ready for the user to start speaking;");
    	setStatus(Status.MAY_SPEAK);
        go.callIgo("asr.freetext.on_ready_for_speech", null);
    }

    @Override
    public void onResults(Bundle results)
    {
        // Scores are paired by position; texts beyond the end of the score array get -1. For
        // example, three texts with two scores give the third text -1.
        List<String> vr_results = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        float [] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
		if (vr_results == null) {
			mResults = new ArrayList<Result>();
			debugLog("GoogleVR.results none;");
		} else {
			if (scores == null) {
				debugLog("GoogleVR.results without scores;");
				mResults = new ArrayList<Result>(vr_results.size());
				for (String result : vr_results) {
					debugLog("GoogleVR.result; s='" + result + "'");
					mResults.add(new Result(result, -1.f));
				}
			} else {
				debugLog("GoogleVR.results with scores;");
				mResults = new ArrayList<Result>(vr_results.size());
				int k = 0;
				for (String result : vr_results) {
					if (k < scores.length) {
						debugLog("GoogleVR.result; s='" + result + "', score='" + String.valueOf(scores[k]) + "'");
						mResults.add(new Result(result, scores[k++]));
					} else {
						debugLog("GoogleVR.result; s='" + result + "'");
						mResults.add(new Result(result, -1.f));
					}
				}
			}
		}
		// READY is set before the notifications, so getStatus reports READY while the native side
		// reads the results.
		setStatus(Status.READY);
		if (go == null) {
			debugLog("AndroidGo is null");
			return;
		}
		debugLog("GoogleVR.result calling asr.freetext.on_begin_results");
        go.callIgo("asr.freetext.on_begin_results", null);
        // Results are sent through getScore and getResult, so the native side receives
        // percentages, not raw confidence.
        int nresults = getNumResults();
        debugLog("GoogleVR.result enumerating results");
        for (int i = 0; i < nresults; i++) {
            debugLog("GoogleVR.result calling asr.freetext.on_add_result " + String.valueOf(i) +
            		"; score=" + String.valueOf(getScore(i)) + ", result='" + getResult(i) + "'");
            go.callIgo("asr.freetext.on_add_result", null, getScore(i), getResult(i));
        }
        debugLog("GoogleVR.result calling asr.freetext.on_end_results");
        go.callIgo("asr.freetext.on_end_results", null);
    }

	@Override
    public void onRmsChanged(float rmsdB)
    {
        // Maps -2..10 dB linearly onto 0..255 and clamps outside it. For example, rmsdB 4 gives
        // (6/12)*255 = 127.5, truncated to 127; -5 gives a negative value, clamped to 0.
        mSoundLevel = Math.max(0, Math.min(255, ((int) ((2.f + rmsdB) / (10.f + 2.f) * 255.f))));
        go.callIgo("asr.freetext.on_rms_changed", null, mSoundLevel);
    }

	@SuppressWarnings("unused")
	public void reset()
	{
		debugLog("GoogleVR.reset; status='" + String.valueOf(mStatus.ordinal()) + "'");
		// DOWN re-runs setup and returns without setting IDLE; the status changes only if the
		// language receiver succeeds. An active session is cancelled, and stored results are
		// dropped from READY.
		switch (mStatus) {
		case DOWN:
			setupRecognizer();
			return;
		case IDLE:
			break;
		case STARTED:
		case MAY_SPEAK:
		case SPEAKING:
		case DONE_SPEAKING:
			debugLog("Cancelling;");
			cancel();
			break;
		case READY:
			mResults = new ArrayList<Result>();
			break;
		default:
			break;
		}
		setStatus(Status.IDLE);
	}

	@SuppressWarnings("WeakerAccess")
	public void setLangModel(String model)
    {
		mLangModel = model;
	}

    public void setLocale(String name)
    {
		mLocaleName = name;
	}

    public void setMaxResults(int max)
    {
		mMaxResults = max;
	}

    public void setMaxSilenceMillis(long millis)
    {
		mMaxSilenceMillis = millis;
	}

    public void setMinSilenceMillis(long millis)
    {
		mMinSilenceMillis = millis;
	}

    public void setMinSpeechMillis(long millis)
    {
		mMinSpeechMillis = millis;
	}

	/**
	 * Single place where the status changes, apart from the direct IDLE assignment in onError.
	 */
	void setStatus(Status status)
	{
		if (mStatus != status) {
			mStatus = status;
		}
	}

	/**
	 * Marks DOWN at once while the destroy waits on the UI thread, so the next init or reset runs
	 * the full setup again.
	 */
	@SuppressWarnings("unused")
	public void shutdown()
    {
		debugLog("GoogleVR.shutdown; status='" + String.valueOf(mStatus.ordinal()) + "'");
		if (mStatus != Status.DOWN) {
        	igoActivity.runOnUiThread(new Runnable() {
        		@Override
			public void run()
        		{
            		if (sr != null) {
            			sr.destroy();
            		}
            	}
            });
        	setStatus(Status.DOWN);
        }
    }

    /**
     * The reset ends any previous session or drops old results before listening. When sr is null
     * nothing starts and the status is left as reset set it.
     */
    public void start()
    {
        debugLog("GoogleVR.start started");
        reset();
        debugLog("GoogleVR.start #1");
        if (sr != null) {

            debugLog("Starting;");
            // STARTED and the cleared error are set before the posted intent runs, so onError's
            // busy check sees STARTED for this session.
            setStatus(Status.STARTED);
    		mError = 0;
    		igoActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
        			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLocaleName);
        			// An empty array asks for recognition in the main language only.
        			intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{});
        			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, mLangModel);
        			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, mMaxResults);
        			intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        			// The three timing extras are passed as long milliseconds under their string
        			// keys.
        			intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", mMinSpeechMillis);
        			intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", mMinSilenceMillis);
        			intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", mMaxSilenceMillis);
        			// Identifies the caller by the package name read during setup.
        			intent.putExtra("calling_package", packageName);
        			sr.startListening(intent);
                    debugLog("GoogleVR.started listening; status='" + String.valueOf(mStatus.ordinal()) + "'");
                }
            });
        }
		debugLog("GoogleVR.start done");
	}

    /**
     * Acts only in MAY_SPEAK or SPEAKING; in any other state, such as STARTED before the
     * recognizer is ready, it does nothing. Results still arrive later through onResults.
     */
    public void stop()
    {
		debugLog("GoogleVR.stop; status='" + String.valueOf(mStatus.ordinal()) + "'");
		if (sr != null && (mStatus == Status.MAY_SPEAK || mStatus == Status.SPEAKING)) {
			debugLog("Stopping;");
			igoActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    sr.stopListening();
                }
            });
			setStatus(Status.DONE_SPEAKING);
		}
	}

	/**
	 * Runs only while DOWN. The broadcast answer arrives later through VRLangReceiver, so the
	 * recognizer is created and the listener attached before the status leaves DOWN.
	 */
	private void setupRecognizer()
	{
		debugLog("GoogleVR.init started");
		if (mStatus == Status.DOWN) {
			debugLog("GoogleVR.init status = down");
			packageName = Application.anApplication.getPackageName();
			debugLog("GoogleVR.init package name = '" + packageName + "'");
	    	igoActivity  = Application.getIgoActivity();
			debugLog("GoogleVR.init igoActivity created: " + (igoActivity == null ? "no" : "yes"));
			igoActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					debugLog("GoogleVR.init running on ui thread");
					/*
					 * Query the supported languages; the receiver completes the initialisation
					 */
					Intent det = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
					// The ordered broadcast is limited to this one package, so only its receivers
					// take part before VRLangReceiver.
					det.setPackage("com.google.android.googlequicksearchbox");
					debugLog("GoogleVR.init intent created");
					// The initial result code is RESULT_OK; receivers earlier in the order may
					// change it, and VRLangReceiver checks it.
					igoActivity.sendOrderedBroadcast(det, null, new VRLangReceiver(), null, Activity.RESULT_OK, null, null);
					debugLog("GoogleVR.init bcast sent");
					// A recognizer left from a setup whose language query failed is destroyed.
					if (sr != null)
						sr.destroy();
					sr = SpeechRecognizer.createSpeechRecognizer(igoActivity);
					debugLog("GoogleVR.init recognizer created");
					sr.setRecognitionListener(GoogleVR.this);
					debugLog("GoogleVR.init recognizer listener set");
				}
			});
		}
		debugLog("GoogleVR.init done");
	}
}
