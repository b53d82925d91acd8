package com.cyvotor.igo.javaclient;

import static com.cyvotor.igo.javaclient.EngineCalls.await;
import static com.cyvotor.igo.javaclient.EngineCalls.call;
import static com.cyvotor.igo.javaclient.EngineCalls.of;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cyvotor.igo.javaclient.activityresulthandler.EditContactResultHandler;
import com.cyvotor.igo.javaclient.activityresulthandler.PicturePickerResultHandler;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.view.CommonMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** The activity's own jobs: picture picker and contact editor results, touch and keys, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
	private static final String PICTURE = "other.picture_navigation.select_picture_from_android";
	private static final String POSITION = "other.android_utils.goto_location_pos";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** The media store: image n is the file picture<n>.jpg in the temp folder (n > 0). */
	public static class Media extends EngineCalls.QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The single row holds the image's file path, under whatever column the query asked
			// for.
			MatrixCursor c = new MatrixCursor(projection);
			if (!"0".equals(uri.getLastPathSegment())) // image 0 is not in the store
				c.addRow(new Object[] { System.getProperty("java.io.tmpdir") + "/picture" + uri.getLastPathSegment() + ".jpg" });
			return c;
		}
	}

	@Before
	public void setUp() {
		// Each test starts a fresh device with the engine running, and tearDown shuts it down.
		Host.device();
		controller = Host.startEngine();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		Host.shutDown();
	}

	/** A JPEG holding only an EXIF block with GPS 47°30'N 19°3'E, or no EXIF at all. */
	private static void jpeg(int n, boolean gps) throws Exception {
		// 160 bytes leaves room for SOI, the 10-byte APP1 header, 128 bytes of TIFF data and EOI:
		// 2+10+128+2 = 142.
		ByteBuffer b = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { (byte) 0xFF, (byte) 0xD8 });
		if (gps) {
			// The APP1 length 136 counts its own two bytes, the six of Exif\0\0 and the 128 of
			// TIFF data.
			b.put(new byte[] { (byte) 0xFF, (byte) 0xE1, 0, (byte) (2 + 6 + 128), 'E', 'x', 'i', 'f', 0, 0 });
			int tiff = b.position();
			// This is a little-endian TIFF header: order mark II, magic 42, and the first IFD at
			// offset 8.
			b.put(new byte[] { 'I', 'I' }).putShort((short) 42).putInt(8);
			// IFD0 holds one LONG entry, the GPS IFD pointer 0x8825, pointing to 26 = 8 + 2 + 12 +
			// 4. Next-IFD 0 ends the chain.
			b.putShort((short) 1).putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(26).putInt(0);
			b.putShort((short) 4);
			b.putShort((short) 1).putShort((short) 2).putInt(2).put(new byte[] { 'N', 0, 0, 0 });
			// The latitude rationals sit at 80, after the GPS IFD's 2 + 4*12 + 4 = 54 bytes from
			// 26. Longitude follows 24 bytes later, at 104.
			b.putShort((short) 2).putShort((short) 5).putInt(3).putInt(80);
			b.putShort((short) 3).putShort((short) 2).putInt(2).put(new byte[] { 'E', 0, 0, 0 });
			b.putShort((short) 4).putShort((short) 5).putInt(3).putInt(104).putInt(0);
			// Degrees, minutes and seconds are each n/1, so 47°30'0" = 47.5 and 19°3'0" = 19.05.
			for (int v : new int[] { 47, 30, 0, 19, 3, 0 })
				b.putInt(v).putInt(1);
			// This guards the hand-computed offsets; any size change moves 26, 80 and 104.
			if (b.position() - tiff != 128)
				throw new AssertionError("EXIF layout");
		}
		b.put(new byte[] { (byte) 0xFF, (byte) 0xD9 });
		try (FileOutputStream out = new FileOutputStream(System.getProperty("java.io.tmpdir") + "/picture" + n + ".jpg")) {
			out.write(b.array(), 0, b.position());
		}
	}

	private void pickResult(int code, String image) {
		// The last path segment is the image number that Media resolves to a file.
		Intent data = image == null ? null : new Intent().setData(Uri.parse("content://media/external/images/media/" + image));
		shadowOf(activity).callOnActivityResult(PicturePickerResultHandler.REQUEST_CODE, code, data);
	}

	@Test
	public void picturePickerSendsThePickedPositionOrWhyNot() throws Exception {
		call("android.openPicturePicker");
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		Robolectric.buildContentProvider(Media.class).create("media");
		jpeg(1, true);
		jpeg(2, false);
		// n counts the calls the engine already has, so await looks for answers to this test's
		// picks.
		int n = of(PICTURE).size();
		pickResult(Activity.RESULT_OK, "1");
		Object[] picked = await(PICTURE, n);
		assertEquals(47.5, ((GCoor) picked[0]).latitude, 1e-4);
		assertEquals(19.05, ((GCoor) picked[0]).longitude, 1e-4);
		// The second value is the result code: 0 with a position, 3 without GPS, 2 when cancelled
		// and 1 when the source is unavailable.
		assertEquals(0, picked[1]);
		pickResult(Activity.RESULT_OK, "2");
		assertEquals(3, await(PICTURE, n + 1)[1]);
		pickResult(Activity.RESULT_CANCELED, null);
		assertEquals(2, await(PICTURE, n + 2)[1]);
		// a picture not in the store, or whose file can't be read: the source is unavailable
		pickResult(Activity.RESULT_OK, "0");
		assertEquals(1, await(PICTURE, n + 3)[1]);
		pickResult(Activity.RESULT_OK, "404");
		assertEquals(1, await(PICTURE, n + 4)[1]);
	}

	/** Contacts as rows of the standard raw_contacts and data columns; a raw contact's delete takes its data. */
	public static class Contacts extends EngineCalls.QueryProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// Each provider instance gets its own in-memory database.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
					+ " data1 TEXT, data2 TEXT, data4 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();   // data[/id] or raw_contacts/id/data
			// A bare path uses the caller's selection. With an id, the query narrows to that data
			// row or raw contact and ANDs in any selection.
			String where = path.size() == 1 ? selection
					: (path.get(0).equals("data") ? "_id = " : "raw_contact_id = ") + Long.parseLong(path.get(1))
							+ (selection == null ? "" : " AND (" + selection + ")");
			return db.query("data", projection, where, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The last path segment names the table, so raw_contacts and data inserts each land in
			// their own table.
			return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), "_id", values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			String id = uri.getLastPathSegment();
			// A raw contact's data rows go with it, which rows() checks after a cancelled edit.
			db.delete("data", "raw_contact_id = ?", new String[] { id });
			return db.delete("raw_contacts", "_id = ?", new String[] { id });
		}
	}

	private Uri addContact(String name, double lat, double lon) throws Exception {
		call("android.contacts.add_contact", name, "Hungary", "", "Budapest", "Andrassy ut 22", "1061", new GCoor(lat, lon));
		ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(EditContactResultHandler.REQUEST_CODE, editor.requestCode);
		assertEquals(Intent.ACTION_EDIT, editor.intent.getAction());
		// The editor opens on the inserted raw contact's URI.
		return editor.intent.getData();
	}

	private static int rows(Uri rawContact) {
		try (Cursor c = Application.anApplication.getContentResolver().query(Uri.withAppendedPath(rawContact, "data"), null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void addContactInsertsItOpensTheEditorAndTheResultKeepsOrDeletesIt() throws Exception {
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		Uri kept = addContact("Opera", 47.5027, 19.0584);
		assertEquals(3, rows(kept));   // name, address, position
		long postal;
		try (Cursor c = Application.anApplication.getContentResolver().query(Uri.withAppendedPath(kept, "data"),
				new String[] { "_id", "data1", "data10" }, "mimetype = ?", new String[] { "vnd.android.cursor.item/postal-address_v2" }, null)) {
			assertTrue(c.moveToFirst());
			postal = c.getLong(0);
			assertEquals("Andrassy ut 22, 1061, Budapest, Hungary", c.getString(1));
			assertEquals("Hungary", c.getString(2));
		}
		int n = of(POSITION).size();
		// Viewing the postal address row makes the engine jump to the position stored with the
		// contact.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/" + postal),
				"vnd.android.cursor.item/postal-address_v2"));
		GCoor jump = (GCoor) await(POSITION, n)[0];
		assertEquals(47.5027, jump.latitude, 1e-6);
		assertEquals(19.0584, jump.longitude, 1e-6);

		// RESULT_OK keeps the contact. RESULT_CANCELED deletes what add_contact inserted and
		// leaves the first contact alone.
		shadowOf(activity).callOnActivityResult(EditContactResultHandler.REQUEST_CODE, Activity.RESULT_OK, null);
		Uri dropped = addContact("Cafe", 47.49, 19.05);
		shadowOf(activity).callOnActivityResult(EditContactResultHandler.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertEquals(0, rows(dropped));
		assertEquals(3, rows(kept));
	}

	@Test
	public void touchesAndKeysOnTheMapReachTheEngine() {
		// The map view appears only after startup, so the test idles until it exists.
		Host.idleUntil(() -> Application.getMapView() != null);
		View map = Application.getMapView().asView();
		// These counts hold earlier calls, so the asserts look only at what this test sends.
		int touches = NNG.received("SendTouch").size();
		int downs = NNG.received("KeyDown").size();
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 50, 0));
		List<Object[]> sent = NNG.received("SendTouch");
		// Down arrives as 4 and up as 5, each with x, y and the event's own time.
		assertArrayEquals(new Object[] { 0, 4, 100, 50, t }, sent.get(touches));
		assertArrayEquals(new Object[] { 0, 5, 100, 50, t + 10 }, sent.get(touches + 1));

		// Only keys with FLAG_FROM_SYSTEM are sent, so two of the three downs reach the engine.
		map.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, -1, 0, KeyEvent.FLAG_FROM_SYSTEM));
		map.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, -1, 0, KeyEvent.FLAG_FROM_SYSTEM));
		map.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0, -1, 0, 0));   // spoofed: not sent
		List<Object[]> keys = NNG.received("KeyDown");
		assertEquals(downs + 2, keys.size());
		assertEquals(CommonMapView.IGO_KEYCODE_LEFT, keys.get(downs)[0]);
		// A letter goes as its character under the unicode flag, so KEYCODE_A gives 'a'.
		assertEquals(CommonMapView.IGO_KEYCODE_UNICODE | 'a', keys.get(downs + 1)[0]);
	}

	@Test
	public void aHeldKeySendsOneCharacterPerRepeat() {
		Host.idleUntil(() -> Application.getMapView() != null);
		int downs = NNG.received("KeyDown").size();
		long t = SystemClock.uptimeMillis();
		// Repeat counts 0, 1 and 2 are separate down events, and each must yield its own KeyDown.
		for (int repeat = 0; repeat < 3; repeat++)
			Application.getMapView().asView().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, repeat, 0, -1, 0, KeyEvent.FLAG_FROM_SYSTEM));
		assertEquals(downs + 3, NNG.received("KeyDown").size());
	}

	@Test
	public void messageBoxFromAWorkerReturnsThePressedButton() throws Exception {
		int[] answer = { 0 };
		// MessageBox blocks its caller until a button is pressed, so it runs on a worker while the
		// test drives the dialog.
		Thread worker = new Thread(() -> answer[0] = activity.MessageBox("Route ready", null, 1));
		worker.start();
		// This gives the worker time to ask for the dialog before the test builds it by hand.
		Host.idleFor(200);
		// Robolectric's showDialog calls only onCreateDialog(int); the device's calls onCreateDialog(int, Bundle)
		AlertDialog box = (AlertDialog) activity.onCreateDialog(3, null);
		box.show();
		assertEquals("Route ready", shadowOf(box).getMessage().toString());
		// The negative button makes MessageBox return 2.
		box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idleUntil(() -> !worker.isAlive());
		assertEquals(2, answer[0]);
	}

	@Test
	public void alertWithButtonsOpensTheAlertScreen() {
		// Clearing activities started earlier makes the next started one the alert.
		shadowOf(Application.anApplication).clearNextStartedActivities();
		Application.anApplication.alert("Update the maps?", 5, "com.example.ANSWER", 3000, "Yes", "No", "", "Later");
		Intent alert = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals("com.cyvotor.igo.javaclient.WarnerBrothers.DEFAULT", alert.getAction());
		assertEquals("Update the maps?", alert.getStringExtra(Intent.EXTRA_TEXT));
		// Of the labels Yes, No, an empty one and Later, two count as user buttons; Button2 is No.
		assertEquals(2, alert.getIntExtra("NofUserButtons", 0));
		assertEquals("No", alert.getStringExtra("Button2"));
		assertEquals(5, alert.getIntExtra("ClientId", 0));
	}
}
