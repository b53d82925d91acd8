/*
 * Connects an Android map view to ServerRunner: key presses become codes sent with
 * ServerRunner.Key, and touches become per-pointer events sent with ServerRunner.SendTouch at
 * points the owner maps. The owner is both the IMapView and the View, and it forwards its key,
 * touch and surface callbacks here. Two surface slots are kept. surfaceChanged makes a slot
 * active, raises a flag that CheckForSurfaceChange hands out once and turns paintTaskActive on,
 * and destroying the active slot turns it off. An optional KeyHandler sees every key event before
 * the built-in mapping does.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;

public class CommonMapView
{
	private static final String logname = "CommonMapView";

	/**
	 * The base handler returns the shared result for both key directions, with preventDefault
	 * false and eventHandled true, so the built-in mapping in onKeyEvent still runs. Subclasses
	 * override it to intercept keys.
	 */
	public static class KeyHandler {
		public static class Result{
			public final boolean preventDefault;
			public final boolean eventHandled;
			public Result(boolean preventDefault,boolean eventHandled) {
				this.preventDefault = preventDefault;
				this.eventHandled = eventHandled;
			}
		}
		
		/**
		 * Both fields are final, so a single instance can be returned for every event.
		 */
		private static final Result resultPrototype = new Result(false,true);

			
		public Result handleKeyDown(int keyCode,KeyEvent event) {
			return resultPrototype;
		}
		
		public Result handleKeyUp(int keyCode,KeyEvent event) {
			return resultPrototype;
		}
	}
	
	/**
	 * A character is sent as this bit ORed with its code point, so 'a' (97) becomes 0x10061. The
	 * other constants are the codes onKeyEvent sends in place of the Android key codes it maps.
	 */
	public static final int IGO_KEYCODE_UNICODE = 0x10000;
	public static final int IGO_KEYCODE_BACKSPACE = 8;
	public static final int IGO_KEYCODE_LEFT = 37;
	public static final int IGO_KEYCODE_UP = 38; 
	public static final int IGO_KEYCODE_RIGHT = 39; 
	public static final int IGO_KEYCODE_DOWN = 40; 
	public static final int IGO_KEYCODE_ENTER = 13; 
	public static final int IGO_KEYCODE_PREVSCREEN=4;
	public static final int IGO_KEYCODE_MENU=200;
	
	/**
	 * Set by surfaceChanged and cleared when the active surface is destroyed. The field is
	 * volatile, so other threads see each change.
	 */
	volatile boolean paintTaskActive=false;
	
	
	/**
	 * Set by alt or shift key-down events, and used by charToSend together with the built-in
	 * keyboard map.
	 */
	private boolean altPressed = false;
	private boolean shiftPressed = false;
	private KeyCharacterMap km = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
		
	private final View mVOwner;
	private final IMapView mIOwner;
	
	private KeyHandler mKeyHandler;
	
	
	/**
	 * The slots are indexed by holder_id, so callers must pass 0 or 1.
	 */
	private SurfaceHolder[] mSurfaceHolder = new SurfaceHolder[2];
	private int mActiveDisplayId = 0;
	private boolean mSurfaceReinitNeeded = false;

	/**
	 * Time of the last handled move event, used to space drag events by Config.dragprocesstime.
	 */
	private long last_drag = 0;
	
	/**
	 * Reads and clears the flag: it returns true once after one or more surfaceChanged calls, then
	 * false until the next call.
	 */
	public boolean CheckForSurfaceChange() {
		boolean tmp = mSurfaceReinitNeeded;
		mSurfaceReinitNeeded = false;
		return tmp;
	}
	
	private final Object mOnFindFocusCallbackLock = new Object();
	private Runnable mOnFindFocusCallback = null; 
	
	/**
	 * The owner must also be a View, or this cast throws.
	 */
	CommonMapView(IMapView iowner) {
		this.mIOwner = iowner;
		mVOwner = (View)iowner; 
		// fixed view id
		mVOwner.setId(1234);
		
	}
	
	/**
	 * The callback runs while the lock is held, so a concurrent setOnFindFocusCallback waits until
	 * it returns.
	 */
	public void findFocus() {
		synchronized (mOnFindFocusCallbackLock) {
			if ( mOnFindFocusCallback!= null )
				mOnFindFocusCallback.run();
		}
	}
	
	private void adjustVolume(int direction) {
		Context cn = mVOwner.getContext();
		AudioManager mgr = (AudioManager)cn.getSystemService(Context.AUDIO_SERVICE);
		// Changes the volume of the application's sound stream, shows the system volume UI and
		// plays the feedback sound.
		mgr.adjustStreamVolume(Application.getSoundStream(), direction, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
	}
	
	private int charToSend(int keyCode, KeyEvent event) {
		// Alt takes precedence over shift, and both look the key up in the built-in keyboard map.
		// With neither pressed, the event's own unicode character is used. A result of 0 means
		// there is no character, and the caller then sends the raw key code.
		return (altPressed)? km.get(keyCode,KeyEvent.META_ALT_ON): (shiftPressed)?km.get(keyCode,KeyEvent.META_SHIFT_ON):event.getUnicodeChar();
	}
	
	private void handleMetaKeys(int keyCode, ServerRunner.KeyState state) {
		// onKeyEvent calls this only for alt and shift keys, so releasing either one clears both
		// flags.
		if ( state == ServerRunner.KeyState.DOWN )
		{
			switch (keyCode) {
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
				altPressed = true;
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				shiftPressed=true;
				break;
			}
		} else if (state == ServerRunner.KeyState.UP)
		{
			altPressed = false;
			shiftPressed = false;
		}
	}
	
	private void handleVolumeKeys(int keyCode, ServerRunner.KeyState state) {
		// This acts on key down only. onKeyEvent calls it just for the two volume keys, so the
		// ADJUST_SAME branch is not reached from there.
		if ( state == ServerRunner.KeyState.DOWN)
		{
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				adjustVolume(AudioManager.ADJUST_RAISE);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				adjustVolume(AudioManager.ADJUST_LOWER );
				break;
			default:
				adjustVolume(AudioManager.ADJUST_SAME );
			}
		}
	}
	
	private boolean keyToOwner(int keyCode,KeyEvent event,ServerRunner.KeyState state) {
		return ( state == ServerRunner.KeyState.DOWN )?mIOwner.superonKeyDown(keyCode, event): mIOwner.superonKeyUp(keyCode, event);
	}
	
	/**
	 * Returns whether the event counts as consumed. When a handler is set and its result has
	 * preventDefault, the handler's eventHandled is returned at once. Otherwise res starts from
	 * eventHandled and the mapping below runs.
	 */
	boolean onKeyEvent(int keyCode, KeyEvent event,ServerRunner.KeyState state) {
		
		boolean res = true;
		if ( mKeyHandler != null ) {
				KeyHandler.Result handlerResult = (state==ServerRunner.KeyState.DOWN)?
					mKeyHandler.handleKeyDown(keyCode, event):
					mKeyHandler.handleKeyUp(keyCode, event);
				res = handlerResult.eventHandled;
				if ( handlerResult.preventDefault)
					return res;
		}
		
		// When Config.ignore_spoofed_keys is set, events without FLAG_FROM_SYSTEM count as spoofed
		// and skip the mapping.
		if ( (event.getFlags() & KeyEvent.FLAG_FROM_SYSTEM) !=0  || !Config.ignore_spoofed_keys ) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				ServerRunner.Key(IGO_KEYCODE_UP, state);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				ServerRunner.Key(IGO_KEYCODE_DOWN, state);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				ServerRunner.Key(IGO_KEYCODE_LEFT, state);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				ServerRunner.Key(IGO_KEYCODE_RIGHT, state);
				break;
			case KeyEvent.KEYCODE_ENTER:
				ServerRunner.Key(IGO_KEYCODE_ENTER, state);
				break;
			case KeyEvent.KEYCODE_DEL:
				ServerRunner.Key(IGO_KEYCODE_BACKSPACE, state);
				break;
			case KeyEvent.KEYCODE_MENU:
				ServerRunner.Key(IGO_KEYCODE_MENU, state);
				break;
			case KeyEvent.KEYCODE_BACK:
				ServerRunner.Key(IGO_KEYCODE_PREVSCREEN, state);
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// With the value 2, which is also the default when it is unset, the event is
				// reported as not consumed so Android changes the volume. Any other value adjusts
				// the volume here.
				if ( Config.getInt("sound","android_muting_device", 2)==2 )
				{
					DebugLogger.D3(logname, "Let android handle to volume keys.");
					res = false;
				} else
				{
					DebugLogger.D3(logname, "Handling volume keys from igo.");
					handleVolumeKeys(keyCode, state);
				}
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				handleMetaKeys(keyCode,  state);
				// Modifiers are tracked here and also passed to the owner, whose answer becomes
				// the result.
				res = keyToOwner(keyCode,  event,  state);
				break;
			default:
				// System keys not listed above go to the owner instead of the server.
				if ( event.isSystem() )
				{
					res = keyToOwner( keyCode,  event,  state);
				} else {
					// sent once per event: a held key comes as one event per repeat
					int unicodeChar =  charToSend(keyCode, event);
					
					if ( unicodeChar != 0)
						ServerRunner.Key(IGO_KEYCODE_UNICODE | unicodeChar, state);
					else 
						ServerRunner.Key(keyCode, state);
				}
			
			}
		} else {
			// spoofed key: pass to the owner view
			res = keyToOwner(keyCode, event, state) && res;
		}
		
		return res;
	}

	
	boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugLogger.D4(logname,"onKeyDown: "+keyCode+","+event);
		return onKeyEvent(keyCode, event, ServerRunner.KeyState.DOWN);
	}
	
	boolean onKeyUp(int keyCode, KeyEvent event) {
		DebugLogger.D4(logname,"onKeyUp: "+keyCode+","+event);
		return onKeyEvent(keyCode, event, ServerRunner.KeyState.UP);

	}

	/**
	 * holder_id picks the slot, which also becomes the active display. The reinit flag is raised
	 * for CheckForSurfaceChange, and the application is told the new size.
	 */
	void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height, int holder_id) {
		DebugLogger.D3("CommonMapView", String.format("SurfaceChanged. w,h = (%d, %d) format = %d", width, height, format));
		mSurfaceHolder[holder_id] = holder;
		mActiveDisplayId = holder_id;
		mSurfaceReinitNeeded = true;
		paintTaskActive = true;
		Application.anApplication.surfaceSizeChanged(width, height);
	}

	public KeyHandler getKeyHandler() {
		return mKeyHandler;
	}
	
	/**
	 * This may be null after the active surface is destroyed and before the next surfaceChanged.
	 */
	SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder[mActiveDisplayId];
	}

	void init() {
		DebugLogger.D3(logname, "init()");
		Application.setMapView(mIOwner);
		requestFocus();
	}

	synchronized void onDetachedFromWindow() {
		DebugLogger.D5(logname, "onDetachedFromWindow");
	}

	public void requestFocus() {
		mVOwner.setFocusable(true);
		mVOwner.setFocusableInTouchMode(true);
		mVOwner.requestFocus();
	}

	public void setKeyHandler(KeyHandler keyHandler) {
		mKeyHandler = keyHandler;
	}
	
	public void setOnFindFocusCallback(Runnable find_focus_callback) {
		synchronized (mOnFindFocusCallbackLock) {
			mOnFindFocusCallback = find_focus_callback;
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder, int holder_id) {
		DebugLogger.D3(logname, "surfaceCreated()");
		mSurfaceHolder[holder_id] = holder;
	}

	/**
	 * The application is told about every destroyed surface, but painting stops only when the
	 * destroyed slot is the active one.
	 */
	void surfaceDestroyed(SurfaceHolder holder, int holder_id) {
		DebugLogger.D3(logname, "surfaceDestroyed()");
		Application.anApplication.surfaceDestroyed();
		if ( mActiveDisplayId == holder_id )
			paintTaskActive = false;
		mSurfaceHolder[holder_id] = null;
	}

	boolean onTouchEvent(MotionEvent event) {
		
		DebugLogger.D5(logname, "onTouchEvent " + event);

		int idx;
		
		ServerRunner.TouchAction etype;
		
    	// Each point is mapped by the owner and truncated to int, and the event time is passed on
    	// unchanged.
    	switch (event.getActionMasked()) {
	    	case MotionEvent.ACTION_MOVE:
	    		for ( idx = 0 ; idx < event.getPointerCount() ; idx++ ) {
	    		    PointF mapPoint = mIOwner.mapMousePoints(event.getX(idx),event.getY(idx));
	    			ServerRunner.SendTouch(event.getPointerId(idx), ServerRunner.TouchAction.ACTION_MOVE, (int)mapPoint.x, (int)mapPoint.y, event.getEventTime());
	    		}
	    		{
	    			long current_drag = SystemClock.elapsedRealtime();
	    			// Example: with dragprocesstime 50, last_drag 1000 and now 1020, the delay is
	    			// 30 ms, so this move returns 30 ms later.
	    			long delay = (last_drag + Config.dragprocesstime - current_drag);
	    			// A delay of 0 or less, or of 1000 ms or more, is not slept.
	    			if ( delay > 0 && delay < 1000 )
	    				try { Thread.sleep(delay); }catch(InterruptedException ie) { 
	    					
	    				}
	    			// The stored time is the one taken before the sleep, not after it.
	    			last_drag = current_drag;
	    		}
	    		break;
	    	case MotionEvent.ACTION_DOWN:
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    	case MotionEvent.ACTION_POINTER_UP:
	    		{
	    			// Only the pointer that changed is sent. Both the first pointer and any added
	    			// pointer map to ACTION_DOWN.
	    			idx = event.getActionIndex();
	    			etype = ( event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_DOWN )?ServerRunner.TouchAction.ACTION_DOWN:ServerRunner.TouchAction.ACTION_UP;
	    			PointF mapPoint = mIOwner.mapMousePoints(event.getX(idx),event.getY(idx));
	    			ServerRunner.SendTouch(event.getPointerId(idx), etype, (int)mapPoint.x, (int)mapPoint.y, event.getEventTime());
	    		}
	    		break;
	    	case MotionEvent.ACTION_CANCEL:
	    		for ( idx = 0 ; idx < event.getPointerCount() ; idx++ ) {
	    		    PointF mapPoint = mIOwner.mapMousePoints(event.getX(idx),event.getY(idx));
	    			ServerRunner.SendTouch(event.getPointerId(idx), ServerRunner.TouchAction.ACTION_CANCEL, (int)mapPoint.x, (int)mapPoint.y, event.getEventTime());
	    		}
	    		break;
    	
    	}
    	
    	
		
		// Every touch event is reported as consumed, including actions not listed above.
		return true;

    	
	}
	

	
}
