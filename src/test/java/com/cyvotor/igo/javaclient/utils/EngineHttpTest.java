package com.cyvotor.igo.javaclient.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.ConfigTest;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect.ByteArrayRegion;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The engine's HTTP: HttpUtility and the android.http.* functors, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class EngineHttpTest {
	private HttpServer server;
	private String base;
	/** What the server was sent, by path: method, body, content type, X-Test header, request URI. */
	private final Map<String, String[]> seen = new ConcurrentHashMap<String, String[]>();
	/**
	 * Taken when the test object is built, before the test runs, so tearDown can put back the
	 * default even if the code under test replaced it.
	 */
	private final ProxySelector savedProxySelector = ProxySelector.getDefault();
	/** The engine stand-in keeps calls across tests: only those after this test's start count. */
	private static int callsBefore;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, read back for base; a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", (HttpExchange x) -> {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Keyed by path, so a second request to the same path overwrites the first: each test
			// sends to paths of its own.
			seen.put(x.getRequestURI().getPath(), new String[] {x.getRequestMethod(), body,
					x.getRequestHeaders().getFirst("Content-Type"), x.getRequestHeaders().getFirst("X-Test"),
					x.getRequestURI().toString()});
			if ("/error".equals(x.getRequestURI().getPath())) {
				x.sendResponseHeaders(500, -1);   // no body
				x.close();
				return;
			}
			// The reply echoes method and body, so a GET gets "reply:GET:", 10 bytes, the length
			// the tests check.
			byte[] reply = ("reply:" + x.getRequestMethod() + ":" + body).getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("X-Reply", "yes");
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Host.device();
		callsBefore = NNG.received("callIgo").size();
	}

	@After
	public void tearDown() throws IOException {
		Host.shutDown();
		server.stop(0);
		ProxySelector.setDefault(savedProxySelector);
	}

	/**
	 * The socket is closed when the method returns, so nothing listens on the port and a request
	 * to it is refused, unless another process takes the port in between.
	 */
	private static String refusedUrl() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/refused";
		}
	}

	/** The engine's call of a functor: argument count, then type code and value each. */
	private static ByteArrayRegion call(String functor, Object... args) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(args.length);
		for (Object a : args) {
			if (a instanceof Integer) {
				out.writeByte(0);
				out.writeInt((Integer) a);
			} else if (a instanceof Boolean) {
				out.writeByte(1);
				out.writeBoolean((Boolean) a);
			} else if (a instanceof String) {
				// writeBytes keeps only the low byte of each char and the length is a char count,
				// so strings must be ASCII to come out right.
				out.writeByte(3);
				out.writeShort(((String) a).length());
				out.writeBytes((String) a);
			} else {
				// Anything not Integer, Boolean or String must be a byte[], else the cast throws;
				// a null argument throws NullPointerException here.
				out.writeByte(11);
				out.writeInt(((byte[]) a).length);
				out.write((byte[]) a);
			}
		}
		return AndroidGo.getInstance().callFunctor(functor, new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** The first value of a functor's result: INT, WSTRING or BUFFER. */
	private static Object result(String functor, Object... args) throws IOException {
		ByteArrayRegion r = call(functor, args);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.buffer, 0, r.size));
		// The result starts with a short count of two-byte entries, skipped to reach the first
		// value.
		in.skipBytes(2 * in.readShort());
		int type = in.readByte();
		if (type == 0)
			return in.readInt();
		// Type 4 carries a short length; every other non-zero type is read as a buffer with an int
		// length.
		byte[] b = new byte[type == 4 ? in.readShort() : in.readInt()];
		in.readFully(b);
		return type == 4 ? new String(b, StandardCharsets.UTF_8) : b;
	}

	private static int create(String url, String method) throws IOException {
		return (Integer) result("android.http.createRequest", url, method);
	}

	/** The statuses other.http_status_callback brought the engine for a request. */
	private static List<Integer> statuses(int id) {
		List<Integer> l = new ArrayList<Integer>();
		List<Object[]> calls = NNG.received("callIgo");
		// Calls from earlier tests with the same id are left out by starting at callsBefore.
		for (Object[] c : calls.subList(callsBefore, calls.size())) {
			Object[] args = (Object[]) c[1];
			if ("other.http_status_callback".equals(c[0]) && args[0].equals(id))
				l.add((Integer) args[1]);
		}
		return l;
	}

	private static Object[] httpBuffer(int handle) {
		// Searches every call, earlier tests' included, so each handle (9101 to 9103) must be used
		// only once in the run.
		for (Object[] b : NNG.received("putHttpBuffer"))
			if (b[0].equals(handle))
				return b;
		return null;
	}

	private static String text(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	@Test
	public void getHttpRequestBringsTheBodyOrAFailureToTheEngine() throws Exception {
		Host.startEngine();
		HttpUtility http = Application.getHttpUtility();
		http.getHttpRequest(base + "/get", null, null, 9101);
		http.getHttpRequest(base + "/post", "a=1&b=2".getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", 9102);
		http.getHttpRequest(refusedUrl(), null, null, 9103);
		Host.idleUntil(() -> httpBuffer(9103) != null);

		Object[] get = httpBuffer(9101);
		assertEquals("reply:GET:", text(get[1]));
		assertEquals(10, get[2]);
		Object[] post = httpBuffer(9102);
		assertEquals("reply:POST:a=1&b=2", text(post[1]));
		assertEquals("application/x-www-form-urlencoded", seen.get("/post")[2]);
		assertNull(httpBuffer(9103)[1]);
		assertEquals(-1, httpBuffer(9103)[2]);
	}

	@Test
	public void httpFunctorsRunRequestsAsTheEngineCallsThem() throws Exception {
		Host.startEngine();
		int get = create(base + "/get", "GET");
		call("android.http.addHeader", get, "X-Test", "42");
		// The piece marked last, empty for a GET, comes before any wait on the request's status.
		call("android.http.addContentPiece", get, new byte[0], true);
		Host.idleUntil(() -> statuses(get).contains(5));
		// connected, receiving, receiving at the end of the stream, ready
		assertEquals(Arrays.asList(3, 4, 4, 5), statuses(get));
		assertEquals(5, result("android.http.getRequestStatus", get));
		assertEquals(200, result("android.http.getStatusCode", get));
		assertEquals("42", seen.get("/get")[3]);

		// key count, then each key with its values; nothing after them
		DataInputStream headers = new DataInputStream(new ByteArrayInputStream((byte[]) result("android.http.getAllHeader", get)));
		Map<String, String> all = new HashMap<String, String>();
		for (int n = headers.readInt(); n > 0; n--) {
			// Lower-cased because the JDK server sends header names with only the first letter
			// upper-case, as X-reply.
			String key = headers.readUTF().toLowerCase();
			// Every reply header is expected with exactly one value.
			assertEquals(1, headers.readInt());
			all.put(key, headers.readUTF());
		}
		assertEquals(0, headers.available());
		assertEquals("yes", all.get("x-reply"));
		assertEquals("10", all.get("content-length"));
		// The check needs a comma after x-reply wherever it stands in the list of names.
		assertTrue(((String) result("android.http.getHeaderKeys", get)).toLowerCase().contains("x-reply,"));
		assertEquals("reply:GET:", text(result("android.http.getReply", get)));

		int post = create(base + "/post", "POST");
		call("android.http.addContentPiece", post, "a=1&".getBytes(StandardCharsets.UTF_8), false);
		call("android.http.addContentPiece", post, "b=2".getBytes(StandardCharsets.UTF_8), true);
		Host.idleUntil(() -> statuses(post).contains(5));
		// Two pieces, only the second marked last, reach the server as one body.
		assertArrayEquals(new String[] {"POST", "a=1&b=2"}, Arrays.copyOf(seen.get("/post"), 2));
		assertEquals("reply:POST:a=1&b=2", text(result("android.http.getReply", post)));

		int refused = create(refusedUrl(), "GET");
		call("android.http.addContentPiece", refused, new byte[0], true);
		Host.idleUntil(() -> statuses(refused).contains(6));
		// A refused request reports 6 alone, with no connected status 3 before it.
		assertEquals(Arrays.asList(6), statuses(refused));

		call("android.http.killRequest", get);
		// Killing a request that has already reached 5 still sets status 7.
		assertEquals(7, result("android.http.getRequestStatus", get));
	}

	@Test
	public void closingWhenTheEngineStopsKillsEveryOpenRequest() throws Exception {
		Host.startEngine();
		int first = create(base + "/a", "GET");
		int second = create(base + "/b", "POST");
		// Neither request got a last content piece, so both are still open when the utility is
		// dropped.
		Application.dropAntHttpUtility();
		assertEquals(7, result("android.http.getRequestStatus", first));
		assertEquals(7, result("android.http.getRequestStatus", second));
	}

	@Test
	public void aNullLastPieceAndABodilessErrorStillEndTheRequest() throws Exception {
		Host.startEngine();
		int id = create(base + "/error", "GET");
		// Called directly, as call() would throw NullPointerException on a null buffer.
		Application.getAntHttpUtility().igoAddContentPiece(id, null, true);
		Host.idleUntil(() -> statuses(id).contains(6));
		// The 500 with no body still connects (3) and ends as failed (6), never ready (5).
		assertEquals(Arrays.asList(3, 6), statuses(id));
	}

	@Test
	public void pinningWithoutItsKeyFileRefusesTheRequest() throws Exception {
		Host.startEngine();
		Config.android_ssl_pinning = true;
		Config.android_ssl_client_key = "missing.key";
		try {
			assertEquals(0, result("android.http.createRequest", "https://127.0.0.1:1/pinned", "GET"));
		} finally {
			// These Config fields are static, so they are put back for the tests that follow.
			Config.android_ssl_pinning = false;
			Config.android_ssl_client_key = null;
		}
	}

	@Test
	public void proxyRulesSendMatchingHostsThroughTheirProxy() throws Exception {
		File sys = new File(Config.sdcardDir, "sys.txt");
		// The pattern is upper-case and the request host lower-case, so the match ignores case.
		ConfigTest.write(sys.getPath(), "[android.proxy]\nrule.size=1\nrule[0].pattern=LOCALHOST\nrule[0].server=127.0.0.1:"
				+ server.getAddress().getPort() + "\n");
		try {
			Host.startEngine();
			// nothing listens on port 1: the request reaches the test server only as the proxy
			int id = create("http://localhost:1/proxied", "GET");
			call("android.http.addContentPiece", id, new byte[0], true);
			Host.idleUntil(() -> statuses(id).contains(5));
			// Through a proxy the request line holds the absolute URI; sent directly it holds only
			// the path, as /direct shows.
			assertEquals("http://localhost:1/proxied", seen.get("/proxied")[4]);
			int direct = create(base + "/direct", "GET");
			call("android.http.addContentPiece", direct, new byte[0], true);
			Host.idleUntil(() -> statuses(direct).contains(5));
			assertEquals("/direct", seen.get("/direct")[4]);
		} finally {
			// The card file is emptied and reloaded, and the patterns cleared, so no later test's
			// requests go through this proxy.
			ConfigTest.write(sys.getPath(), "");
			Config.reload();
			Config.android_proxy_patterns = null;
		}
	}
}
