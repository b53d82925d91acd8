/*
 * Bound Android service that passes messages from static entry points to client Messengers, keyed
 * by integer client id. Each static send method checks the singleton set in onCreate and forwards
 * to a private _send variant. That variant looks up the client's Messenger, checks that the
 * message id fits its argument shape, fills the Message's arg fields or Bundle and hands it to
 * sendMessage. Clients enter and leave the mClients map through addClient and removeClient;
 * sendMessage also drops a client whose send throws RemoteException. The broadcast client id has
 * no Messenger: only hello and bye reach it, as system broadcasts. Message box presses come in
 * through a permission-guarded broadcast receiver.
 */
package com.cyvotor.igo.javaclient;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SLAPIService extends Service {

    /**
     * Turns a message box broadcast into a 326 message for the client named in its ClientId extra.
     * Intents without ClientId are ignored, and a missing Button extra defaults to 1.
     */
    private class MsgBoxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLogger.D5(logname, "onReceive");
            if (intent.hasExtra("ClientId")) {
                int clientId = intent.getExtras().getInt("ClientId", 0);
                int button = intent.getExtras().getInt("Button", 1);
                DebugLogger.D5(logname, "clientId=" + clientId + " buttonId=" + button);
                sendMessageBoxPressed(clientId, button);
            }
        }
    }

    /**
     * Actions of the system broadcasts sent when hello or bye targets the broadcast client id.
     */
    public static final String HELLO_INTENT = "com.cyvotor.igo.javaclient.SLAPI_SERVER_HELLO";
    public static final String BYE_INTENT = "com.cyvotor.igo.javaclient.SLAPI_SERVER_BYE";
    /**
     * Action and permission used when onCreate registers the message box receiver; broadcasts from
     * senders that lack the permission are not delivered to it.
     */
    public static final String MSGBOX_INTENT = "com.cyvotor.igo.javaclient.SLAPI_MESSAGE_BOX_PRESSED";
    public static final String MSGBOX_PERMISSION = "com.cyvotor.igo.javaclient.permission.SLAPI_MESSAGE_BOX";

    /**
     * Created lazily by onBind under mLock; its binder is what every binding client receives.
     */
    protected Messenger mMessenger;
    private Object mLock = new Object();
    MsgBoxBroadcastReceiver msgBoxBroadcastReceiver = null;
    private static final String logname = "SLAPIService";
    /**
     * Maps client id to that client's Messenger. An id with no entry is rejected and the send
     * returns false, except for the broadcast id and, for byte messages, the ASR client id 777.
     */
    Map<Integer, Messenger> mClients = new HashMap<Integer, Messenger>();
    /**
     * Set in onCreate and cleared in onDestroy; while it is null every static send method logs and
     * returns false.
     */
    public static SLAPIService instance;


    /*************************************************************************      private methods     **********************************************************************/
    private boolean _sendBytesMessage2SLAPIClient(int slapiClient, int msgId, byte[] msgBytes)
	{
		// A 323 payload is first offered to processASRCallback and counts as delivered, with no
		// client lookup, when the recognizer handled it. Otherwise 323 and 324 go out as a Bundle
		// byte array under Bytes. With no registered Messenger, client 777 still returns true for
		// 324, so a reply with nowhere to go counts as done; a 323 to it returns false.
		DebugLogger.D5(logname, "SLAPIService.sendBytesMessage2SLAPIClient()");
		boolean success = false;
		Integer clientKey = slapiClient;
		Messenger SLAPIClient = getClient(clientKey);

		// 323: ASR callback, 324: ASR reply, 777: ASR client id, -1330787753: broadcast client id
		if (msgId == 323 && processASRCallback(msgBytes)) {
			success = true;
		} else if (SLAPIClient == null) {
			if (clientKey.intValue() == -1330787753) {
				DebugLogger.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(msgId));
			} else if (slapiClient == 777) {
				switch (msgId)
				{
				case 323:
					DebugLogger.D5(logname, "ASR client received invalid callback ");
					break;
				case 324:
					success = true;
					break;
				default:
					DebugLogger.D5(logname, "ASR client mustn't receive message " + SLAPIMessageIds.MessageName(msgId));
					break;
				}
			} else {
				DebugLogger.D5(logname, "Invalid client id:" + clientKey);
			}
		} else {
			// Message.obtain takes a pooled Message with what set to msgId; getData creates its
			// Bundle on demand.
			Message msgToSend = Message.obtain(null, msgId);
			Bundle b = msgToSend.getData();

			switch (msgId) {
			case 323:
			case 324:
				b.putByteArray("Bytes", msgBytes);
				success = true;
				break;
			default:
				DebugLogger.D5(logname, "(byte[]) is wrong signature for message " + 
						SLAPIMessageIds.MessageName(msgId));
				break;
			}

			if (success) {
				DebugLogger.D5(logname, "sendMessage(" + clientKey
						+ ")");
				// The result of sendMessage replaces success, so a dead client makes the call
				// return false.
				success = sendMessage(clientKey, SLAPIClient, msgToSend);
			}
		}
		return success;
	}          
    
    /**
     * Accepts only id 318, which carries the id of the message being answered, an error code and
     * an error text in the Bundle. Any other id, an unknown client or the broadcast id is logged
     * and gives false.
     */
    private boolean _sendErrorMessage2SLAPIClient(int sLAPIClient, int msgId, 
			int originalMessageId, int errorCode, String errorMsg)
	{
		DebugLogger.D5(logname, "SLAPIService.sendErrorMessage2SLAPIClient()");
		boolean success = false;
		Integer clientKey = sLAPIClient;
		Messenger SLAPIClient = getClient(clientKey);
		if (SLAPIClient == null)
		{
			if (clientKey.intValue() == -1330787753)
			{
				DebugLogger.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(msgId));
			}
			else
			{
				DebugLogger.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else
		{
			Message msgToSend = Message.obtain(null, msgId);
			Bundle b = msgToSend.getData();

			switch (msgId)
			{
			case 318:		
				b.putInt("OriginalMessage", originalMessageId);
				b.putInt("ErrorCode", errorCode);
				b.putString("ErrorMessage", errorMsg);
				success = true;
				break;
			default:
				DebugLogger.D5(logname, "(int, int, String) is wrong signature for message " + 
						SLAPIMessageIds.MessageName(msgId));
				break;
			}

			if (success)
			{
				success = sendMessage(clientKey, SLAPIClient, msgToSend);
			}
		}
		return success;
	}

    /**
     * Accepts only id 319 and sends date, time, fix, satellite counts, HDOP and position as
     * separate Bundle entries. The key for satellites in view is spelled NofSatellitesinView, so a
     * receiver must read that exact key.
     */
    private boolean _sendGPSStatusMessage2SLAPIClient(int sLAPIClient,
			int msgId, int gpsFix,
			int NofSatellitesTracked, int NofSatellitesInView, float hdop,
			int year, int month, int dayOfWeek, int day, int hour, int minute,
			int second, int milliseconds, float latitude, float longitude, int altitude,
			int course, int speed)
	{
		DebugLogger.D5(logname, "SLAPIService.sendGPSStatusMessage2SLAPIClient()");
		boolean success = false;
		Integer clientKey = sLAPIClient;
		Messenger SLAPIClient = getClient(clientKey);
		if (SLAPIClient == null)
		{
			if (clientKey.intValue() == -1330787753)
			{
				DebugLogger.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(msgId));
			}
			else
			{
				DebugLogger.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else
		{
			Message msgToSend = Message.obtain(null, msgId);
			Bundle b = msgToSend.getData();

			switch (msgId)
			{
			case 319:			
				b.putInt("Year", year);
				b.putInt("Month", month);
				b.putInt("DayOfWeek", dayOfWeek);
				b.putInt("Day", day);
				b.putInt("Hour", hour);
				b.putInt("Minute", minute);
				b.putInt("Second", second);
				b.putInt("Milliseconds", milliseconds);
				b.putInt("GPSFix", gpsFix);
				b.putInt("NofSatellitesTracked", NofSatellitesTracked);
				b.putInt("NofSatellitesinView", NofSatellitesInView);
				b.putFloat("HDOP", hdop);
				b.putFloat("Latitude", latitude);
				b.putFloat("Longitude", longitude);
				b.putInt("Altitude", altitude);
				b.putInt("Course", course);
				b.putInt("Speed", speed);
				success = true;
				break;
			default:
				DebugLogger.D5(logname, "(UTCTime) is wrong signature for message " + 
						SLAPIMessageIds.MessageName(msgId));
				break;
			}

			if (success)
			{
				success = sendMessage(clientKey, SLAPIClient, msgToSend);
			}
		}
		return success;
	}
    
    /**
     * Always builds message 322, so it takes no message id. The waypoint array must hold four
     * floats per waypoint: numberOfWayPoints 3 needs WayPoints.length 12, or nothing is sent and
     * the result is false.
     */
    private boolean _sendRouteInfo2SLAPIClient(int sLAPIClient, int planningMode, int numberOfWayPoints, float[] WayPoints)
	{
		DebugLogger.D5(logname, "SLAPIService.sendRouteInfo2SLAPIClient()");
		boolean success = false;
		Integer clientKey = sLAPIClient;
		Messenger SLAPIClient = getClient(clientKey);
		if (SLAPIClient == null)
		{
			if (clientKey.intValue() == -1330787753)
			{
				DebugLogger.D5(logname, "Broadcast is not allowed for " + 
						SLAPIMessageIds.MessageName(322));
			}
			else
			{
				DebugLogger.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else if (WayPoints.length != numberOfWayPoints * 4)
		{
			DebugLogger.D5(logname, "Invalid number of waypoints: " + WayPoints.length + " vs. " + numberOfWayPoints);
		}
		else
		{
			// 322: route info message
			Message msgToSend = Message.obtain(null, 322);
			Bundle b = msgToSend.getData();

			b.putInt("PlanMode", planningMode);
			b.putFloatArray("WayPoints", WayPoints);
			{
				DebugLogger.D5(logname, "sendMessage(" + clientKey
						+ ")");
				success = sendMessage(clientKey, SLAPIClient, msgToSend);
			}
		}
		return success;
	}
    
    /**
     * Handles messages whose payload fits two ints. For the broadcast id, which has no Messenger,
     * hello and bye become HELLO_INTENT or BYE_INTENT broadcasts with no extras, so param1 and
     * param2 are dropped; these count as success, and every other id is refused.
     */
    private boolean _sendSimpleMessage2SLAPIClient(int sLAPIClient, int msgId, int param1, int param2)
	{
		DebugLogger.D5(logname, "SLAPIService.sendSimpleMessage2SLAPIClient(" + sLAPIClient + 
                ", " + msgId + 
                ", " + param1 + 
                ", " + param2 + ")");
		boolean success = false;
		Integer clientKey = sLAPIClient;
		Messenger SLAPIClient = getClient(clientKey);
		if (SLAPIClient == null)
		{
			if (clientKey.intValue() == -1330787753)
			{
				// Only hello (2) and bye (4) may be broadcast
				Intent broadcast = null;
				if (msgId == 2)
				{
					broadcast = new Intent(SLAPIService.HELLO_INTENT);
					success = true;
				}
				else if (msgId == 4)
				{
					broadcast = new Intent(SLAPIService.BYE_INTENT);
					success = true;
				}
				else
				{
					DebugLogger.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(msgId));
				}

				if (broadcast != null)
				{
					DebugLogger.D5(logname, "Broadcasting " + SLAPIMessageIds.MessageName(msgId));
					this.sendBroadcast(broadcast);
				}
			}
			else
			{
				DebugLogger.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else
		{
			// Most accepted ids carry the two params in arg1 and arg2, which need no Bundle.
			Message msgToSend = Message.obtain(null, msgId);

			switch (msgId)
			{
			case 2:
			case 4:
			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
			case 305:
			case 306:
			case 309:
			case 310:
			case 311:
			case 312:
			case 313:
				msgToSend.arg1 = param1;
				msgToSend.arg2 = param2;
				success = true;
				break;
			// For 307 and 308 the ints are float bit patterns. For example, param1 =
			// Float.floatToIntBits(47.5f) comes back as 47.5f under Latitude, while a plain int
			// such as 47 would decode to a tiny denormal float.
			case 307:
			case 308:
				// Coordinates arrive as raw float bits
				msgToSend.getData().putFloat("Latitude", Float.intBitsToFloat(param1));
				msgToSend.getData().putFloat("Longitude", Float.intBitsToFloat(param2));
				success = true;
				break;
			default:
				DebugLogger.D5(logname, "(int,int) is wrong signature for message " + 
						SLAPIMessageIds.MessageName(msgId));
				break;
			}

			if (success)
			{
				success = sendMessage(clientKey, SLAPIClient, msgToSend);
			}
		}

		return success;
	}
        
    /**
     * Accepts 314 and 315, putting the string under Address, and 325, putting the same argument
     * under Version; every other id is rejected.
     */
    private boolean _sendStringMessage2SLAPIClient(int sLAPIClient, int msgId, String address)
	{
		DebugLogger.D5(logname, "SLAPIService.sendStringMessage2SLAPIClient()");
		boolean success = false;
		Integer clientKey = sLAPIClient;
		Messenger SLAPIClient = getClient(clientKey);
		if (SLAPIClient == null)
		{
			if (clientKey.intValue() == -1330787753)
			{
				DebugLogger.D5(logname, "Broadcast is not allowed for " + 
						SLAPIMessageIds.MessageName(msgId));
			}
			else
			{
				DebugLogger.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else
		{
			Message msgToSend = Message.obtain(null, msgId);

			switch (msgId)
			{
			case 314:
			case 315:
				msgToSend.getData().putString("Address", address);
				success = true;
				break;
			case 325:
				msgToSend.getData().putString("Version", address);
				success = true;
				break;
			default:
				DebugLogger.D5(logname, "(String) is wrong signature for message " + 
						SLAPIMessageIds.MessageName(msgId));
				break;
			}

			if (success)
			{
				success = sendMessage(clientKey, SLAPIClient, msgToSend);
			}
		}
		return success;
	}
        
    /**
     * Accepts only id 320 and sends the eight date and time fields as Bundle ints, under the same
     * keys message 319 uses for its time part.
     */
    private boolean _sendUTCTimeMessage2SLAPIClient(int sLAPIClient,
			int msgId, 
			int year, int month, int dayOfWeek, int day, int hour, 
			int minute, int second, int milliseconds)
	{
		DebugLogger.D5(logname, "SLAPIService.sendUTCTimeMessage2SLAPIClient()");
		boolean success = false;
		Integer clientKey = sLAPIClient;
		Messenger SLAPIClient = getClient(clientKey);
		if (SLAPIClient == null)
		{
			if (clientKey.intValue() == -1330787753)
			{
				DebugLogger.D5(logname, "Broadcast is not allowed for " + SLAPIMessageIds.MessageName(msgId));
			}
			else
			{
				DebugLogger.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else
		{
			Message msgToSend = Message.obtain(null, msgId);
			Bundle b = msgToSend.getData();

			switch (msgId)
			{
			case 320:			
				b.putInt("Year", year);
				b.putInt("Month", month);
				b.putInt("DayOfWeek", dayOfWeek);
				b.putInt("Day", day);
				b.putInt("Hour", hour);
				b.putInt("Minute", minute);
				b.putInt("Second", second);
				b.putInt("Milliseconds", milliseconds);
				success = true;
				break;
			default:
				DebugLogger.D5(logname, "(UTCTime) is wrong signature for message " + 
						SLAPIMessageIds.MessageName(msgId));
				break;
			}

			if (success)
			{
				success = sendMessage(clientKey, SLAPIClient, msgToSend);
			}
		}
		return success;
	}
        
    /**
     * true calls IgoActivity.startInForeground(0); false moves the activity's task to the back
     * without finishing it. The result is always true.
     */
    private boolean _showHMI(boolean showHMI)
	{
		DebugLogger.D5(logname, "SLAPIService.showHMI()");
		if(showHMI)
			IgoActivity.startInForeground(0);
		else
			Application.getIgoActivity().moveTaskToBack(true);
		return true;
	}
    
    /**
     * Recognizes two fixed byte layouts. It reads the buffer in order and stops at the first
     * mismatch, returning false for anything else. The length must be 11 or 21 and byte 0 must be
     * 1 or 2, and byte 1 picks the layout. The result is true only if Application returned a
     * recognizer and it was called.
     */
    private boolean processASRCallback(byte[] asrCall) {
		boolean processed = false;
		ByteBuffer buf = ByteBuffer.wrap(asrCall);
		if (buf.capacity() != 11 && buf.capacity() != 21) {
			DebugLogger.D5(logname, "Incorrect capacity: it cannot be ASR callback " + buf.capacity());
		} else {
			byte reqType = buf.get();
			if (reqType != 0x01 && reqType != 0x02) {
				DebugLogger.D5(logname, "Incorrect req type " + reqType);
			} else {
				byte reqId = buf.get();
				if (reqId == 0x01) {
					// Layout 1: three 1 bytes, a 0, then 6 and 0. It consumes 8 bytes and leaves
					// any rest unread.
					if (buf.get() != 0x01 || buf.get() != 0x01 || buf.get() != 0x01) {
						DebugLogger.D5(logname, "Invalid req id: it cannot be cb_ASRListen()");
					} else if (buf.get() != 0x00) {
						DebugLogger.D5(logname, "Missing empty byte: it cannot be cb_ASRListen()");
					} else if (buf.get() != 0x06 || buf.get() != 0x00) {
						DebugLogger.D5(logname, "Invalid num of args: it cannot be cb_ASRListen()");
					} else {
						DebugLogger.D5(logname, "cb_ASRListen recognized");
						// With no recognizer the callback counts as unprocessed, so
						// _sendBytesMessage2SLAPIClient goes on to deliver the bytes to the client
						// itself.
						ASRRecognizer recognizer = Application.getASRRecognizer();
						if (recognizer != null) {
							recognizer.listen();
							processed = true;
						}
					}
				} else if (reqId == 0x02) {
					// Layout 2 reads exactly 21 bytes: 11 before the arguments, then 5 per
					// argument (a type byte of 1 or 2, a value byte and three zero bytes).
					if (buf.get() != 0x02 || buf.get() != 0x02 || buf.get() != 0x02) {
						DebugLogger.D5(logname, "Invalid req id: it cannot be cb_messageProcessed()");
					} else if (buf.get() != 0x00) {
						DebugLogger.D5(logname, "Missing empty byte: it cannot be cb_messageProcessed()");
					} else if (buf.get() != 0x06 || 
							   buf.get() != 0x02 || 
							   buf.get() != 0x00 || 
							   buf.get() != 0x00 || 
							   buf.get() != 0x00) {
						DebugLogger.D5(logname, "Invalid num of args: it cannot be cb_messageProcessed()");
					} else {
						byte processedMessageId  = 0;
						byte processedMessageRes = 0;
						byte reqTypeArg1 = buf.get();
						if (reqTypeArg1 != 0x01 && reqTypeArg1 != 0x02) {
							DebugLogger.D5(logname, "Invalid arg type 1: it cannot be cb_messageProcessed() " + reqTypeArg1);
						} else {
							// Only the value byte is kept, and the three bytes after it must be
							// zero, so only values that fit in one byte pass.
							processedMessageId = buf.get();

							if (buf.get() != 0x00 || buf.get() != 0x00 || buf.get() != 0x00) {
								DebugLogger.D5(logname, "Arg 1 is too big: it cannot be cb_messageProcessed()");
							} else {
								byte reqTypeArg2 = buf.get();
								if (reqTypeArg2 != 0x01 && reqTypeArg2 != 0x02) {
									DebugLogger.D5(logname, "Invalid arg type 2: it cannot be cb_messageProcessed()");
								} else {
									processedMessageRes = buf.get();

									if (buf.get() != 0x00 || buf.get() != 0x00 || buf.get() != 0x00) {
										DebugLogger.D5(logname, "Arg 2 is too big: it cannot be cb_messageProcessed()");
									} else {
										DebugLogger.D5(logname, "cb_messageProcessed recognized");
										ASRRecognizer recognizer = Application.getASRRecognizer();
										if (recognizer != null) {
											recognizer.messageProcessed(processedMessageId, processedMessageRes);
											processed = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return processed;
	}
    
    /*************************************************************************      internal methods     **********************************************************************/
    
    public void addClient(Integer clientKey, Messenger SLAPIClient)
	{
		// Replaces any Messenger already stored under the same id.
		mClients.put(clientKey, SLAPIClient);
	}

	protected void createMessenger()
	{
		// Each call builds a new Messenger; onBind calls it only while mMessenger is null.
		mMessenger = new Messenger(new IncomingHandler(this));
	}

	public Messenger getClient(Integer clientKey)
	{
		return mClients.get(clientKey);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		DebugLogger.D5(logname, "SLAPIService.onBind()");
		// The lock keeps concurrent binds from creating two Messengers, so every client gets the
		// same binder.
		synchronized (mLock) 
		{
			if (mMessenger == null)
			{
				createMessenger();
			}
		}
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate()
	{
		DebugLogger.D5(logname, "SLAPIService.onCreate()");
		// Publishing the instance here enables the static send methods; before onCreate they all
		// return false.
		instance = this;
		msgBoxBroadcastReceiver = new MsgBoxBroadcastReceiver();
		// With a null scheduler, onReceive runs on the main thread.
		registerReceiver(msgBoxBroadcastReceiver, 
				new IntentFilter(MSGBOX_INTENT), MSGBOX_PERMISSION, null);
	}

	@Override
	public void onDestroy()
	{
		DebugLogger.D5(logname, "SLAPIService.onDestroy()");
		// Cleared before unregistering, so static senders stop reaching a destroyed service.
		instance = null;
		if (msgBoxBroadcastReceiver != null)
			unregisterReceiver(msgBoxBroadcastReceiver);
	}

	public void removeClient(Integer clientKey)
	{
		mClients.remove(clientKey);
	}

	/**
	 * Sends 326 with the pressed button under Button. It returns nothing, so a failed send shows
	 * only as the client's removal from mClients.
	 */
	public void sendMessageBoxPressed(int clientId, int buttonId)
	{
		Integer clientKey = clientId;
		Messenger SLAPIClient = getClient(clientKey);
		if (SLAPIClient == null)
		{
			if (clientKey.intValue() == -1330787753)
			{
				DebugLogger.D5(logname, "Broadcast is not allowed for " + 
						SLAPIMessageIds.MessageName(326));
			}
			else
			{
				DebugLogger.D5(logname, "Invalid client id:" + clientKey);
			}
		}
		else
		{
			// 326: message box pressed
			Message msgToSend = Message.obtain(null, 326);

			Bundle b = msgToSend.getData();
			b.putInt("Button", buttonId);

			DebugLogger.D5(logname, "sendMessage(" + SLAPIMessageIds.MessageName(326) + "," + clientKey
					+ ")");
			sendMessage(clientKey, SLAPIClient, msgToSend);
		}
	}
    
    /*************************************************************************      static methods     **********************************************************************/

    public static boolean sendBytesMessage2SLAPIClient(int sLAPIClient,
			int msgId, byte[] msgBytes, int bytesCount) 
	{
		// Like every static sender, this works only between onCreate and onDestroy and returns
		// false outside that window. It runs the instance method on the caller's thread.
		DebugLogger.D5(logname, "sendBytesMessage2SLAPIClient(" + sLAPIClient + 
				"," + msgId + ",," + bytesCount + ")");
		boolean success = false;
		if (instance != null)
		{
			success = instance._sendBytesMessage2SLAPIClient(sLAPIClient, msgId, msgBytes);
		}
		else
		{
			DebugLogger.D5(logname, "SLAPIService is down");
		}
		return success;
	}
    
	public static boolean sendErrorMessage2SLAPIClient(int sLAPIClient,
			int msgId, int originalMessageId, int errorCode, String errorMsg)
	{
		boolean success = false;
		if (instance != null)
		{
			success = instance._sendErrorMessage2SLAPIClient(sLAPIClient, msgId, 
					originalMessageId, errorCode, errorMsg);
		}
		else
		{
			DebugLogger.D5(logname, "SLAPIService is down");
		}
		return success;
	}

    /**
     * msgId must be 319, or the instance method rejects it and returns false.
     */
    public static boolean sendGPSStatusMessage2SLAPIClient(
            int sLAPIClient,
            int msgId, 
            int gpsFix,
            int NofSatellitesTracked,
            int NofSatellitesInView,
            float hdop,
            int year,
            int month,
            int dayOfWeek,
            int day, 
            int hour, 
            int minute, 
            int second, 
            int milliseconds,
            float latitude, 
            float longitude, 
            int altitude,
            int course, 
            int speed)
    {
        DebugLogger.D5(logname, "sendGPSStatusMessage2SLAPIClient");
        boolean success = false;
        if (instance != null) {
            success = instance._sendGPSStatusMessage2SLAPIClient(sLAPIClient,
                msgId, gpsFix,
                NofSatellitesTracked, NofSatellitesInView, hdop,
                year, month, dayOfWeek, day, hour, minute, second, milliseconds,
                latitude, longitude, altitude, course, speed);
        }
        else {
            DebugLogger.D5(logname, "SLAPIService is down");
        }
        return success;
    }

    /**
     * Messenger.send throws RemoteException when the receiving side is gone. The client is then
     * forgotten, so later sends to that id fail as invalid until addClient stores it again.
     */
    private boolean sendMessage(Integer clientKey, Messenger SLAPIClient, Message msg)
	{
		boolean success = true;
		DebugLogger.D5(logname, "Sending message to " + clientKey);
		try
		{
			SLAPIClient.send(msg);
		}
		catch (RemoteException e)
		{
			DebugLogger.D5(logname, "Removing dead client with Id " + clientKey);
			mClients.remove(clientKey);
			success = false;
		}
		return success;
	}

    public static boolean sendRouteInfo2SLAPIClient(
            int sLAPIClient,
            int planningMode,
            int numberOfWayPoints,
            float[] WayPoints)
    {
        // numberOfWayPoints is checked downstream against the array length, which must be four
        // times it.
        DebugLogger.D5(logname, "sendRouteInfo2SLAPIClient(" + sLAPIClient + 
                "," + planningMode + 
                "," + numberOfWayPoints + ")");
        boolean success = false;
        if (instance != null) {
            success = instance._sendRouteInfo2SLAPIClient(
                sLAPIClient,
                planningMode,
                numberOfWayPoints,
                WayPoints);
        }
        else {
            DebugLogger.D5(logname, "SLAPIService is down");
        }
        return success;
    }

    /**
     * param1 and param2 are passed unchanged; for 307 and 308 they must already be float bit
     * patterns.
     */
    public static boolean sendSimpleMessage2SLAPIClient(
            int sLAPIClient, final int msgId, final int param1,
            final int param2)
    {
        boolean success = false;
        if (instance != null) {
            success = instance._sendSimpleMessage2SLAPIClient(sLAPIClient, msgId, param1, param2);
        }
        else {
            DebugLogger.D5(logname, "SLAPIService is down");
        }
        return success;
    }

    /**
     * The string becomes the payload under Address or Version, depending on msgId.
     */
    public static boolean sendStringMessage2SLAPIClient(
            int sLAPIClient, final int msgId, final String address)
    {
        boolean success = false;
        if (instance != null) {
            success = instance._sendStringMessage2SLAPIClient(sLAPIClient, msgId, address);
        }
        else {
            DebugLogger.D5(logname, "SLAPIService is down");
        }
        return success;
    }

    /**
     * Only message 320 is accepted downstream.
     */
    public static boolean sendUTCTimeMessage2SLAPIClient(int sLAPIClient,
			int msgId, 
			int year, int month,  int dayOfWeek, int day, int hour, 
			int minute, int second, int milliseconds)
	{
		boolean success = false;
		if (instance != null)
		{
			success = instance._sendUTCTimeMessage2SLAPIClient(sLAPIClient, msgId,
					year, month, dayOfWeek, day, hour, 
					minute, second, milliseconds);
		}
		else
		{
			DebugLogger.D5(logname, "SLAPIService is down");
		}
		return success;
	}
    
	/**
	 * Returns false only when the service is down, since _showHMI always returns true.
	 */
	public static boolean showHMI(boolean showHMI)
	{
		boolean success = false;
		if (instance != null)
		{
			success = instance._showHMI(showHMI);
		}
		else
		{
			DebugLogger.D5(logname, "SLAPIService is down");
		}
		return success;
	}
}
