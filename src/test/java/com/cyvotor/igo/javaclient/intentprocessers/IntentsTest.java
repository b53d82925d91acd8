package com.cyvotor.igo.javaclient.intentprocessers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.EngineCalls;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Intents reaching the running activity: geo, NAVIGATE_TO, contact addresses, background start, close system dialogs. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
	/**
	 * The engine calls that the intents below end in.
	 */
	private static final String POS = "other.android_utils.goto_location_pos";
	private static final String TEXT = "other.android_utils.goto_location";
	private static final String STRUCTURED = "other.android_utils.start_structured_address_resolving";

	private ActivityController<MainActivity> activity;

	/** The contacts providers: a postal address row (new API), a contact method (old API). */
	public static class Contacts extends EngineCalls.QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if ("contacts".equals(uri.getAuthority())) {
				MatrixCursor c = new MatrixCursor(new String[] { "data" });
				// Only selection args 3 and 9 give a row; any other query gets an empty cursor.
				if ("3".equals(args[0]) && "9".equals(args[1]))
					c.addRow(new Object[] { "Fo utca 2, Szeged" });
				return c;
			}
			// Structured postal columns: data10 country, data8 region (null here), data7 city,
			// data4 street, data9 postcode, data1 formatted address.
			MatrixCursor c = new MatrixCursor(new String[] { "data10", "data8", "data7", "data4", "data9", "data1", "raw_contact_id" });
			if (uri.getPath().startsWith("/data/"))
				c.addRow(new Object[] { "Hungary", null, "Budapest", "Andrassy ut 1", "1061", "Andrassy ut 1\n1061 Budapest", 7 });
			return c;
		}
	}

	@Before
	public void setUp() {
		Host.device();
		activity = Host.startEngine();
	}

	@After
	public void tearDown() {
		Host.shutDown();
	}

	private Object[] send(Intent intent, String call) {
		// Counts earlier calls, so await returns the call this intent caused.
		int n = EngineCalls.of(call).size();
		activity.newIntent(intent);
		return EngineCalls.await(call, n);
	}

	@Test
	public void geoIntentsJumpToThePositionOrSearchTheText() {
		GCoor pos = (GCoor) send(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.5,19.05")), POS)[0];
		assertEquals(47.5, pos.latitude, 1e-6);
		assertEquals(19.05, pos.longitude, 1e-6);
		// With q= the text is searched and the 0,0 position is not used.
		Object[] text = send(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Andrassy ut 1, Budapest")), TEXT);
		assertEquals("Andrassy ut 1, Budapest", text[0]);
	}

	@Test
	public void navigateToResolvesTheStructuredAddress() {
		Intent i = new Intent(NavigateToProcesser.ACTION_NAVIGATE_TO).setType(NavigateToProcesser.MIMETYPE)
				.putExtra(NavigateToProcesser.EXTRA_COUNTRY, "Hungary").putExtra(NavigateToProcesser.EXTRA_STATE, "")
				.putExtra(NavigateToProcesser.EXTRA_CITY, "Budapest").putExtra(NavigateToProcesser.EXTRA_STREET, "Andrassy ut 1")
				.putExtra(NavigateToProcesser.EXTRA_ZIP, "1061");
		// The last value is street, zip, city and country joined by ", "; the empty state is left
		// out.
		assertArrayEquals(new Object[] { "Hungary", "", "Budapest", "Andrassy ut 1", "1061", "Andrassy ut 1, 1061, Budapest, Hungary" },
				send(i, STRUCTURED));
	}

	@Test
	public void contactAddressesAreResolved() {
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		Robolectric.buildContentProvider(Contacts.class).create("contacts");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/5"),
				"vnd.android.cursor.item/postal-address_v2");
		// The null region arrives as "" and the newline of the formatted address becomes a space.
		assertArrayEquals(new Object[] { "Hungary", "", "Budapest", "Andrassy ut 1", "1061", "Andrassy ut 1 1061 Budapest" },
				send(view, STRUCTURED));

		Intent old = new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/3/contact_methods/9"));
		assertEquals("Fo utca 2, Szeged", send(old, TEXT)[0]);
		activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/3"))); // no contact method: ignored

		Bundle htc = new Bundle();
		htc.putString("Address", "Kossuth ter 1, Debrecen");
		// An intent with neither action nor data, only this bundle, still reaches goto_location
		// with its Address.
		assertEquals("Kossuth ter 1, Debrecen", send(new Intent().putExtra("REVERSE_ADDR_ON_MAP_BUNDLE", htc), TEXT)[0]);
	}

	@Test
	public void backgroundStartMovesTheTaskBack() {
		activity.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("isBootOnBackground", true));
		assertTrue(shadowOf(activity.get()).isTaskMovedToBack());
	}

	@Test
	public void outsideCloseSystemDialogsGoesBackTheAppsOwnIsIgnored() {
		int n = EngineCalls.of("sc_longBack").size();
		// Marked internal, so it must not cause sc_longBack; only the outside broadcast after it
		// does.
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra(IgoActivity.EXTRA_IS_INTERNAL_EVENT, true));
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		EngineCalls.await("sc_longBack", n);
		// Gives a second sc_longBack time to appear, so the count checks that there is exactly
		// one.
		Host.idleFor(300);
		assertEquals(n + 1, EngineCalls.of("sc_longBack").size());
	}
}
