package com.cyvotor.igo.javaclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the calls the engine stand-in received, and functors called as the engine calls them. */
public final class EngineCalls {
	private EngineCalls() {
	}

	/** A content provider of the device: it holds nothing, and a test's subclass answers what the test uses. */
	public abstract static class QueryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The decoded arguments of every callIgo/callUI of the named function so far. */
	public static List<Object[]> of(String name) {
		List<Object[]> r = new ArrayList<>();
		for (Object[] c : NNG.received("callIgo"))
			if (name.equals(c[0]))
				r.add((Object[]) c[1]);
		return r;
	}

	/** Idles until the named function arrived more than before times; its last arguments. */
	public static Object[] await(String name, int before) {
		Host.idleUntil(() -> of(name).size() > before);
		List<Object[]> l = of(name);
		return l.get(l.size() - 1);
	}

	/**
	 * Calls the functor with a count and the typed arguments, as the engine does; the returned
	 * values decoded (int, bool, string), or null when it returned nothing.
	 */
	public static Object[] call(String functor, Object... args) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AndroidGo.AndroidGoOutputStream out = new AndroidGo.AndroidGoOutputStream(bytes);
		out.writeShort(args.length);
		for (Object a : args)
			out.writeSupportedObject(a);
		ByteArrayRegion r = AndroidGo.getInstance().callFunctor(functor, new ByteArrayInputStream(bytes.toByteArray()));
		if (r == null)
			return null;
		// The reply starts with a short count, then two bytes per value that are skipped.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
		Object[] values = new Object[in.readShort()];
		in.skipBytes(values.length * 2);
		for (int i = 0; i < values.length; i++) {
			// Type 0 is an int and type 1 a boolean. Any other type is a short length followed by
			// that many UTF-8 bytes.
			int type = in.readByte();
			if (type == 0)
				values[i] = in.readInt();
			else if (type == 1)
				values[i] = in.readBoolean();
			else {
				byte[] s = new byte[in.readShort()];
				in.readFully(s);
				values[i] = new String(s, "UTF-8");
			}
		}
		return values;
	}
}
