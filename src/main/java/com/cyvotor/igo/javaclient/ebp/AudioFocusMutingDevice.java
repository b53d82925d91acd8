/*
 * Mutes other audio by requesting Android audio focus for the configured navigation stream, and
 * while focus is held it can also reroute output to the speakerphone or to Bluetooth SCO in call
 * mode. Mute requests focus, may force one routing mode, then reports MUTED or MUTE_FAILED to iGO.
 * Unmute undoes any forced routing before abandoning focus, then reports UNMUTED. Two flags record
 * which routing is forced, so each mode is applied and undone only once, and the speaker path
 * saves the prior mode and speakerphone state so it can restore them. System focus changes are
 * logged and losses are forwarded to iGO, while a receiver registered at construction tracks SCO
 * audio state until Close.
 */
package com.cyvotor.igo.javaclient.ebp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

/**
 * muting device that uses audio focus for muting
 */
public class AudioFocusMutingDevice extends MutingDeviceBase 
		implements IMutingDevice, AudioManager.OnAudioFocusChangeListener {

	private static final String	logname						= "AudioFocusMutingDevice";
	/**
	 * True between setForceSpeakerOut(true) and setForceSpeakerOut(false); while it is true,
	 * mLastAudioMode and mLastSpeakerPhoneOn hold the values to restore.
	 */
	private boolean				mIsForceSpeakerOutSet		= false;
	/**
	 * True while call mode and SCO are forced by setForceCallMode; it makes repeated force calls
	 * or repeated release calls do nothing.
	 */
	private boolean				mIsForceCallModeSet			= false;
	private int					mLastAudioMode;
	private boolean				mLastSpeakerPhoneOn;
	private AndroidGo			mAndroidGo					= AndroidGo.getInstance();
	private BluetoothAdapter	mBluetoothAdapter           = null;
	private final int			mGainMethod;

	/**
	 * Registered with the application context in the constructor and unregistered only in Close,
	 * so every constructed device keeps its registration until Close is called.
	 */
	ScoAudioStateChangedReceiver mScoAudioStateChangedReceiver = new ScoAudioStateChangedReceiver();
		
	/**
	 * Registers the Bluetooth query functors and the SCO state receiver at construction; Close
	 * unregisters the receiver. Mute requests the lengthHint it is given as the focus gain.
	 */
	public AudioFocusMutingDevice() {
		this(AudioManager.AUDIOFOCUS_NONE);
	}

	/**
	 * Mute requests gainMethod as the focus gain, whatever lengthHint it is given.
	 */
	public AudioFocusMutingDevice(int gainMethod) {
		mGainMethod = gainMethod;

		mAndroidGo.registerFunctor( "audio_focus.isBluetoothA2dpOn", this,
				"isBluetoothA2dpOn");
		mAndroidGo.registerFunctor( "audio_focus.isBluetoothScoOn", this,
				"isBluetoothScoOn");
		
		Application.anApplication.registerReceiver( mScoAudioStateChangedReceiver, 
				new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}
		
	@Override
	public void Close() {
		Application.anApplication.unregisterReceiver(mScoAudioStateChangedReceiver);
	}

	@Override
	public void Mute(int lengthHint, int playToSpeaker, int forceCallMode) {
		
		boolean callOnFocusResult = false;
		int audiofocus_changed_state;
		int stream = Config.navigation_audio_stream;

		DebugLogger.D3(logname, "Mute(" + lengthHint + "," + playToSpeaker + "," + forceCallMode  + 
				") audio stream " + stream +
				", IsForceCallModeSet: " + mIsForceCallModeSet + 
				", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet );
		
		// request focus
		AudioManager am = Application.getAudioManager();
		// Without a gain method the lengthHint is passed as the focus duration hint, so callers
		// must supply an AudioManager AUDIOFOCUS_GAIN value.
		int gain = mGainMethod != AudioManager.AUDIOFOCUS_NONE ? mGainMethod : lengthHint;
		// Example: with the default constructor and a lengthHint of AUDIOFOCUS_GAIN_TRANSIENT,
		// transient focus is requested; only a GRANTED result counts as success, and any other
		// result is reported as MUTE_FAILED.
		callOnFocusResult = am.requestAudioFocus(this, stream, gain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

		DebugLogger.D4(logname,
				"Requested focus; stream='" + String.valueOf(stream)
						+ "', success='" + (callOnFocusResult ? "yes" : "no") + "'");

		// Headset plugged in?
		if (callOnFocusResult && !am.isWiredHeadsetOn()) {
			boolean forceCallModeBool = forceCallMode != 0;
			boolean forceHandsFreeBool = playToSpeaker != 0;

			// playToSpeaker takes precedence, and forceCallMode is not consulted when
			// playToSpeaker is nonzero. Example: with playToSpeaker 1, forceCallMode 1 and A2DP
			// off, neither mode is forced.
			if (forceHandsFreeBool) {
				if (am.isBluetoothA2dpOn()) {
					setForceSpeakerOut(true);
				}
			} else if (forceCallModeBool) {
				// Call mode is forced only when the device reports that SCO can be used outside a
				// call.
				if (am.isBluetoothScoAvailableOffCall()) {
					setForceCallMode(true);
				}
			}
		}

		// notify audio focus changed
		audiofocus_changed_state = callOnFocusResult ? MUTED : MUTE_FAILED;
		// lengthHint is reported even on failure, so iGO receives the value it asked with.
		AudiofocusChanged(audiofocus_changed_state, lengthHint);
	}

	@Override
	public void Unmute() {
		
		DebugLogger.D3(logname, "Unmute() streamID: " + 
					Config.navigation_audio_stream + 
					", IsForceCallModeSet: " + mIsForceCallModeSet + 
					", IsForceSpeakerOutSet: " + mIsForceSpeakerOutSet);
		
		// Forced routing is undone before focus is abandoned; both calls do nothing when nothing
		// was forced, so Unmute also works after a failed Mute.
		setForceCallMode(false);
		setForceSpeakerOut(false);
		
		// Passes the same listener instance that was given to requestAudioFocus, so that request
		// is the one released.
		Application.getAudioManager().abandonAudioFocus(this);

		// UNMUTED is reported whether or not focus had actually been held.
		AudiofocusChanged(UNMUTED, 0);
	}
	
	/**
	 * Turns call mode with SCO audio on or off; the flag makes sure SCO is started and stopped at
	 * most once per forced period.
	 */
	private void setForceCallMode(boolean force) {
		AudioManager am = Application.getAudioManager();
		if (force) {
			if (!mIsForceCallModeSet) {
				am.setMode(AudioManager.MODE_IN_CALL);
				
				am.startBluetoothSco();
				am.setBluetoothScoOn(true);
				
				mIsForceCallModeSet = true;
			}
		} else {
			if (mIsForceCallModeSet) {
				am.stopBluetoothSco();
				am.setBluetoothScoOn(false);
				// No earlier mode is saved on this path, so a release always returns to
				// MODE_NORMAL.
				am.setMode(AudioManager.MODE_NORMAL);
				
				mIsForceCallModeSet = false;
			}
		}
	}

	/**
	 * Switches output to the speakerphone in communication mode, saving the previous mode and
	 * speakerphone state first so a release can restore them.
	 */
	private void setForceSpeakerOut(boolean force) {
		AudioManager am = Application.getAudioManager();

		if (force) {
			if (!mIsForceSpeakerOutSet) {
				// These values are saved only on the first force; the guard keeps a second call
				// from overwriting them with the already-forced values.
				mLastAudioMode = am.getMode();
				mLastSpeakerPhoneOn = am.isSpeakerphoneOn();

				am.setSpeakerphoneOn(true);
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mIsForceSpeakerOutSet = true;
			}
		} else {
			if (mIsForceSpeakerOutSet) {
				am.setMode(mLastAudioMode);
				am.setSpeakerphoneOn(mLastSpeakerPhoneOn);
				mIsForceSpeakerOutSet = false;
			}
		}
	}
	
	/**
	 * Keeps the previous and current SCO audio states from the latest
	 * ACTION_SCO_AUDIO_STATE_UPDATED broadcast; both stay -1 until one arrives.
	 */
	private final class ScoAudioStateChangedReceiver extends BroadcastReceiver 
	{
		 int prevState = -1, currState = -1;
		 boolean ScoPlaybackWaiting = false;
		
		public int getState()
		{
			// Returns -1 before any broadcast has been received.
			return currState;
		}

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) ) {
				// Missing extras yield -1, the value of SCO_AUDIO_STATE_ERROR, so they are logged as error.
				prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
				currState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
	
				DebugLogger.D3(logname, "Sco State Updated. Previous: " + 
						scoAudioStateToString(prevState) + " Current: " + scoAudioStateToString(currState));
			}
		}

		public void resetScoplaybackWait()
		{
			ScoPlaybackWaiting = true;
		}
				
		/**
		 * Maps the SCO state constants to log text; any other value gives "unknown".
		 */
		public String scoAudioStateToString( int state )
        {
            String stateString;
            switch (state)
            {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    stateString = "connected";
                    break;
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    stateString = "connecting";
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    stateString = "disconnected";
                    break;
                case AudioManager.SCO_AUDIO_STATE_ERROR:
                    stateString = "error";
                    break;
                default:
                    stateString = "unknown";
                    break;
            }

            return stateString;
        }

	}
	
	/**
	 * Exposed to iGO as the functor audio_focus.isBluetoothA2dpOn; it reads the audio manager's
	 * current value and logs it.
	 */
	public boolean isBluetoothA2dpOn() {
		boolean b = Application.getAudioManager().isBluetoothA2dpOn();
		DebugLogger.D3(logname, "isBluetoothA2dpOn: " + b);
		return b;
	}

	/**
	 * Exposed to iGO as the functor audio_focus.isBluetoothScoOn; it reads the audio manager's
	 * current value and logs it.
	 */
	public boolean isBluetoothScoOn() {
		boolean b = Application.getAudioManager().isBluetoothScoOn();
		DebugLogger.D3(logname, "isBluetoothScoOn: " + b);
		return b;
	}
	
    /**
     * Called by the system for changes to the focus requested in Mute. The switch only logs, and
     * forced routing stays in place until Unmute.
     */
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                DebugLogger.D3(logname, "audio focus loss");
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                DebugLogger.D3(logname, "audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DebugLogger.D3(logname, "transient audio focus loss, can duck");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DebugLogger.D3(logname, "transient audio focus loss");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                DebugLogger.D3(logname, "transient audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                DebugLogger.D3(logname, "transient exclusive audio focus gained");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            	DebugLogger.D3(logname, "transient audio focus gained, may duck");
            	break;
            default:
                DebugLogger.D4(logname, "unknown audio focus notify; type='"
                        + String.valueOf(focusChange) + "'");
                break;
        }
        // any kind of loss (negative values) is reported
        if( focusChange < 0 )
        	OnAudioFocusLoss();
    }

}
