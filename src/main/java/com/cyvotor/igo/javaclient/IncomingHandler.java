/*
 * Routes Messenger messages from bound clients to the NNG send calls. A client is keyed by the
 * hash code of its replyTo Messenger: message 1 registers it with the service, message 3 removes
 * it, and every other id is forwarded only for a registered client. Ids 100 to 120 pass only arg1
 * and arg2. Ids from 201 unpack named Bundle entries into a fixed parameter list or send a raw
 * byte array, while 220 opens an alert in the application. The service is held weakly, and once it
 * is gone every message is logged and dropped.
 */
package com.cyvotor.igo.javaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;

public class IncomingHandler extends Handler {
	private static final String logname = "IncomingHandler";

	/**
	 * Weak so that queued messages do not keep the service alive; get() returns null once it has
	 * been collected.
	 */
	protected WeakReference<SLAPIService> mService;
	
	public IncomingHandler(SLAPIService theService) {
        mService = new WeakReference<SLAPIService>(theService);
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		SLAPIService theService = mService.get();
		if( theService == null) {
			DebugLogger.D2(logname, "SLAPIService is not available!");
		} else {
			handleMessage(theService, msg);
		}
	}

	private void handleMessage(SLAPIService theService, Message msg) {
       // The id depends on the replyTo Messenger, so msg.replyTo must be set (a null replyTo
       // throws here) and a client must keep using the same Messenger to be recognised.
       int clientId = msg.replyTo.hashCode();
        DebugLogger.D5(logname, "SLAPIService.handleMessage(" +  msg.replyTo.hashCode() + "," + SLAPIMessageIds.MessageName(msg.what) + ")");

        // get the message data from the SLAPI API
        Bundle data = msg.getData();

        // get target iGO window handle, if it is cached already
        Messenger client = theService.getClient(clientId);

        // if this is a connect message we need to create the connection
        if ( msg.what == 1 ) {
        	// A repeated connect from an id that is already registered is neither re-registered
        	// nor forwarded, but it still returns here.
        	if ( client == null) {
        		Messenger messenger  = msg.replyTo;
        		DebugLogger.D5(logname, "Register client with Id " + clientId);
        		theService.addClient(clientId, messenger);
        		NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1, msg.arg2);
        	}
        	return ;
        }

        // if a known client is disconnecting then clean up needed
        if ( msg.what == 3 && client != null ) {
        	DebugLogger.D5(logname, "Disconnect client with Id " + clientId);
        	theService.removeClient(clientId);
        	NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1, msg.arg2);
        	return ;
        }

        // need the target iGO window => connected?
        if ( client == null){
            DebugLogger.D2(logname, "Client is null!");
            return ;
        }

        // MessageId 100..120 => simple message without parameters, just message id in the msg.what
        // MessageId 201.. => complex message, msg.what contains SLAPI message, but additional parameters are taken from the data bundle.

       switch(msg.what) {
           case 100:
           case 101:
           case 102:
           case 103:
           case 104:
           case 105:
           case 106:
           case 107:
           case 108:
           case 109:
           case 110:
           case 111:
           case 112:
           case 113:
           case 114:
           case 115:
           case 116:
           case 117:
           case 118:
           case 119:
           case 120:
        	   // arg1 and arg2 go through unchanged, and a true result from the send call is
        	   // logged as a failure.
        	   if(NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1, msg.arg2)) {
                   DebugLogger.D2(logname, "SLAPI call : " + SLAPIMessageIds.MessageName(msg.what)  + " failed!");
        	   }
        	   break;
           
           // BEGINING of specially handled message IDs        	   
           case 201:
        	   // Every complex case fills the same slots: client id, message id, three ints, two
        	   // floats and two strings, with unused slots given 0, 0f or "". A missing Bundle key
        	   // yields 0, 0f or null from the Bundle getters.
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0f, 0f, data.getString("Name"), data.getString("Address"));
        	   break;
        	   
           case 202:
        	   // For example, a Bundle with Latitude 47.5, Longitude 19.0 and Name "Home" sends
        	   // 47.5f and 19.0f in the float slots and "Home" as the first string.
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, data.getFloat("Latitude"), data.getFloat("Longitude"), data.getString("Name"), "");
        	   break;
        	   
           case 203:
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0f, 0f, data.getString("Address"), "");
        	   break;	   
        	   
           case 204:
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0f, 0f, data.getString("Path"), "");
        	   break;
        	   
           case 205:
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, data.getInt("PlanMode"), 0, 0, 0f, 0f, data.getString("Address"), "");
        	   break;
        	   
           case 206:
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, data.getInt("PlanMode"), 0, 0, data.getFloat("Latitude"), data.getFloat("Longitude"), "", "");        	   
        	   break;
        	   
           case 207:
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, data.getInt("MarkerId"), 0, 0, data.getFloat("Latitude"), data.getFloat("Longitude"), data.getString("Category"), data.getString("Label"));        	   
        	   break;
        	   
           case 208:
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0f, 0f, data.getString("Address"), "");
        	   break;
        	   
           case 209:
        	   DebugLogger.D5(logname, "Message id " + SLAPIMessageIds.MessageName(msg.what) + " is not yet implemented");
        	   break;

           case 210:
        	   // If the Bytes entry is missing, nothing is sent and only a log line is written.
        	   byte[] bytes = data.getByteArray("Bytes");
        	   if(bytes != null) {
             	   NNG.sendBytesSLAPIMessage2iGO(clientId, msg.what, bytes, bytes.length);        		   
        	   } else {
            	   DebugLogger.D5(logname, "Message id " + SLAPIMessageIds.MessageName(msg.what) + " is not yet implemented");           		   
        	   }
        	   break;
        	   
           case 211:
        	   // Order falls back to -1 when absent, whereas the other int keys fall back to 0.
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, data.getInt("Order", -1), 0, 0, 0f, 0f, data.getString("Address"), "");
        	   break;
        	   
           case 212:
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, data.getInt("Order", -1), 0, 0, data.getFloat("Latitude"), data.getFloat("Longitude"), "", "");
        	   break;
        	   
           case 213:
        	   NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, data.getInt("ZoomLevel"), 0, 0, data.getFloat("Latitude"), data.getFloat("Longitude"), "", "");
        	   break;
        	   
           case 214:
           case 215:
           case 216:
           case 217:
           case 218:
           case 219:
           case 221:
               // Reuses the bytes variable declared under case 210, which is in scope for the
               // whole switch block and is assigned again here.
               bytes = data.getByteArray("Bytes");
               if(bytes != null) {
        	       NNG.sendBytesSLAPIMessage2iGO(clientId, msg.what, bytes, bytes.length);
               } else {
            	   DebugLogger.D5(logname, "Message id " + SLAPIMessageIds.MessageName(msg.what) + ": 'Bytes' entry is not set");
               }        	   
        	   break;
        	   
           case 220:
        	   String button1 = data.getString("Button1");
        	   int timeOut = data.getInt("Timeout", 0);

        	   // Buttons are read in order: Button2 is read only if Button1 exists, and Button3
        	   // only if Button2 does, so a later button without the earlier one is ignored.
        	   String button2 = null, button3 = null;
        	   if(button1 != null) {
        		 button2 = data.getString("Button2");
        		 if (button2 != null) {
      	 	        button3 = data.getString("Button3");  
        		 }
        	   }
   	           // Not forwarded: the application shows the alert and gets the client id and
   	           // MSGBOX_INTENT. Timeout defaults to 0.
   	           Application.anApplication.alert(data.getString("Message"), clientId, SLAPIService.MSGBOX_INTENT, timeOut, button1, button2, button3);
   	           break;
        	   
           default:
        	   DebugLogger.D2(logname, "Message id " + SLAPIMessageIds.MessageName(msg.what) + " is invalid or not implemented");
              // Unknown ids are logged and then handed to the base Handler.
              super.handleMessage(msg);
              break;
        }
	}
}
