package com.cyvotor.igo.javaclient.androidgo;

import static org.junit.Assert.*;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The result buffer a functor hands back to the engine, and batches of engine calls. */
@RunWith(RobolectricTestRunner.class)
public class AndroidGoArgsTest {

	@After
	public void tearDown() {
		// Drops the AndroidGo instance, so functors registered here do not carry over to the next
		// test.
		AndroidGo.destroy();
	}

	private static DataInputStream in(ByteArrayRegion r) {
		// Reads only the first size bytes; the array behind the region can be longer.
		return new DataInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
	}

	/** Engine call with arguments: count, then type code + payload each (INT 0, WSTRING 4). */
	private static ByteArrayInputStream engineArgs(int i, String s) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Argument count.
		out.writeShort(2);
		out.writeByte(0);
		out.writeInt(i);
		out.writeByte(4);
		byte[] utf8 = s.getBytes("UTF-8");
		// The length is in UTF-8 bytes, not chars.
		out.writeShort(utf8.length);
		out.write(utf8);
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	public void outArgsOfApplicationFunctorGetCountThenOffsetTableThenValues() throws Exception {
		Application.anApplication.surfaceSizeChanged(480, 800);
		// The functor answers from the size set above, so that size is set before the functors are
		// registered.
		Application.anApplication.registerApplicationFunctors();

		ByteArrayRegion r = AndroidGo.getInstance().callFunctor("android.getSurfaceSize",
				new ByteArrayInputStream(new byte[] {0, 0}));

		// 2 count + 3 x 2 offsets; INT takes 1+4 bytes, BOOL 1+1
		assertEquals(20, r.size);
		DataInputStream d = in(r);
		// Offsets count from the start of the buffer: 8 after the 2-byte count and three 2-byte
		// offsets, 13 after the first INT (8 + 5), 18 after the second; the BOOL ends at 20.
		assertEquals(3, d.readShort());
		assertEquals(8, d.readShort());
		assertEquals(13, d.readShort());
		assertEquals(18, d.readShort());
		assertEquals(0, d.readByte());
		assertEquals(480, d.readInt());
		assertEquals(0, d.readByte());
		assertEquals(800, d.readInt());
		assertEquals(1, d.readByte());
		assertTrue(d.readBoolean());
	}

	/**
	 * Test functors, registered by method name; echo returns one value of each type and plain
	 * returns a bare String.
	 */
	public static class Echo {
		public Object echo(int i, String s) {
			// Capacity 64 but one byte written, to show that only the written part is sent.
			ByteArrayOutputStreamDirect region = new ByteArrayOutputStreamDirect(64);
			region.write(7);
			return new OutArgs(s, new CString(s), (long) i, region.getBuffer());
		}

		public Object plain(int i, String s) {
			return s;
		}
	}

	@Test
	public void stringsCStringsLongsAndRegionsAreEncodedByTheirType() throws Exception {
		AndroidGo go = AndroidGo.getInstance();
		go.registerFunctor("test.echo", new Echo(), "echo");
		go.registerFunctor("test.plain", new Echo(), "plain");

		ByteArrayRegion r = go.callFunctor("test.echo", engineArgs(-3, "Ár"));
		DataInputStream d = in(r);
		assertEquals(4, d.readShort());
		int[] offsets = {d.readShort(), d.readShort(), d.readShort(), d.readShort()};
		// 10 = 2 + 4 × 2 header; WSTRING 1 + 2 + 3 ends at 16; CSTRING 1 + 2 + 2 ends at 21; QWORD
		// 1 + 8 ends at 30; BUFFER 1 + 4 + 1 ends at 36.
		assertArrayEquals(new int[] {10, 16, 21, 30}, offsets);
		// WSTRING: byte length of the UTF-8 form ("Á" takes two bytes)
		assertEquals(4, d.readByte());
		assertEquals(3, d.readShort());
		byte[] utf8 = new byte[3];
		d.readFully(utf8);
		assertEquals("Ár", new String(utf8, "UTF-8"));
		// CSTRING: one byte per char
		assertEquals(3, d.readByte());
		assertEquals(2, d.readShort());
		// 'Á' is sent as the single byte 0xC1.
		assertEquals(0xC1, d.readUnsignedByte());
		assertEquals('r', d.readByte());
		// QWORD
		assertEquals(5, d.readByte());
		assertEquals(-3L, d.readLong());
		// BUFFER: only the written part of the region's array
		assertEquals(11, d.readByte());
		assertEquals(1, d.readInt());
		assertEquals(7, d.readByte());
		assertEquals(r.size, offsets[3] + 6);

		// a plain return value is a one-argument buffer
		d = in(go.callFunctor("test.plain", engineArgs(1, "x")));
		assertEquals(1, d.readShort());
		// Offset 4 = 2 bytes of count + one 2-byte offset.
		assertEquals(4, d.readShort());
		assertEquals(4, d.readByte());
	}

	@Test
	public void batchReportsOnceAfterEndAndAllItsCallsCompleted() {
		final List<Boolean> reports = new ArrayList<Boolean>();
		AndroidGo.IActionSucceeded onEnded = new AndroidGo.IActionSucceeded() {
			public void actionSucceeded(String id, boolean success) {
				reports.add(success);
			}
		};
		AndroidGo go = AndroidGo.getInstance();
		go.startBatch(onEnded);
		go.callIgo("test.first", null, 1);
		go.callUI("test.second", null, new CString("a"));
		go.endBatch();
		// A call made after endBatch is not part of the batch.
		go.callIgo("test.after_batch", null);
		// Nothing is reported before process runs the queued calls.
		assertTrue(reports.isEmpty());
		go.process();
		// the engine completed both calls of the batch, each successfully
		assertEquals(1, reports.size());
		assertTrue(reports.get(0));
		assertFalse(NNG.received("callIgo").isEmpty());

		// one failed task makes the batch fail; it reports only when the last one completes
		reports.clear();
		Batch b = new Batch(onEnded);
		b.startTask();
		b.startTask();
		// One task fails and one is still open: ending now must not report yet.
		b.taskCompleted(false);
		b.end();
		assertTrue(reports.isEmpty());
		b.taskCompleted(true);
		// The single report comes only after end and the completion of the last task, and it is
		// false because one task failed.
		b.end();
		assertEquals(1, reports.size());
		assertFalse(reports.get(0));

		// an ended batch without tasks reports at once
		reports.clear();
		new Batch(onEnded).end();
		assertEquals(1, reports.size());
		assertTrue(reports.get(0));
	}

	@Test
	public void aCallQueuedByACallbackDuringProcessRunsOnce() {
		AndroidGo go = AndroidGo.getInstance();
		// NNG keeps calls from earlier tests, so counts are taken relative to n.
		int n = NNG.received("callIgo").size();
		go.callIgo("test.first", (id, ok) -> go.callIgo("test.next", null));
		go.process();
		List<Object[]> calls = NNG.received("callIgo");
		// The call queued by the callback during process runs in that same pass, and only once.
		assertEquals(n + 2, calls.size());
		assertEquals("test.next", calls.get(n + 1)[0]);
		assertFalse(go.hasActionsToProcess());
	}
}
