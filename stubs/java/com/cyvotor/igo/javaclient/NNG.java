package com.cyvotor.igo.javaclient;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.Batch;
import com.cyvotor.igo.javaclient.androidgo.IgoModel;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.program.ProgramPhases;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * STAND-IN for the native navigation engine library (the engine's Java face, whose methods were
 * native). Not the engine: it keeps what it is given, answers from that (a fresh engine's empty
 * state otherwise), and drives the Java side the way the engine does from its own thread. It makes
 * no licence decision and grants nothing. What arrived can be read through received()/last().
 */
public final class NNG {

	private static final String logname = "NNG";

	// Engine statuses, in the order the engine passes them (ServerRunner.isStopping relies on it)
	public static final int NNG_ENGINE_CREATED = 0;
	public static final int NNG_ENGINE_STARTING = 100;
	public static final int NNG_ENGINE_RESTARTING = 200;
	public static final int NNG_ENGINE_JUSTENTERINGMAINLOOP = 300;
	public static final int NNG_ENGINE_ALMOST_STARTED = 400;
	public static final int NNG_ENGINE_STARTED = 500;
	public static final int NNG_ENGINE_SETTING_FOCUS = 510;
	public static final int NNG_ENGINE_SET_FOCUS = 520;
	public static final int NNG_ENGINE_LOSING_FOCUS = 530;
	public static final int NNG_ENGINE_LOST_FOCUS = 540;
	public static final int NNG_ENGINE_JUSTLEAVINGMAINLOOP = 600;
	public static final int NNG_ENGINE_STOPPING = 700;
	public static final int NNG_ENGINE_STOPPED = 800;
	public static final int NNG_ENGINE_DESTROYED = 900;

	public static int[] intParams = new int[8];

	public static volatile boolean javaPainting = false;

	public static class ImproperContent extends Exception {
		public ImproperContent(String path) {
			super(path);
		}
	}

	public static class MajMinNumbers {
		public boolean valid;
		public int major;
		public int minor;
	}

	private static final Map<String, List<Object[]>> sReceived = new HashMap<String, List<Object[]>>();
	private static final Map<String, byte[]> sModel = new HashMap<String, byte[]>();

	private static volatile boolean sIntroEnded = false;
	private static volatile boolean sSuspended = false;
	private static volatile Location sLastLocation = null;
	private static volatile int[] sBuffer = null;
	private static volatile EngineThread sEngine = null;

	private NNG() {
	}

	/**
	 * The arguments of every call of the named method so far, in arrival order (callIgo: the
	 * function name, the decoded arguments and the ui flag).
	 */
	public static List<Object[]> received(String method) {
		synchronized (sReceived) {
			List<Object[]> l = sReceived.get(method);
			return l == null ? new ArrayList<Object[]>() : new ArrayList<Object[]>(l);
		}
	}

	/** The arguments of the last call of the named method, or null. */
	public static Object[] last(String method) {
		List<Object[]> l = received(method);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private static void keep(String method, Object... args) {
		synchronized (sReceived) {
			List<Object[]> l = sReceived.get(method);
			if (l == null) {
				l = new ArrayList<Object[]>();
				sReceived.put(method, l);
			}
			l.add(args);
		}
	}

	// ---------- library load and engine life ----------------------------------

	/**
	 * The library load: the native init installs the data when the bundled sentinel differs from
	 * the installed one.
	 */
	public static void reInit() {
		android.content.res.Resources resources = Application.anApplication.getResources();
		if (!Application.sentinelMatch(resources)) {
			try {
				Exception e = DataInstaller.RebuildDataDir(resources, true);
				if (e != null) {
					DebugLogger.D2(logname, "RebuildDataDir", e);
				}
			} catch (Exception e) {
				DebugLogger.D1(logname, "RebuildDataDir failed", e);
			}
		}
		Application.NNG_FullyLoaded = true;
	}

	public static boolean StartEngine() {
		EngineThread t = new EngineThread();
		sEngine = t;
		t.start();
		return true;
	}

	public static void StopEngine() {
		EngineThread t = sEngine;
		if (t == null) {
			return;
		}
		t.stopRequested = true;
		synchronized (t) {
			t.notifyAll();
		}
		if (Thread.currentThread() != t) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		sEngine = null;
	}

	public static void Suspend() {
		ServerRunner.EngineStatus(NNG_ENGINE_LOSING_FOCUS);
		sSuspended = true;
		ServerRunner.EngineStatus(NNG_ENGINE_LOST_FOCUS);
	}

	public static void Resume() {
		ServerRunner.EngineStatus(NNG_ENGINE_SETTING_FOCUS);
		sSuspended = false;
		ServerRunner.EngineStatus(NNG_ENGINE_SET_FOCUS);
	}

	public static boolean IsIntroEnded() {
		return sIntroEnded;
	}

	public static void SetIntroEnded(boolean ended) {
		sIntroEnded = ended;
	}

	/**
	 * The engine's own thread: it starts up, then runs the Java tasks queued for the iGO main
	 * thread and paints frames until asked to stop.
	 */
	private static final class EngineThread extends Thread {
		volatile boolean stopRequested = false;

		EngineThread() {
			super("NNG engine");
			setDaemon(true);
		}

		@Override
		public void run() {
			ProgramPhases phases = ProgramPhases.getInstance();
			sSuspended = false;
			ServerRunner.EngineStatus(NNG_ENGINE_STARTING);
			phases.setPhase(ProgramPhases.Phase.STARTUP);
			ServerRunner.EngineStatus(NNG_ENGINE_JUSTENTERINGMAINLOOP);
			ServerRunner.EngineStatus(NNG_ENGINE_ALMOST_STARTED);
			phases.setPhase(ProgramPhases.Phase.INTROSCREEN);
			SetIntroEnded(true);
			try {
				// no arguments: a count of 0
				AndroidGo.getInstance().callFunctor("android.onGuiSurfaceCreated", new ByteArrayInputStream(new byte[2]));
			} catch (IOException e) {
				DebugLogger.D1(logname, "android.onGuiSurfaceCreated", e);
			}
			ServerRunner.EngineStatus(NNG_ENGINE_STARTED);

			Method logic = null;
			try {
				logic = AndroidGo.class.getDeclaredMethod("onIgoMainThreadLogic");
				logic.setAccessible(true);
			} catch (NoSuchMethodException e) {
				DebugLogger.D1(logname, "onIgoMainThreadLogic", e);
			}
			while (!stopRequested) {
				try {
					if (logic != null) {
						logic.invoke(null);
					}
					if (!sSuspended) {
						paint();
					}
				} catch (Exception e) {
					DebugLogger.D1(logname, "engine loop", e);
				}
				synchronized (this) {
					if (!stopRequested) {
						try {
							wait(100);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}
			ServerRunner.EngineStatus(NNG_ENGINE_JUSTLEAVINGMAINLOOP);
			ServerRunner.EngineStatus(NNG_ENGINE_STOPPING);
			phases.setPhase(ProgramPhases.Phase.NO_MORE_INPUT);
			ServerRunner.EngineStatus(NNG_ENGINE_STOPPED);
		}

		/**
		 * One frame: a plain colour with a mark where the last position falls (longitude across,
		 * latitude down).
		 */
		private void paint() {
			IMapView v = Application.getMapView();
			if (v == null || !v.BeginPaint()) {
				return;
			}
			int w = v.get_Width();
			int h = v.get_Height();
			int[] buf = sBuffer;
			if (buf != null && w > 0 && h > 0) {
				int n = Math.min(buf.length, w * h);
				for (int i = 0; i < n; i++) {
					buf[i] = 0xFF5C8A3C;
				}
				Location loc = sLastLocation;
				if (loc != null) {
					int mx = (int) ((loc.getLongitude() + 180.0) / 360.0 * (w - 1));
					int my = (int) ((90.0 - loc.getLatitude()) / 180.0 * (h - 1));
					for (int y = Math.max(0, my - 3); y <= Math.min(h - 1, my + 3); y++) {
						for (int x = Math.max(0, mx - 3); x <= Math.min(w - 1, mx + 3); x++) {
							if (y * w + x < n) {
								buf[y * w + x] = 0xFFD02020;
							}
						}
					}
				}
			}
			v.EndPaint(w, h);
			v.onPaintCallback(w, h, 0, 0, w, h);
		}
	}

	public static void setBuffer888(int[] buffer) {
		sBuffer = buffer;
	}

	public static void SendFirstFrameEvent() {
		keep("SendFirstFrameEvent");
	}

	public static void setWaitInfinitely(boolean wait) {
		keep("setWaitInfinitely", wait);
	}

	public static void SetJavaFreeMemory(int freeMemory) {
		keep("SetJavaFreeMemory", freeMemory);
	}

	public static void garbageCollect(int wantedMemory, boolean force) {
		keep("garbageCollect", wantedMemory, force);
	}

	public static void SetDeviceId(String deviceId) {
		keep("SetDeviceId", deviceId);
	}

	// ---------- AndroidGo calls, model and sys config -------------------------

	/**
	 * Keeps the call with its decoded arguments and reports success to the callback and the
	 * batch. UI calls carry no offset table after the count.
	 */
	public static boolean callIgo(String name, AndroidGo.IActionSucceeded callback, byte[] args, int size, Batch batch, boolean isUi, boolean sync) {
		Object[] decoded = null;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(args, 0, size));
			int count = in.readShort();
			if (!isUi) {
				in.skipBytes(count * 2);
			}
			decoded = new Object[count];
			for (int i = 0; i < count; i++) {
				decoded[i] = readObject(in);
			}
		} catch (IOException e) {
			DebugLogger.D2(logname, "callIgo " + name + ": undecodable arguments", e);
		}
		keep("callIgo", name, decoded, isUi);
		if (callback != null) {
			callback.actionSucceeded(name, true);
		}
		if (batch != null) {
			batch.taskCompleted(true);
		}
		return true;
	}

	/** An unset path answers its type's zero value. */
	public static byte[] queryModelValue(IgoModel<?> model, String path, byte type) {
		synchronized (sModel) {
			byte[] value = sModel.get(path);
			if (value != null) {
				return value.clone();
			}
		}
		// the type code followed by zeros decodes as the zero value of every type
		byte[] zero = new byte[9];
		zero[0] = type;
		return zero;
	}

	public static void setModelValue(IgoModel<?> model, String path, byte[] value, int size) {
		synchronized (sModel) {
			sModel.put(path, Arrays.copyOf(value, size));
		}
	}

	/** Answers from Config (the same sys.txt) in the default's type, else with the default. */
	public static byte[] getFromSysConfig(String namespace, String key, byte[] defaultValue, int size) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(defaultValue, 0, size));
			int type = in.readByte();
			Object def = readObject(new DataInputStream(new ByteArrayInputStream(defaultValue, 0, size)));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(type);
			switch (type) {
				case TYP_INT:
					out.writeInt(Config.getInt(namespace, key, (Integer) def));
					break;
				case TYP_BOOL:
					out.writeBoolean(Config.getBool(namespace, key, (Boolean) def));
					break;
				case TYP_QWORD:
					out.writeLong(Config.getLong(namespace, key, (Long) def));
					break;
				case TYP_CSTRING:
				case TYP_WSTRING: {
					byte[] s = Config.getString(namespace, key, (String) def)
							.getBytes(type == TYP_CSTRING ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
					out.writeShort(s.length);
					out.write(s);
					break;
				}
				default:
					return Arrays.copyOf(defaultValue, size);
			}
			out.flush();
			return bytes.toByteArray();
		} catch (Exception e) {
			DebugLogger.D2(logname, "getFromSysConfig " + namespace + "." + key, e);
			return Arrays.copyOf(defaultValue, size);
		}
	}

	// wire type codes (AndroidGo.ArgumentTypes ordinals)
	private static final int TYP_INT = 0;
	private static final int TYP_BOOL = 1;
	private static final int TYP_DOUBLE = 2;
	private static final int TYP_CSTRING = 3;
	private static final int TYP_WSTRING = 4;
	private static final int TYP_QWORD = 5;
	private static final int TYP_GCOOR = 6;
	private static final int TYP_TIMETYPE = 7;
	private static final int TYP_DATETYPE = 8;
	private static final int TYP_BUFFER = 11;

	private static Object readObject(DataInputStream in) throws IOException {
		int type = in.readByte();
		switch (type) {
			case TYP_INT:
				return in.readInt();
			case TYP_BOOL:
				return in.readBoolean();
			case TYP_DOUBLE:
				return Double.longBitsToDouble(in.readLong());
			case TYP_CSTRING:
			case TYP_WSTRING: {
				byte[] s = new byte[in.readShort()];
				in.readFully(s);
				return new String(s, type == TYP_CSTRING ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
			}
			case TYP_QWORD:
				return in.readLong();
			case TYP_GCOOR:
				return new GCoor(in);
			case TYP_TIMETYPE:
				return new TimeType(in.readInt());
			case TYP_DATETYPE: {
				int year = in.readShort();
				int month = in.readByte();
				return new DateType(year, month, in.readByte());
			}
			case TYP_BUFFER: {
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return b;
			}
		}
		throw new IOException("type " + type);
	}

	// ---------- positions, GPS, input ------------------------------------------

	public static void GpsConnect(boolean connected) {
		keep("GpsConnect", connected);
	}

	public static void GpsLost() {
		keep("GpsLost");
	}

	public static void GpsEnabled() {
		keep("GpsEnabled");
	}

	public static void GpsDenied() {
		keep("GpsDenied");
	}

	public static void onLocationChanged(Location loc) {
		sLastLocation = loc;
		keep("onLocationChanged", loc);
	}

	public static void onNmeaReceived(long timestamp, String sentence) {
		keep("onNmeaReceived", timestamp, sentence);
	}

	public static void onSatellitesChanged() {
		keep("onSatellitesChanged");
	}

	/** True while the last GPS fix moves. */
	public static boolean isOnTheRoad() {
		Location loc = sLastLocation;
		return loc != null && loc.getSpeed() > 0;
	}

	public static void KeyDown(int code) {
		keep("KeyDown", code);
	}

	public static void KeyUp(int code) {
		keep("KeyUp", code);
	}

	public static void SendTouch(int pointerIndex, int action, int x, int y, long when) {
		keep("SendTouch", pointerIndex, action, x, y, when);
	}

	public static void OrientationChanged(int orientation) {
		keep("OrientationChanged", orientation);
	}

	public static void SendTimeChangedEvent() {
		keep("SendTimeChangedEvent");
	}

	public static void Sound_Finished(boolean played, int bufferId, int count, int[] controlBufferIds) {
		keep("Sound_Finished", played, bufferId, count, controlBufferIds);
	}

	public static void putHttpBuffer(int requestHandle, byte[] content, int dataLength) {
		keep("putHttpBuffer", requestHandle, content, dataLength);
	}

	// ---------- SLAPI -------------------------------------------------------

	/**
	 * Answers a connect (1) with hello (2). True would report a failure, as IncomingHandler reads
	 * it.
	 */
	public static boolean sendSimpleSLAPIMessage2iGO(int client, int msgId, int param1, int param2) {
		keep("sendSimpleSLAPIMessage2iGO", client, msgId, param1, param2);
		if (msgId == 1) {
			SLAPIService.sendSimpleMessage2SLAPIClient(client, 2, 0, 0);
		}
		return false;
	}

	public static void sendComplexSLAPIMessage2iGO(int client, int msgId, int param1, int param2, int param3,
			float lat, float lon, String text1, String text2) {
		keep("sendComplexSLAPIMessage2iGO", client, msgId, param1, param2, param3, lat, lon, text1, text2);
	}

	public static void sendBytesSLAPIMessage2iGO(int client, int msgId, byte[] bytes, int length) {
		keep("sendBytesSLAPIMessage2iGO", client, msgId, bytes, length);
	}

	// ---------- helpers the library did in native code -------------------------

	/** Makes link (under the server folder) a symbolic link to target. */
	public static boolean RecreateSoftlink(String target, String link) {
		try {
			Path p = Paths.get(Config.serverFolder, link);
			Files.deleteIfExists(p);
			Files.createSymbolicLink(p, Paths.get(target));
			return true;
		} catch (Exception e) {
			DebugLogger.D2(logname, "RecreateSoftlink " + link + " -> " + target, e);
			return false;
		}
	}

	/** Reads major:minor from /sys/class/block/<name>/dev; not valid when that is not there. */
	public static MajMinNumbers GetBlockDeviceMajMin(String device) {
		MajMinNumbers ret = new MajMinNumbers();
		try {
			String dev = new String(Files.readAllBytes(Paths.get("/sys/class/block", new File(device).getName(), "dev"))).trim();
			String[] parts = dev.split(":");
			ret.major = Integer.parseInt(parts[0]);
			ret.minor = Integer.parseInt(parts[1]);
			ret.valid = true;
		} catch (Exception e) {
			ret.valid = false;
		}
		return ret;
	}

	/** The image file at path, or null. */
	public static Drawable loadImageAsDrawable(String path) {
		return Drawable.createFromPath(path);
	}

	/** level is the engine's debug level: 1 and 2 errors, 3 warnings, 4 info, 5 debug. */
	public static void log(int level, String name, String msg) {
		int[] priority = { Log.DEBUG, Log.ERROR, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG };
		Log.println(level >= 1 && level <= 5 ? priority[level] : Log.DEBUG, name, msg);
	}
}
