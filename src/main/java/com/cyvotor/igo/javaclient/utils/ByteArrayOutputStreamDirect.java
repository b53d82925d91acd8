package com.cyvotor.igo.javaclient.utils;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its internal array without copying it.
 */
public class ByteArrayOutputStreamDirect extends ByteArrayOutputStream {

	/**
	 * Only buffer[0..size) holds written data; the bytes after it are spare capacity of the
	 * stream.
	 */
	public static class ByteArrayRegion {
		public byte[] buffer;
		public int size;

		public ByteArrayRegion(byte[] buffer, int size) {
			this.buffer = buffer;
			this.size = size;
		}
	}

	public ByteArrayOutputStreamDirect() {
		super();
	}

	public ByteArrayOutputStreamDirect(int size) {
		super(size);
	}

	/**
	 * The live array (only its first size bytes are written); later writes may replace it.
	 */
	public synchronized ByteArrayRegion getBuffer() {
		// Shares the array rather than copying it, so it is valid only until the next write.
		return new ByteArrayRegion(buf, count);
	}
}
