package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The interface to the ASR engine.
 */
public class ASRRecognizer implements RecognitionListener
{

	public static interface SimpleASRListener
	{
		public void onBeginningOfSpeech();

		public void onEndOfSpeech();

		public void onReadyForSpeech();
	}

	private static final String logname = "ASRRecognizer";

	private static final int ASR_HOME = 0;
	private static final int ASR_FIND_GAS_STATION = 1;
	private static final int ASR_FIND_PARKING = 2;
	private static final int ASR_DELETE_ROUTE = 3;
	private static final int ASR_AVOID = 4;
	private static final int ASR_GO_TO_MAP = 5;
	private static final int ASR_OVERVIEW = 6;
	private static final int ASR_MUTE_UNMUTE = 7;
	private static final int ASR_EXIT = 8;
	private static final int ASR_ERROR = 9;

	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private Activity miGoActivity;
	protected SpeechRecognizer mRecognizer;
	private final String asrLock = new String("ASRRecognizer.asrLock");
	private volatile boolean mListening = false;
	private boolean mSpeechRecognitionAvailable = false;

	private ArrayList<SimpleASRListener> mListeners = new ArrayList<SimpleASRListener>();

	ASRRecognizer(Activity iGoActivity)
	{
		miGoActivity = iGoActivity;

		// Create an List of application packages or services that can respond
		// intent with action speech recognition
		List<ResolveInfo> list = miGoActivity.getPackageManager().queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

		// Availability is judged only by whether some activity resolves ACTION_RECOGNIZE_SPEECH.
		// An empty list disables listen() and stopListening(), which then only report ASR_ERROR.
		mSpeechRecognitionAvailable = list.size() != 0;
		DebugLogger.D2(logname, "mSpeechRecognitionAvailable=" + mSpeechRecognitionAvailable);

		// Creating SpeechRecognizer for use
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(miGoActivity);
		// This instance receives every recognition callback and passes some of them on to the
		// registered SimpleASRListeners.
		mRecognizer.setRecognitionListener(this);

	}

	/**
	 * Starts listening if the ASR engine is not listening yet, otherwise calls {@link #stopListening()}
	 */
	public void listen()
	{
		DebugLogger.D4(logname, "listen " + mListening);

		if (mSpeechRecognitionAvailable)
		{
			if (!mListening)
			{
				// startListening is posted to the UI thread, but mListening is set right away. So
				// a second listen() before the post runs will still take the stop branch.
				miGoActivity.runOnUiThread(new Runnable()
				{
					// The intent is built when the Runnable is created, on the calling thread, not
					// when it runs.
					Intent recogIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

					public void run()
					{
						mRecognizer.startListening(recogIntent);
					}
				});

				mListening = true;
			}
			else
			{
				stopListening();
			}
		}
		else
		{
			DebugLogger.D4(logname, "SpeechRecognition unavailable");
			sendMessage(ASR_ERROR);
		}
	}

	private boolean startsWithIgnoreCase(String str, String search)
	{
		boolean res;
		if (str == null || search == null)
		{
			// Two nulls count as a match; a single null never does.
			res = (str == null && search == null);
		}
		else if (search.length() > str.length())
		{
			res = false;
		}
		else
		{
			res = str.regionMatches(true, 0, search, 0, search.length());
		}
		return res;
	}

	/**
	 * Used to inform ASR, that the script has processed the message sent by
	 * {@link #sendMessage(int)} call.
	 * 
	 * NOTE: the function doesn't do anything now.
	 * 
	 * @param id id of the processed message
	 * @param responseCode response code to be sent to ASR
	 */
	public void messageProcessed(int id, int responseCode)
	{
		DebugLogger.D4(logname, "messageProcessed(" + id + "," + responseCode + ")");
	}

	/**
	 * Sends message to the script.
	 * 
	 * @param code message id, one of the ASR_XXX values
	 */
	private void sendMessage(int code)
	{
		AndroidGo ag = AndroidGo.getInstance();
		DebugLogger.D4(logname, "sendMessage(" + code + ")");

		// No callback; the code is the only argument.
		ag.callUI("kmop_asr.sc_sendMessage", null, code);
	}

	public void onBeginningOfSpeech()
	{
		DebugLogger.D2(logname, "onBeginningOfSpeech()");
		for (SimpleASRListener listener : mListeners)
		{
			listener.onBeginningOfSpeech();
		}
	}

	public void onBufferReceived(byte[] buffer)
	{
		DebugLogger.D2(logname, "onBufferReceived()");
	}

	public void onEndOfSpeech()
	{
		DebugLogger.D2(logname, "onEndOfSpeech()");
		for (SimpleASRListener listener : mListeners)
		{
			listener.onEndOfSpeech();
		}
	}

	public void onError(int error)
	{
		DebugLogger.D2(logname, "onError(" + error + ")");
		mListening = false;

		// An error code of 0 marks recognition available again. Any other code reports ASR_ERROR
		// to the script, and either way listening has ended.
		if (error == 0)
		{
			mSpeechRecognitionAvailable = true;
		}
		else
		{
			sendMessage(ASR_ERROR);
		}
	}

	public void onEvent(int eventType, Bundle params)
	{
		DebugLogger.D2(logname, "onEvent()");
	}

	public void onPartialResults(Bundle partialResults)
	{
		DebugLogger.D2(logname, "onPartialResults()");
	}

	public void onReadyForSpeech(Bundle params)
	{
		DebugLogger.D2(logname, "onReadyForSpeech()");
		for (SimpleASRListener listener : mListeners)
		{
			listener.onReadyForSpeech();
		}
	}

	public void onResults(Bundle results)
	{
		// mListening is cleared under asrLock here, but listen() and stopListening() change it
		// without the lock.
		synchronized (asrLock)
		{
			mListening = false;
			DebugLogger.D4(logname, "entering onResults");

			ArrayList<String> sentances = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (sentances == null)
			{
				DebugLogger.D4(logname, "onResults: no results ");
			}
			else
			{
				// The sentences are the recognizer's alternatives, most likely first; the first one
				// that names a command sends it, so one result sends one command.
				for (String sentance : sentances)
				{
					String lcSentence = sentance.toLowerCase(Locale.US);
					// The order of these checks matters because each match is a substring test and
					// the first one wins, so "home" beats "go". "over" must start a word and "go" be
					// a whole word.
					if (lcSentence.contains("home"))
					{
						DebugLogger.D4(logname, "HOME command recognized");
						sendMessage(ASR_HOME);
					}
					else if (lcSentence.contains("avoid"))
					{
						DebugLogger.D4(logname, "AVOID command recognized");
						sendMessage(ASR_AVOID);
					}
					else if (lcSentence.matches("(?s).*\\bover.*"))
					{
						DebugLogger.D4(logname, "OVERVIEW command recognized");
						sendMessage(ASR_OVERVIEW);
					}
					else if (lcSentence.contains("mute"))
					{
						DebugLogger.D4(logname, "MUTE/UNMUTE command recognized");
						sendMessage(ASR_MUTE_UNMUTE);
					}
					else if (lcSentence.contains("exit"))
					{
						DebugLogger.D4(logname, "EXIT command recognized");
						sendMessage(ASR_EXIT);
					}
					else if (lcSentence.contains("find gas"))
					{
						DebugLogger.D4(logname, "GAS_STATION command recognized");
						sendMessage(ASR_FIND_GAS_STATION);
					}
					else if (lcSentence.contains("find park"))
					{
						DebugLogger.D4(logname, "PARKING command recognized");
						sendMessage(ASR_FIND_PARKING);
					}
					else if (lcSentence.contains("delete"))
					{
						DebugLogger.D4(logname, "DELETE command recognized");
						sendMessage(ASR_DELETE_ROUTE);
					}
					else if (lcSentence.matches("(?s).*\\bgo\\b.*"))
					{
						DebugLogger.D4(logname, "MAP command recognized");
						sendMessage(ASR_GO_TO_MAP);
					}
					else
					{
						DebugLogger.D4(logname, "onResults: Unidentified sentence: '" + lcSentence + "'");
						continue;
					}
					break;
				}
				// This wakes only one thread waiting on asrLock, and only when the result list is
				// not null.
				asrLock.notify();
			}
		}
	}

	public void onRmsChanged(float rmsdB)
	{
		DebugLogger.D2(logname, "onRmsChanged()");
	}

	/**
	 * Register a {@link SimpleASRListener} with this instance. It will be notified of asr events
	 * 
	 * @param listener the {@link SimpleASRListener} to register
	 * @return true if listener was successfully registered, false otherwise
	 */
	public boolean registerSimpleASRListener(SimpleASRListener listener)
	{
		// Duplicates are allowed, so a listener added twice is notified twice.
		return mListeners.add(listener);
	}

	/**
	 * If ASR is listening to incoming speech, stops the ASR engine
	 */
	public void stopListening()
	{
		// When recognition is unavailable, even a stop request reports ASR_ERROR to the script.
		if (mSpeechRecognitionAvailable)
		{
			if (mListening)
			{
				miGoActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						mRecognizer.stopListening();
					}
				});

				mListening = false;
			}
		}
		else
		{
			DebugLogger.D4(logname, "SpeechRecognition unavailable");
			sendMessage(ASR_ERROR);
		}
	}

	/**
	 * Unregister a {@link SimpleASRListener} from this instance
	 * 
	 * @param listener the {@link SimpleASRListener} to unregister
	 * @return true if listener was successfully unregistered, false otherwise
	 */
	public boolean unregisterSimpleASRListener(SimpleASRListener listener)
	{
		// Only the first registration of the listener is removed.
		return mListeners.remove(listener);
	}
}
