package com.cyvotor.igo.javaclient.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.activityresulthandler.TTSSupportedLangResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.androidgo.types.CString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

final class TTSSpeakerImpl extends TTSSpeakerAndroidGo implements
		TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {

	private final static String logname = "TTSSpeakerImpl";

	private final String mTTSLock = new String("TTSLock");				// lock object for the internal speaker class
	private TextToSpeech mTTSEngine =  null;							// Text-To-Speech object to hold the TTS instance
	private EngineSpecific mSpecific = new EngineSpecific();			// class to handle specific engine behavior
	private boolean mReadyToSpeak = false;								// flag to indicate whether initialization has completed
	private float mSpeechRate = 1.0f;									// playback speed to use
	private float mPitch = 1.0f;										// playback pitch to use
	private Locale mLocale = null;										// current language to use
	private String mVoice = null;										// current voice to use
	private HashMap<String,Locale> iGOLocale = new HashMap<String,Locale>();
	private HashMap<String,String> ISO639_2T_to_2B = new HashMap<String,String>();
	private HashSet<Locale>	mSupportedLocales = new HashSet<Locale>();

	/** These requests are queued to the TTS engine */
	private ArrayList<Integer> mCurrentRequestIds = new ArrayList<Integer>();

	private Object mInitDoneLock = new Object();
	private volatile boolean mInitDone = false;

	private AndroidGo mAndroidGo;

	public TTSSpeakerImpl() {
		iGOLocale.put("ALB", new Locale("sq", "AL"));		// Albanian (Albania)
		iGOLocale.put("ARA", new Locale("ar", "AE"));		// Arabic (United Arab Emirates)
		iGOLocale.put("AUS", new Locale("en", "AU"));		// English (Australia)
		iGOLocale.put("BEL", new Locale("be", "BY"));		// Belarusian (Belarus)
		iGOLocale.put("BET", new Locale("be", "BY", "Latin"));	// Belarusian (Belarus, Latin)
		iGOLocale.put("BOS", new Locale("bs", "BA"));		// Bosnian (Bosnia and Herzegovina)
		iGOLocale.put("BRA", new Locale("pt", "BR"));		// Portuguese (Brazil)
		iGOLocale.put("BUL", new Locale("bg", "BG"));		// Bulgarian (Bulgaria)
		iGOLocale.put("CAT", new Locale("ca", "AD"));		// Catalan (Andorra)
		iGOLocale.put("CHI", new Locale("zh", "CN"));		// Chinese (China)
		iGOLocale.put("CHT", new Locale("zh", "CN"));		// Chinese traditional
		iGOLocale.put("CRO", new Locale("hr", "HR"));		// Croatian (Croatia)
		iGOLocale.put("CZE", new Locale("cs", "CZ"));		// Czech (Czech Republic)
		iGOLocale.put("DAN", new Locale("da", "DK"));		// Danish (Denmark)
		iGOLocale.put("DUT", new Locale("nl", "NL"));
		iGOLocale.put("DUZ", new Locale("nl", "ZA"));		// Dutch (South Africa)
		iGOLocale.put("ENA", new Locale("en", "AU"));		// English (Australia)
		iGOLocale.put("ENG", new Locale("en", "GB"));
		iGOLocale.put("ENS", new Locale("en", "ZA"));		// English (South Africa)
		iGOLocale.put("ENU", new Locale("en", "US"));
		iGOLocale.put("EST", new Locale("et", "EE"));		// Estonian (Estonia)
		iGOLocale.put("FIN", new Locale("fi", "FI"));
		iGOLocale.put("FRA", new Locale("fr", "FR"));
		iGOLocale.put("FRE", new Locale("fr", "FR"));
		iGOLocale.put("FSW", new Locale("sv", "SE"));		// Swedish
		iGOLocale.put("GER", new Locale("de", "DE"));
		iGOLocale.put("GLE", new Locale("ga", "IE"));
		iGOLocale.put("GRE", new Locale("el", "GR"));
		iGOLocale.put("GRL", new Locale("el", "GR", "Latin"));	// Greek (Greece, Latin)
		iGOLocale.put("HEB", new Locale("he", "IL"));
		iGOLocale.put("HUN", new Locale("hu", "HU"));
		iGOLocale.put("ICE", new Locale("is", "IS"));
		iGOLocale.put("IND", new Locale("hi", "IN"));
		iGOLocale.put("IRE", new Locale("ga", "IE"));
		iGOLocale.put("ITA", new Locale("it", "IT"));
		iGOLocale.put("JPN", new Locale("ja", "JP"));
		iGOLocale.put("KOR", new Locale("ko", "KR"));
		iGOLocale.put("LAT", new Locale("lv", "LV"));		// Latvian (Latvia)
		iGOLocale.put("MAL", new Locale("ms", "MY"));		// Malay (Malaysia)
		iGOLocale.put("MLT", new Locale("mt", "MT"));		// Maltese (Malta)
		iGOLocale.put("NED", new Locale("nl", "NL"));
		iGOLocale.put("NOR", new Locale("no", "NO"));
		iGOLocale.put("POB", new Locale("pt", "BR"));
		iGOLocale.put("POL", new Locale("pl", "PL"));
		iGOLocale.put("POR", new Locale("pt", "PT"));
		iGOLocale.put("ROM", new Locale("ro", "RO"));
		iGOLocale.put("RUL", new Locale("ru", "RU", "Latin"));			// Russian (Russia, Latin)
		iGOLocale.put("RUS", new Locale("ru", "RU"));
		iGOLocale.put("SEN", new Locale("en", "SG"));		// English (Singapore)
		iGOLocale.put("SER", new Locale("sr", "RS"));		// Serbian (Serbia)
		iGOLocale.put("SLO", new Locale("sk", "SK"));
		iGOLocale.put("SLV", new Locale("sl", "SI"));
		iGOLocale.put("SPA", new Locale("es", "ES"));
		iGOLocale.put("SWE", new Locale("sv", "SE"));
		iGOLocale.put("THA", new Locale("th", "TH"));
		iGOLocale.put("THE", new Locale("en", "TH"));		// English (Thailand)
		iGOLocale.put("TUR", new Locale("tr", "TR"));
		iGOLocale.put("UKR", new Locale("uk", "UA"));		// Ukrainian (Ukraine)
		iGOLocale.put("URL", new Locale("uk", "UA", "Latin"));	// Ukrainian (Ukraine, Latin)

		// Maps ISO639-2/T codes (as returned by Locale) to the ISO639-2/B codes used by iGO.
		ISO639_2T_to_2B.put("bod", "tib");
		ISO639_2T_to_2B.put("ces", "cze");
		ISO639_2T_to_2B.put("cym", "wel");
		ISO639_2T_to_2B.put("deu", "ger");
		ISO639_2T_to_2B.put("ell", "gre");
		ISO639_2T_to_2B.put("eus", "baq");
		ISO639_2T_to_2B.put("fas", "per");
		ISO639_2T_to_2B.put("fra", "fre");
		ISO639_2T_to_2B.put("hye", "arm");
		ISO639_2T_to_2B.put("isl", "ice");
		ISO639_2T_to_2B.put("kat", "geo");
		ISO639_2T_to_2B.put("mkd", "mac");
		ISO639_2T_to_2B.put("mri", "mao");
		ISO639_2T_to_2B.put("msa", "may");
		ISO639_2T_to_2B.put("mya", "bur");
		ISO639_2T_to_2B.put("nld", "dut");
		ISO639_2T_to_2B.put("ron", "rum");
		ISO639_2T_to_2B.put("slk", "slo");
		ISO639_2T_to_2B.put("sqi", "alb");
		ISO639_2T_to_2B.put("zho", "chi");

		mAndroidGo = AndroidGo.getInstance();
	}

	@Override
	public void create() {
		// Initialize the TTS engine only if not initialized before, then wait until its initialization completes.
		synchronized (mTTSLock) {
			if (mTTSEngine == null) {
				DebugLogger.D5(logname, "create()");
				mTTSEngine = new TextToSpeech(Application.anApplication, this);
			}
		}

		// This blocks until onInit sets mInitDone. An interrupt ends the wait early, so the caller
		// may go on before initialization has finished.
		if (!mInitDone) {
			DebugLogger.D5(logname, "mInitDone.wait() start");

			// The loop re-checks mInitDone after each wakeup, and again under the lock before it
			// waits. This guards against spurious wakeups and against notify() firing before wait()
			// is entered.
			while (!mInitDone) {
				synchronized (mInitDoneLock) {
					try {
						if (!mInitDone)
							mInitDoneLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
	}

	@Override
	public void destroy() {
		// Destroy the TTS engine if initialized.
		synchronized (mTTSLock) {
			DebugLogger.D5(logname, "destroy()");
			mReadyToSpeak = false;
			if (mSpecific != null) {
				mSpecific.stop();
				mSpecific = null;
			}

			if (mTTSEngine != null) {
				mTTSEngine.shutdown();
				mTTSEngine = null;
			}
		}
	}

	@Override
	public void GetSupportedLanguages() {
		DebugLogger.D3(logname, "TTS onInit getting available locales begin");

		for (Locale locale : Locale.getAvailableLocales()) {
			DebugLogger.D3(logname, "TTS onInit isLanguageAvailable: " + locale.toString() + "," + locale.getVariant());
			// Only locales without a variant whose language and country are both available are
			// reported. They are sent as ISO3 "language-country", for example "eng-USA".
			if (locale.getVariant().isEmpty() && mTTSEngine.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
				mAndroidGo.callIgoSync("sound.tts_ssml.add_supported_lang",
						new CString(locale.getISO3Language() + "-" + locale.getISO3Country()));
			}
		}
	}

	@Override
	public String getVariant() {
		create();

		if (mTTSEngine == null || mTTSEngine.getLanguage() == null)
			return "";

		return mTTSEngine.getLanguage().getVariant();
	}

	public int getVoiceVolume() {
		int voiceVolume = IgoModel.ROOT_MODEL.getIntModel("sound.voice_volume").get();

		DebugLogger.D5(logname, "voiceVolume=" + String.valueOf(voiceVolume));
		return voiceVolume;
	}

	public String iso639_2T_to_2B(String term) {
		String term2B;

		if (term == null)
			term2B = null;
		else {
			// Codes not in the table pass through unchanged. The map's keys are the codes returned
			// by Locale, and its values are the codes sent to the engine.
			term2B = ISO639_2T_to_2B.get(term);
			if (term2B == null)
				term2B = term;
		}

		return term2B;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		DebugLogger.D3(logname, "onActivityResult; resultCode='" + String.valueOf(resultCode) + "'");

		// Only the request code of the voice-data check is handled here. The "availableVoices"
		// extra must be present, otherwise the loop over it throws.
		if (requestCode == TTSSupportedLangResultHandler.REQUEST_CODE) {
			ArrayList<String> availableVoices = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				DebugLogger.D3(logname, "chkdata failed " + String.valueOf(resultCode) + ", but anyway, supported=");
			}
			for (String availableVoice : availableVoices) {
				Locale locale = parseLocale(availableVoice);
				DebugLogger.D3(logname, "Supported locale; code='" + availableVoice + "'");
				mSupportedLocales.add(locale);
			}

			// This re-applies the stored locale once the supported list is known, the same way as
			// in onInit. mReadyToSpeak is set even when the check did not pass.
			if (mLocale != null) {
				setLanguageAndVoice(mLocale.toString(), mVoice);
			}
			else {
				mLocale = mTTSEngine.getLanguage();
				if (mLocale == null)
					mLocale = Locale.getDefault();
			}

			mReadyToSpeak = true;
		}

	}

	@Override
	public void onInit(int status) {
		DebugLogger.D3(logname, "TTS onInit: " + status);
		DebugLogger.D5(logname, "Source info $HeadURL$");
		DebugLogger.D3(logname, "Source rev $Revision$");
		DebugLogger.D5(logname, "Source timestamp $Date$");

		synchronized (mTTSLock) {
			if (status == TextToSpeech.SUCCESS) {
				String defaultEngine = mTTSEngine.getDefaultEngine();
				// The engine-specific handler must be chosen first, because setLanguageAndVoice
				// below goes through mSpecific.
				setSpecificForEngine(defaultEngine);

				// Ready before the deferred language below, so that setLanguageAndVoice applies it
				// instead of storing it again and waiting in create() for this very init.
				mReadyToSpeak = true;

				// A language requested before init was deferred and is applied now. Otherwise the
				// engine's current language is adopted, falling back to the system default.
				if (mLocale != null) {
					setLanguageAndVoice(mLocale.toString(), mVoice);
				}
				else {
					mLocale = mTTSEngine.getLanguage();
					if (mLocale == null)
						mLocale = Locale.getDefault();
				}

				mSpecific.InitCurrentLocale(mLocale);

				// Rate and pitch set before init are only stored in fields. They are pushed to the
				// engine here when they differ from the 1.0 defaults.
				if (mSpeechRate != 1.0)
					mTTSEngine.setSpeechRate(mSpeechRate);
				if (mPitch != 1.0)
					mTTSEngine.setPitch(mPitch);

				mTTSEngine.setOnUtteranceCompletedListener(this);

				Intent checkIntent = new Intent();
				checkIntent.setPackage(defaultEngine);
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

				mSupportedLocales.clear();

				Application.getIgoActivity().startActivityForResult(checkIntent, TTSSupportedLangResultHandler.REQUEST_CODE);
			}
			else {
				mReadyToSpeak = false;
			}
		}

		// The flag is set and notifyAll() is called under mInitDoneLock, which wakes every thread
		// blocked in create(). This happens on both success and failure, so the waiters are always
		// released.
		synchronized (mInitDoneLock) {
			mInitDone = true;
			mInitDoneLock.notifyAll();
		}
	}

	// This function is called after the TTS engine completes an utterance
	@Override
	public void onUtteranceCompleted(String utteranceId) {

		DebugLogger.D5(logname, "onUtteranceCompleted: " + utteranceId);

		// The id has the form "requestId,engineId" as built in say(). If the comma is missing,
		// indexOf returns -1 and substring throws.
		int sepIndex = utteranceId.indexOf(',');

		int requestId = Integer.parseInt(utteranceId.substring(0, sepIndex));
		int engineId = Integer.parseInt(utteranceId.substring(sepIndex + 1));

		// The request list is shared with say() and stop(), so it is read and changed under mTTSLock.
		synchronized (mTTSLock) {
			// Completions are expected in queue order. Out-of-order or unknown ids are only logged
			// here, and the removal below still runs.
			if (mCurrentRequestIds.isEmpty()) {
				DebugLogger.D3(logname, "Completed utterance '" + utteranceId + "' but the request list is empty");
			}
			else if (mCurrentRequestIds.get(0) != requestId) {
				DebugLogger.D3(logname, "Completed utterance '" + utteranceId + "' is not at the front of the request list");
			}

			// The id is removed by value, not by index, because a plain int argument would call
			// remove(int index). Only ids that were found and are non-negative are reported.
			if (!mCurrentRequestIds.remove(Integer.valueOf(requestId))) {
				DebugLogger.D3(logname, "Completed utterance '" + utteranceId + "' was not found in the request list");
			}
			else if (requestId >= 0)
				reportCompletion(requestId, engineId);
		}

	}

	public Locale parseLocale(String langCode) {
		Locale locale;

		// "en-US" and "en_US" both split into language and country. A third part becomes the
		// variant, and any parts after the third are ignored.
		String[] val  = langCode.split("[-_]");
		switch (val.length) {
		case 0:
			locale = new Locale(langCode);
			break;
		case 1:
			locale = new Locale(val[0]);
			break;
		case 2:
			locale = new Locale(val[0], val[1]);
			break;
		default:
			locale = new Locale(val[0], val[1], val[2]);
		}

		return locale;
	}

	@Override
	public void say(int requestId, String text) {
		DebugLogger.D5(logname, "say(" + String.valueOf(requestId) + "," + text.replace('\u001b', '^') + ")");

		synchronized (mTTSLock) {
			mSpecific.setLanguageIfChangedByExternal();
		}

		create();
		synchronized (mTTSLock) {

			// Requests made while not ready or while muted are still reported as complete. This
			// means the caller never waits on speech that was never queued.
			if (!mReadyToSpeak || getVoiceVolume() <= 0) {
				DebugLogger.D5(logname, "skipping due to muted state: " + requestId + " text = '" + text + "'");
				reportCompletion(requestId, ServerRunner.getEngineIndex());
				return;
			}

			HashMap<String, String> ttsParams = new HashMap<String, String>();
			/*
			 * Set A/V stream according to what was set
			 */
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, ""+Application.getSoundStream());
			// The utterance id is encoded as "requestId,engineIndex", for example "42,0".
			// onUtteranceCompleted splits it on the first comma, so the two parts must keep this
			// order and separator.
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(requestId) + ',' + String.valueOf(ServerRunner.getEngineIndex()));
			// The volume model is divided by 255, so a model value of 255 gives full volume 1.0
			// and 128 gives about 0.5.
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(getVoiceVolume() / 255.0f));

			// Replace every "<ESC ... ESC>" item with the engine specific text
			int offset, end;
			offset = 0;
			String textBuffer = "";
			while ((end = text.indexOf("<\u001b", offset)) >= 0) {
				textBuffer = textBuffer.concat(text.substring(offset, end));

				offset = end;
				// If an opening marker has no closing "ESC>", the loop stops. Offset is still at
				// the opening "<ESC", so the rest of the text, marker included, is appended raw.
				if ((end = text.indexOf("\u001b>", offset)) < 0) {
					DebugLogger.D2(logname, "Missing end-of-item marker; '" + text + "'");
					break;
				}

				textBuffer = textBuffer.concat(resolveTag(text.substring(offset + 2, end)));

				// Skip past the two-character closing marker "ESC>". Scanning then resumes right
				// after the item.
				offset = end + 2;
			}
			textBuffer = textBuffer.concat(text.substring(offset));
			DebugLogger.D5(logname, "requestId: " + requestId + " text = " + textBuffer);

			// The id is queued before speak() so that onUtteranceCompleted can find and remove it,
			// even if completion arrives quickly.
			mCurrentRequestIds.add(requestId);
			mSpecific.speak(textBuffer, TextToSpeech.QUEUE_ADD, ttsParams);
		}
	}

	@Override
	public boolean setLanguageAndVoice(String language, String voice) {
		boolean ret = true;
		int setResult = 0;

		DebugLogger.D5(logname, "setLanguageAndVoice(" + language + "," + voice + ")");

		synchronized (mTTSLock) {
			mLocale = parseLocale(language);
			mVoice = voice;

			// While not ready, the locale and voice are only stored, and this still returns true.
			// onInit applies them later through create().
			if (!mReadyToSpeak) {
				DebugLogger.D2(logname, "Deferring TTS language setting; locale='" + mLocale.toString() + "'");
				setResult = 1;
			}
			else {
				// Per TextToSpeech, negative results (missing data or not supported) mean failure,
				// and values of 0 or more mean the language is available.
				if (mSpecific.setLanguage(mLocale) >= 0) {
					DebugLogger.D2(logname, "Setting TTS language; locale='" + mLocale.toString() + "'");
					return ret;
				}
				setResult = 0;
			}
		}

		if (setResult != 0)
			create();
		else {
			DebugLogger.D2(logname, "No TTS support for this language; locale='" + mLocale.toString() + "'");
			ret = false;
		}
		return ret;
	}

	@Override
	public void setSampleRate(int sampleRate) {
		DebugLogger.D5(logname, "setSampleRate(" + sampleRate + ")");

		synchronized (mTTSLock) {
			float pitch = 1.0f;
			// The pitch is scaled relative to 11025 Hz. For example, 22050 gives a pitch of 2.0
			// and 11025 gives 1.0. Zero or negative rates keep 1.0.
			if (sampleRate > 0)
				pitch = sampleRate / 11025.0f;

			if (mReadyToSpeak && mPitch != pitch)
				mTTSEngine.setPitch(pitch);

			mPitch = pitch;
		}
	}

	@Override
	public void setSpeed(int speed) {
		DebugLogger.D5(logname, "setSpeed(" + speed + ")");

		synchronized (mTTSLock) {
			float speechRate = 0.01f;
			// The speed is a percentage, so 100 gives rate 1.0 and 150 gives 1.5. Zero or negative
			// speeds fall back to the 0.01 floor.
			if (speed > 0)
				speechRate = speed / 100.0f;

			if (mReadyToSpeak && mSpeechRate != speechRate)
				mTTSEngine.setSpeechRate(speechRate);

			mSpeechRate = speechRate;
		}
	}

	@Override
	public void stop() {

		synchronized (mTTSLock) {
			DebugLogger.D4(logname, "stop()");

			if (mSpecific != null) {
				mSpecific.stop();

				// An id of -1 is reported for the stop itself. onUtteranceCompleted never reports
				// negative ids, so this is the only path by which -1 reaches the callback.
				reportCompletion(-1, ServerRunner.getEngineIndex());
			}
		}
	}

	@Override
	public boolean testLanguageAndVoice(String language, String voice) {
		boolean ret = true;

		DebugLogger.D5(logname, "testLanguageAndVoice(" + language + "," + voice + ")");

		try {
			synchronized (mTTSLock) {
				if (!mReadyToSpeak) {
					DebugLogger.D2(logname, "TTS language testing not yet available; locale='" + language + "'");
				}
				else {
					Locale locale = parseLocale(language);

					String langTest = locale.getISO3Language();
					String cntryTest = locale.getISO3Country();
					String variantTest = locale.getVariant();

					int iresult = mTTSEngine.isLanguageAvailable(locale);

					DebugLogger.D3(logname, "testLanguage('" + langTest + "', '" + cntryTest + "', '" + variantTest + "') = " + String.valueOf(iresult));

					if (iresult < 0) {
						DebugLogger.D2(logname, "No TTS support for this language; locale='" + locale.toString() + "'");
						ret = false;
					}
					else {
						DebugLogger.D2(logname, "Supported TTS language; locale='" + locale.toString() + "', level='" + String.valueOf(iresult) + "'");
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();

			ret = false;
		}

		return ret;
	}	// testLanguageAndVoice

	class EngineSpecific {
		Locale currentTTSLocale = Locale.getDefault();

		void InitCurrentLocale(Locale locale) {
			currentTTSLocale = locale;
		}

		// Return a replacement string for the provided item.
		String resolveItem(HashMap<String, String> itemValues) {
			String ort = itemValues.get("ort");
			if (ort == null)
				ort = "";
			return ort;
		}

		// Return a replacement string for the provided tag.
		String resolveTag(String tag, HashMap<String, String> itemValues) {
			return "";
		}

		// Set engine language to the given locale
		int setLanguage(Locale locale) {
			int setResult;

			if (mTTSEngine == null)
				setResult = 0;
			else {
				setResult = mTTSEngine.setLanguage(locale);
				currentTTSLocale = mTTSEngine.getLanguage();
				DebugLogger.D3(logname, "setLanguage('" + locale.toString() + "') = " + String.valueOf(setResult));
			}
			return setResult;
		}	// EngineSpecific.setLanguage

		void setLanguageIfChangedByExternal() {
			if (mTTSEngine != null) {
				// If the engine language was changed by someone else since we last set it, set it back to ours.
				if (currentTTSLocale.equals(mTTSEngine.getLanguage())) {
					DebugLogger.D5(logname, "setLanguageIfChangedByExternal() no need to do anything");
				} else {
					setLanguage(currentTTSLocale);
					DebugLogger.D3(logname, "setLanguageIfChangedByExternal() language set to " + currentTTSLocale.toString());
				}
			}
		}	// EngineSpecific.setLanguageIfChangedByExternal

		// Play back the given text string
		int speak(String text, int queueing, HashMap<String, String> params) {
			String logLine = "speak; text='" + text + "'";
			if (params != null) {
				for (Map.Entry<String, String> me : params.entrySet()) {
					logLine = logLine.concat(", " + me.getKey() + "='" + me.getValue() + "'");
				}
			}

			DebugLogger.D5(logname, logLine);

			return mTTSEngine == null ? 0 : mTTSEngine.speak(text, queueing, params);
		}	// EngineSpecific.speak

		// Stop any playback that may be in process
		int stop() {
			return mTTSEngine == null ? 0 : mTTSEngine.stop();
		}	// EngineSpecific.stop
	}

	class SSMLEngineSpecific extends EngineSpecific {

		// SSML specific variables
		String mAlphabet;

		SSMLEngineSpecific(String alphabet) {
			mAlphabet = alphabet;
		}

		@Override
		// Return a replacement string for the provided item.
		String resolveItem(HashMap<String, String> itemValues) {
			String ph = itemValues.get("ph");
			String ort = itemValues.get("ort");

			if (ph != null) {
				ph = ph.replace("\\", "\\\\");
				ph = ph.replace("\"", "\\\"");
				if (ort != null)
					ort = "<phoneme alphabet=\"" + mAlphabet + "\" ph=\"" + ph + "\">" + ort + "</phoneme>";
				else
					ort = "<phoneme alphabet=\"" + mAlphabet + "\" ph=\"" + ph + "\"" + "/>";
			}
			else if (ort == null)
				ort = "";

			return ort;
		}	// resolveItem

	}	// SSMLEngineSpecific

	class ParrotEngineSpecific extends EngineSpecific {

		private final String[] alphabetName = {"x-sampa", "x-sampa", "x-NAVTEQ-sampa", "x-sampa", "x-sampa", "x-sampa", "x-sampa", "ipa"};

		@Override
		// Return a replacement string for the provided item.
		String resolveItem(HashMap<String, String> itemValues) {
			String ph = itemValues.get("ph");
			String ort = itemValues.get("ort");

			if (ph != null) {
				ph = ph.replace("\\", "\\\\");
				ph = ph.replace("\"", "\\\"");

				String aString = itemValues.get("a");
				int alphabet;
				if (aString == null)
					alphabet = 0;
				else {
					alphabet = Integer.parseInt(aString, 10);
				}

				String alphabetString;
				// An out-of-range alphabet index falls back to the first entry. A non-numeric "a"
				// makes parseInt throw.
				if ((alphabet < 0) || (alphabet >= alphabetName.length))
					alphabetString = alphabetName[0];
				else	{
					if (alphabet == 2) {
						String targetLanguage = itemValues.get("lang");

						Locale locale;

						if (targetLanguage == null)
							locale = null;
						else
							locale = iGOLocale.get(targetLanguage);

						if (locale == null)
							alphabetString = alphabetName[alphabet];
						else {
							// Alphabet 2 gets a suffix taken from the "lang" item when that code
							// is in iGOLocale. For example, "GER" gives "x-NAVTEQ-sampa_de-DE".
							alphabetString = alphabetName[alphabet] + "_" + locale.getLanguage() + "-" + locale.getCountry();
						}
					}
					else
						alphabetString = alphabetName[alphabet];
				}

				if (ort != null)
					ort = "<phoneme alphabet=\"" + alphabetString + "\" ph=\"" + ph + "\">" + ort + "</phoneme>";
				else
					ort = "<phoneme alphabet=\"" + alphabetString + "\" ph=\"" + ph + "\"" + "/>";
			}
			else if (ort == null)
				ort = "";

			return ort;
		}	// resolveItem

		@Override
		// Set engine language to the given locale
		int setLanguage(Locale locale) {
			int setResult;

			// The requested locale is recorded even when it is rejected. This engine only accepts
			// the system default language and country, and never calls the engine's setLanguage.
			currentTTSLocale = locale;

			if (mTTSEngine == null)
				setResult = 0;
			else if (!Locale.getDefault().getISO3Language().equals(locale.getISO3Language()) || !
					Locale.getDefault().getISO3Country().equals(locale.getISO3Country()))
				setResult = TextToSpeech.LANG_NOT_SUPPORTED;
			else {
				setResult = TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
			}

			return setResult;
		}	// setLanguage

	}	// ParrotEngineSpecific

	class IvonaEngineSpecific extends EngineSpecific {

		String formatOrtho(String ort, String oType) {
			return (oType == null) || oType.isEmpty() ? ort : "<say-as interpret-as='" + oType + "'>" + ort + "</say-as>";
		}

		String formatOrtho(String ort, String oType, String format) {
			return (format == null) || format.isEmpty() ? formatOrtho(ort, oType) : "<say-as interpret-as='" + oType + "' format='" + format + "'>" + ort + "</say-as>";
		}

		@Override
		// Return a replacement string for the provided item.
		String resolveItem(HashMap<String, String> itemValues) {
			String ph = itemValues.get("ph");
			String ort = itemValues.get("ort");
			String oType = itemValues.get("otype");
			if (oType == null)
				oType = "address";
			String targetLanguage = itemValues.get("lang");

			Locale locale;

			if (targetLanguage == null)
				locale = currentTTSLocale;
			else
				locale = iGOLocale.get(targetLanguage);
			// A "lang" code not in iGOLocale falls back to the engine's current language too.
			if (locale == null)
				locale = currentTTSLocale;

			if (ph != null) {
				// Apostrophes in the phonetic string are rewritten to "_j", because the ph
				// attribute here is delimited with single quotes.
				ph = ph.replace("'", "_j");
				String aString = itemValues.get("a");
				int alphabet;
				if (aString == null)
					alphabet = 0;
				else {
					alphabet = Integer.parseInt(aString, 10);
				}

				String alphabetString;
				switch (alphabet) {
				case 0:
				case 6:
					alphabetString = "x-sampa";
					break;
				case 2:
					// The phonetic alphabet name carries the code of the item's target language,
					// for example "nt-sampa-ger" for German.
					alphabetString = "nt-sampa-" + iso639_2T_to_2B(locale.getISO3Language());
					break;
				case 7:
					alphabetString = "ipa";
					break;
				default:
					DebugLogger.D3(logname, "Unsupported alphabet: " + alphabet);
					alphabetString = "x-sampa";
				}

				if (ort != null)
					ort = "<phoneme alphabet=\"" + alphabetString + "\" ph='" + ph + "'>" + formatOrtho(ort, oType) + "</phoneme>";
				else
					ort = "<phoneme alphabet=\"" + alphabetString + "\" ph='" + ph + "'/>";
			}
			else if (ort != null)
				ort = formatOrtho(ort, oType);
			else
				ort = "";

			return ort;
		}	// resolveItem

	}	// IvonaEngineSpecific

	class LGEEngineSpecific extends EngineSpecific {

		// LGE specific variables
		class MessageType {
			public static final int GUIDANCE = 0;
			public static final int ALERT    = 1;
			public static final int POI      = 2;
			public static final int TRAFFIC  = 3;
		}

		// TTS parameters
		public static final String KEY_PARAM_MESSAGE_TYPE = "messageType";
		public static final String KEY_PARAM_AUDIO_FORMAT = "audioFormat";

		@Override
		// Return a replacement string for the provided item.
		String resolveItem(HashMap<String, String> itemValues) {
			String ph = itemValues.get("ph");
			String ort = itemValues.get("ort");
			String targetLanguage = itemValues.get("lang");

			Locale selectedLocale = null;
			if (targetLanguage != null)
				selectedLocale = iGOLocale.get(targetLanguage);

			// If target locale was not provided or not found, use the engine's current language
			if (selectedLocale == null)
				selectedLocale = currentTTSLocale;

			if (ph != null) {
				String lang = selectedLocale.getISO3Language().toUpperCase(Locale.US);				// Convert to supported locale format

				// create LGE Phoneme String
				if (ort == null)
					ort = "";

				// Escape backslashes and quotes
				ph = ph.replace("\\", "\\\\");
				ph = ph.replace("\"", "\\\"");
				ort = "<phoneme alphabet=\"x-L&amp;H\" xml:lang=\"" + lang + "\" ph=\"" + ph + "\">" + ort + "</phoneme>";
			}
			else if (ort == null)
				ort = "";

			return ort;
		}	// resolveItem

		// Set engine language to the given locale
		@Override
		int setLanguage(Locale locale) {
			int setResult;

			// Only the system default language and country are accepted. Anything else returns
			// LANG_NOT_SUPPORTED without touching the engine or currentTTSLocale.
			if (!Locale.getDefault().getISO3Language().equals(locale.getISO3Language()) || !
					Locale.getDefault().getISO3Country().equals(locale.getISO3Country()))
				setResult = TextToSpeech.LANG_NOT_SUPPORTED;
			else {
				currentTTSLocale = locale;
				setResult = TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
			}

			return setResult;
		}	// setLanguage

		// Set necessary parameters to keep TTS engine happy
		@Override
		int speak(String text, int queueing, HashMap<String, String> params) {
			// This writes into the caller's params map, which say() creates fresh for each
			// utterance.
			params.put(KEY_PARAM_MESSAGE_TYPE, String.valueOf(MessageType.GUIDANCE));

			// Engine requires SSML around speech string to work properly
			return super.speak("<speak>" + text + "</speak>", queueing, params);
		}	// LGEEngineSpecific.speak
	}	// LGEEngineSpecific

	class SVoxEngineSpecific extends SSMLEngineSpecific {

		SVoxEngineSpecific() {
			super("xsampa");
		}

		@Override
		// Stop any playback that may be in process
		int stop() {
			// Every queued request is reported complete before the engine is stopped. The queue is
			// left empty.
			while (!mCurrentRequestIds.isEmpty()) {
				int requestId = mCurrentRequestIds.remove(0);
				DebugLogger.D5(logname, "Cancelling request '" + String.valueOf(requestId) + "'");
				reportCompletion(requestId, ServerRunner.getEngineIndex());
			}

			return super.stop();
		}	// stop
	}	// SVoxEngineSpecific

	private void setSpecificForEngine(String engine) {

		if (engine == null) {
			DebugLogger.D3(logname, "TTS onInit default engine is null");
			mSpecific = new SSMLEngineSpecific("xsampa");
			return;
		}

		DebugLogger.D3(logname, "TTS onInit engine=" + engine);

		// Engines are matched by package prefix or by exact name. Unknown engines get the generic
		// SSML handler with the "xsampa" alphabet.
		if (engine.startsWith("com.svox")) {
			mSpecific = new SVoxEngineSpecific();
		}
		else if (engine.startsWith("com.ivona.tts")) {
			mSpecific = new IvonaEngineSpecific();
		}
		else if (engine.equals("com.parrot.hsti.tts")) {
			mSpecific = new ParrotEngineSpecific();
		}
		else if (engine.equals("edu.cmu.cs.speech.tts.flite")) {
			// Use default handlers
			mSpecific = new EngineSpecific();
		}
		else if (engine.equals("com.samsung.SMT")) {
			// Use default handlers
			mSpecific = new EngineSpecific();
		}
		else if (engine.equals("com.google.android.tts")) {
			mSpecific = new EngineSpecific();
		}
		else {
			mSpecific = new SSMLEngineSpecific("xsampa");
		}

	}	// setSpecificForEngine

	private void reportCompletion(int requestId, int engineId) {

		DebugLogger.D5(logname, "calling TTS_Finished: " + requestId);
		mAndroidGo.callIgo("sound.tts_ssml.sound_finished_callback", null, requestId);
	}

	// Splits "name ESC key=value ESC key=value ..." and lets the engine specific class resolve it
	private String resolveTag(String tag) {
		String resolved;

		HashMap<String, String> values = new HashMap<String, String>();

		int first = tag.indexOf('\u001b');
		// A tag with no ESC has no values, and the whole tag is passed on as its name.
		if (first < 0)
			return mSpecific.resolveTag(tag, values);

		int second = first + 1;
		while (true) {
			int sepIndex = tag.indexOf('=', second);
			int endIndex = tag.indexOf('\u001b', second);
			// A key with no "=" before the next ESC has no value.
			if (sepIndex < 0 || (endIndex >= 0 && endIndex < sepIndex)) {
				if (endIndex >= 0) {
					values.put(tag.substring(second, endIndex), "");
					second = endIndex + 1;
					continue;
				}
				values.put(tag.substring(second), "");
			}
			else {
				// The value runs to the next ESC, so a value may itself contain "=".
				if ((endIndex = tag.indexOf('\u001b', sepIndex + 1)) >= 0) {
					values.put(tag.substring(second, sepIndex), tag.substring(sepIndex + 1, endIndex));
					second = endIndex + 1;
					continue;
				}
				values.put(tag.substring(second, sepIndex), tag.substring(sepIndex + 1));
			}
			break;
		}

		String name = tag.substring(0, first);

		if (name.equals("item")) {
			DebugLogger.D5(logname, "resolveItem; a='" + values.get("a") + "', ph='" + values.get("ph") + "', ort='" + values.get("ort") + "'");
			resolved = mSpecific.resolveItem(values);
		}
		else
			resolved = mSpecific.resolveTag(name, values);

		return resolved;
	}

}
