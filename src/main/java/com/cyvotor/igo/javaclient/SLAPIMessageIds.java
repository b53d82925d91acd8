package com.cyvotor.igo.javaclient;

/**
 * Readable names of the SLAPI message ids for the log, after what IncomingHandler and
 * SLAPIService carry in each; an id they do not handle is shown as its number.
 */
public class SLAPIMessageIds {

	public static String MessageName(int msgId) {
		String name;
		// Both bounds are inclusive: 100 and 120 are SIMPLE.
		if (msgId >= 100 && msgId <= 120) {
			// simple messages without parameters
			name = "SIMPLE";
		} else {
			switch (msgId) {
			case 1: name = "CONNECT"; break;
			case 2: name = "HELLO"; break;
			case 3: name = "DISCONNECT"; break;
			case 4: name = "BYE"; break;
			case 201: name = "NAME_ADDRESS"; break;
			case 202: name = "NAME_POSITION"; break;
			case 203: name = "ADDRESS"; break;
			case 204: name = "PATH"; break;
			case 205: name = "PLAN_TO_ADDRESS"; break;
			case 206: name = "PLAN_TO_POSITION"; break;
			case 207: name = "MARKER"; break;
			// 203 and 208 share the name ADDRESS; the number in brackets tells them apart.
			case 208: name = "ADDRESS"; break;
			case 209: name = "NOT_IMPLEMENTED"; break;
			case 210:
			case 214:
			case 215:
			case 216:
			case 217:
			case 218:
			case 219:
			case 221: name = "BYTES"; break;
			case 211: name = "ORDERED_ADDRESS"; break;
			case 212: name = "ORDERED_POSITION"; break;
			case 213: name = "ZOOM_TO_POSITION"; break;
			case 220: name = "MESSAGE_BOX"; break;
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
			case 313: name = "SIMPLE_REPLY"; break;
			case 307:
			case 308: name = "POSITION_REPLY"; break;
			case 314:
			case 315: name = "ADDRESS_REPLY"; break;
			case 318: name = "ERROR"; break;
			case 319: name = "GPS_STATUS"; break;
			case 320: name = "UTC_TIME"; break;
			case 322: name = "ROUTE_INFO"; break;
			case 323: name = "ASR_CALLBACK"; break;
			case 324: name = "ASR_REPLY"; break;
			case 325: name = "VERSION"; break;
			case 326: name = "MESSAGE_BOX_PRESSED"; break;
			// An unknown id returns its bare number without brackets: 999 gives 999, while 205
			// gives PLAN_TO_ADDRESS(205).
			default: return Integer.toString(msgId);
			}
		}
		return name + "(" + msgId + ")";
	}
}
