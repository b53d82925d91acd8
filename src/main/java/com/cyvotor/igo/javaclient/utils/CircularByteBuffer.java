package com.cyvotor.igo.javaclient.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A byte pipe between a writer and a reader thread. Reads block until data arrives or the output
 * is closed. With a capacity, writes block while the buffer is full; the infinite form grows, so
 * its writes never block. close() releases both ends: reads then end, writes fail.
 */
public class CircularByteBuffer {
	private static final int DEFAULT_SIZE = 1024;

	private byte[] mBuffer;
	private final boolean mInfinite;
	private int mReadPosition = 0;
	/**
	 * The count of bytes written but not yet read. They start at mReadPosition and may wrap past
	 * the end of mBuffer.
	 */
	private int mAvailable = 0;
	private boolean mInputClosed = false;
	private boolean mOutputClosed = false;

	private final InputStream mIn = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// Masking to 0..255 keeps a byte 0xFF apart from the -1 end marker.
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return CircularByteBuffer.this.read(b, off, len);
		}

		@Override
		public int available() {
			synchronized (CircularByteBuffer.this) {
				return mInputClosed ? 0 : mAvailable;
			}
		}

		@Override
		public void close() {
			synchronized (CircularByteBuffer.this) {
				mInputClosed = true;
				CircularByteBuffer.this.notifyAll();
			}
		}
	};

	private final OutputStream mOut = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			CircularByteBuffer.this.write(b, off, len);
		}

		@Override
		public void close() {
			synchronized (CircularByteBuffer.this) {
				mOutputClosed = true;
				CircularByteBuffer.this.notifyAll();
			}
		}
	};

	public CircularByteBuffer(boolean infinite) {
		mBuffer = new byte[DEFAULT_SIZE];
		mInfinite = infinite;
	}

	public CircularByteBuffer(int capacity) {
		mBuffer = new byte[capacity];
		mInfinite = false;
	}

	public InputStream getInputStream() {
		return mIn;
	}

	public OutputStream getOutputStream() {
		return mOut;
	}

	public synchronized boolean isOutputClosed() {
		return mOutputClosed;
	}

	public synchronized void close() {
		mInputClosed = true;
		mOutputClosed = true;
		notifyAll();
	}

	private synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		// Any write, read or close wakes this loop, since each of them calls notifyAll on this
		// object.
		while (mAvailable == 0 && !mOutputClosed && !mInputClosed) {
			waitForChange();
		}
		// A closed input ends reads even with data left. A closed output ends them only once the
		// data is drained.
		if (mInputClosed || mAvailable == 0)
			return -1;
		int n = Math.min(len, mAvailable);
		int first = Math.min(n, mBuffer.length - mReadPosition);
		System.arraycopy(mBuffer, mReadPosition, b, off, first);
		// This copies the wrapped part and copies nothing when all n bytes lie before the array's
		// end.
		System.arraycopy(mBuffer, 0, b, off + first, n - first);
		mReadPosition = (mReadPosition + n) % mBuffer.length;
		mAvailable -= n;
		// This wakes a writer blocked on a full buffer.
		notifyAll();
		return n;
	}

	private synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (mInputClosed || mOutputClosed)
				throw new IOException("CircularByteBuffer closed");
			if (mAvailable == mBuffer.length) {
				if (!mInfinite) {
					waitForChange();
					continue;
				}
				// The buffer grows only when full. For example, 1024 full bytes with 100 more to
				// write gives 2048.
				grow(mAvailable + len);
			}
			int writePosition = (mReadPosition + mAvailable) % mBuffer.length;
			// A write stops at the array's end or at the unread data, so a wrapped write takes two
			// turns of the loop.
			int n = Math.min(len, Math.min(mBuffer.length - mAvailable, mBuffer.length - writePosition));
			System.arraycopy(b, off, mBuffer, writePosition, n);
			mAvailable += n;
			off += n;
			len -= n;
			notifyAll();
		}
	}

	private void grow(int needed) {
		// The unread bytes are moved to the start of the new array, which is why the read position
		// becomes 0.
		byte[] bigger = new byte[Math.max(needed, mBuffer.length * 2)];
		int first = Math.min(mAvailable, mBuffer.length - mReadPosition);
		System.arraycopy(mBuffer, mReadPosition, bigger, 0, first);
		System.arraycopy(mBuffer, 0, bigger, first, mAvailable - first);
		mBuffer = bigger;
		mReadPosition = 0;
	}

	private void waitForChange() throws InterruptedIOException {
		try {
			wait();
		} catch (InterruptedException e) {
			// An interrupted wait surfaces as an I/O error, which stream callers already handle.
			throw new InterruptedIOException(e.toString());
		}
	}
}
