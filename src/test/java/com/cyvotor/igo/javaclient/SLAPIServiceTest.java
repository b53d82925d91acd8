package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SLAPI as another app uses it: it binds SLAPIService and talks to the engine through it. */
@RunWith(RobolectricTestRunner.class)
public class SLAPIServiceTest {
	/**
	 * The client id for broadcasts: only hello (2) and bye (4) reach it, and they go out as
	 * broadcast intents.
	 */
	private static final int BROADCAST_CLIENT = -1330787753;

	private final List<Message> received = new ArrayList<Message>();
	private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles msg once handleMessage returns, so keeping msg itself would keep
			// a message whose fields are later reset.
			Message copy = Message.obtain();
			copy.copyFrom(msg);
			received.add(copy);
		}
	});
	private ServiceController<SLAPIService> controller;
	private Messenger server;
	private int clientId;

	@Before
	public void bind() {
		controller = Robolectric.buildService(SLAPIService.class).create();
		server = new Messenger(controller.get().onBind(new Intent(Application.anApplication, SLAPIService.class)));
		// The engine addresses this client by its Messenger's hashCode, as the engine-side
		// assertions below expect.
		clientId = client.hashCode();
	}

	@After
	public void unbind() {
		// Null when a test has already destroyed the service, so it is not destroyed twice.
		if (controller != null)
			controller.destroy();
	}

	/**
	 * Every request carries replyTo so the service can address replies; idling the main looper
	 * lets the service handle it before send returns.
	 */
	private void send(int what, Bundle data) throws Exception {
		Message m = Message.obtain(null, what);
		m.replyTo = client;
		if (data != null)
			m.setData(data);
		server.send(m);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so replies posted to the main looper are collected; returns the latest reply
	 * with that id, or null if none came.
	 */
	private Message last(int what) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).what == what)
				return received.get(i);
		return null;
	}

	private Object[] lastComplex() {
		// The latest complex call: client, message id, three ints, two floats, two strings, so
		// index 7 is the first string.
		return NNG.last("sendComplexSLAPIMessage2iGO");
	}

	@Test
	public void clientTalksToTheEngineAndGetsItsReplies() throws Exception {
		// Message 1 connects: the engine gets (client, 1, 0, 0) and the client is answered with 2.
		send(1, null);
		assertEquals(Arrays.asList(clientId, 1, 0, 0), Arrays.asList(NNG.last("sendSimpleSLAPIMessage2iGO")));
		assertNotNull(last(2));

		Bundle b = new Bundle();
		b.putFloat("Latitude", 47.5f);
		b.putFloat("Longitude", 19.04f);
		b.putString("Name", "Home");
		send(202, b);
		// Keys the bundle lacks arrive as 0, 0f or an empty string: 202 sends no PlanMode, 205 no
		// coordinates.
		assertEquals(Arrays.asList(clientId, 202, 0, 0, 0, 47.5f, 19.04f, "Home", ""), Arrays.asList(lastComplex()));
		b = new Bundle();
		b.putInt("PlanMode", 2);
		b.putString("Address", "Budapest, Andrassy ut 1");
		send(205, b);
		assertEquals(Arrays.asList(clientId, 205, 2, 0, 0, 0f, 0f, "Budapest, Andrassy ut 1", ""), Arrays.asList(lastComplex()));

		// the engine's replies
		assertTrue(SLAPIService.sendSimpleMessage2SLAPIClient(clientId, 300, 5, 6));
		// Floats travel as their raw int bits; 307 turns them back into Latitude and Longitude.
		assertTrue(SLAPIService.sendSimpleMessage2SLAPIClient(clientId, 307, Float.floatToIntBits(1.5f), Float.floatToIntBits(-2.5f)));
		assertTrue(SLAPIService.sendStringMessage2SLAPIClient(clientId, 314, "Fo utca 2"));
		assertTrue(SLAPIService.sendStringMessage2SLAPIClient(clientId, 325, "9.6"));
		assertTrue(SLAPIService.sendErrorMessage2SLAPIClient(clientId, 318, 205, 3, "no route"));
		assertTrue(SLAPIService.sendGPSStatusMessage2SLAPIClient(clientId, 319, 3, 7, 9, 1.2f, 2024, 5, 3, 15, 10, 20, 30, 400, 47.5f, 19.0f, 120, 90, 50));
		assertTrue(SLAPIService.sendUTCTimeMessage2SLAPIClient(clientId, 320, 2024, 5, 3, 15, 10, 20, 30, 400));
		// Plan mode 1 and one waypoint of four floats; it reaches the client as message 322.
		assertTrue(SLAPIService.sendRouteInfo2SLAPIClient(clientId, 1, 1, new float[] {1f, 2f, 3f, 4f}));
		assertTrue(SLAPIService.sendBytesMessage2SLAPIClient(clientId, 324, new byte[] {9, 8}, 2));

		Message m = last(300);
		assertEquals(5, m.arg1);
		assertEquals(6, m.arg2);
		assertEquals(-2.5f, last(307).getData().getFloat("Longitude"), 0f);
		assertEquals(1.5f, last(307).getData().getFloat("Latitude"), 0f);
		assertEquals("Fo utca 2", last(314).getData().getString("Address"));
		assertEquals("9.6", last(325).getData().getString("Version"));
		Bundle e = last(318).getData();
		assertEquals(205, e.getInt("OriginalMessage"));
		assertEquals(3, e.getInt("ErrorCode"));
		assertEquals("no route", e.getString("ErrorMessage"));
		Bundle g = last(319).getData();
		assertEquals(3, g.getInt("GPSFix"));
		assertEquals(9, g.getInt("NofSatellitesinView"));
		assertEquals(19.0f, g.getFloat("Longitude"), 0f);
		assertEquals(50, g.getInt("Speed"));
		assertEquals(400, last(320).getData().getInt("Milliseconds"));
		assertEquals(1, last(322).getData().getInt("PlanMode"));
		assertArrayEquals(new float[] {1f, 2f, 3f, 4f}, last(322).getData().getFloatArray("WayPoints"), 0f);
		assertArrayEquals(new byte[] {9, 8}, last(324).getData().getByteArray("Bytes"));

		// 220 opens the alert screen; a press comes back as 326
		b = new Bundle();
		b.putString("Message", "Drive on?");
		b.putString("Button1", "Yes");
		b.putString("Button2", "No");
		send(220, b);
		Intent alert = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals("Drive on?", alert.getStringExtra(Intent.EXTRA_TEXT));
		WarnerBrothers screen = Robolectric.buildActivity(WarnerBrothers.class, alert).setup().get();
		// The content view's first child is the alert layout; child 2 is the No button, as its
		// text check confirms.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		Button no = (Button) layout.getChildAt(2);
		assertEquals("No", no.getText().toString());
		no.performClick();
		// Buttons are counted from 1, so the second button comes back as 2.
		assertEquals(2, last(326).getData().getInt("Button"));

		// disconnect: the engine is told, and the client gets nothing more
		send(3, null);
		assertEquals(Arrays.asList(clientId, 3, 0, 0), Arrays.asList(NNG.last("sendSimpleSLAPIMessage2iGO")));
		b = new Bundle();
		b.putString("Address", "Gone");
		send(203, b);
		// After the disconnect, 203 no longer reaches the engine: the last complex call still
		// holds an earlier address.
		assertFalse("Gone".equals(lastComplex()[7]));
		// Replies to a disconnected client are refused.
		assertFalse(SLAPIService.sendSimpleMessage2SLAPIClient(clientId, 300, 1, 1));
	}

	@Test
	public void helloAndByeToTheBroadcastClientAreBroadcastsNothingElseIs() {
		// Hello and bye to the broadcast id succeed; any other message to it fails.
		assertTrue(SLAPIService.sendSimpleMessage2SLAPIClient(BROADCAST_CLIENT, 2, 0, 0));
		assertTrue(SLAPIService.sendSimpleMessage2SLAPIClient(BROADCAST_CLIENT, 4, 0, 0));
		assertFalse(SLAPIService.sendSimpleMessage2SLAPIClient(BROADCAST_CLIENT, 300, 0, 0));
		assertFalse(SLAPIService.sendStringMessage2SLAPIClient(BROADCAST_CLIENT, 314, "x"));
		List<String> slapi = new ArrayList<String>();
		// Only SLAPI_SERVER actions count, and there must be exactly the two, in this order.
		for (Intent i : shadowOf(Application.anApplication).getBroadcastIntents())
			if (i.getAction() != null && i.getAction().contains("SLAPI_SERVER"))
				slapi.add(i.getAction());
		assertEquals(Arrays.asList(SLAPIService.HELLO_INTENT, SLAPIService.BYE_INTENT), slapi);
	}

	@Test
	public void repliesInTheWrongFormOrWithoutServiceAreRefused() throws Exception {
		// Connect first, so the refusals below come from the message form, not from an unknown
		// client.
		send(1, null);
		// a message id sent with a signature that is not its own
		assertFalse(SLAPIService.sendStringMessage2SLAPIClient(clientId, 300, "x"));
		assertFalse(SLAPIService.sendSimpleMessage2SLAPIClient(clientId, 314, 0, 0));
		// route info whose waypoint array does not hold four floats per waypoint
		assertFalse(SLAPIService.sendRouteInfo2SLAPIClient(clientId, 1, 2, new float[] {1f, 2f, 3f, 4f}));
		assertNull(last(300));
		assertNull(last(314));
		assertNull(last(322));

		// Once the service is gone, even a connected client cannot be reached; the controller is
		// nulled so unbind skips it.
		controller.destroy();
		controller = null;
		assertFalse(SLAPIService.sendSimpleMessage2SLAPIClient(clientId, 300, 1, 1));
	}
}
