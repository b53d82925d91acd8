package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.gps.GpsHacks;
import com.cyvotor.igo.javaclient.host.DeviceLocationShadow;
import com.cyvotor.igo.javaclient.host.Host;
import com.cyvotor.igo.javaclient.utils.GPSUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;

/** Positions, NMEA, satellites and GPS status reaching the engine; GPS log record and replay; sensors. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceLocationShadow.class)
public class GpsTest {
	private DeviceLocationShadow device;

	@Before
	public void setUp() {
		Host.trapExit();
		Host.device();
		// Moves the clock 60 s ahead so checks on elapsed time see a device that has been up for a
		// while.
		advance(60000);   // a device that has been up for a while
		device = Shadow.extract(Application.anApplication.getSystemService(Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() throws Exception {
		Host.shutDown();
		LocationListenerImpl.stopGpsLogPlayer();
		// a new process starts without the listeners of this one
		for (Class<?> c : new Class<?>[] { LocationListenerImpl.class, NmeaListenerImpl.class })
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? (Object) false : null);
				}
	}

	/** sys.txt on the card: the [gps] section given, every location switch named. */
	private static void sysTxt(String gps) throws IOException {
		// location_log, accuracy_workaround and location_nmea are written as 0 ahead of the given
		// lines.
		ConfigTest.write(Config.sdcardDir + "sys.txt", "[gps]\nlocation_log=0\naccuracy_workaround=0\nlocation_nmea=0\n" + gps + "\n");
	}

	private static void startListening() {
		Host.startEngine();
		// Waits for both listeners so that fixes and NMEA sent next are not lost.
		Host.idleUntil(() -> LocationListenerImpl.isListening() && NmeaListenerImpl.isListening());
	}

	private void fix(String provider, double lat, float speed) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(19.0);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		// Uses the advanced clock, so the fix's age matches the clock the code under test reads.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		device.simulateLocation(l);
	}

	private static List<Object[]> positions() {
		return NNG.received("onLocationChanged");
	}

	private static Location position(int i) {
		return (Location) positions().get(i)[0];
	}

	private static double lastLatitude() {
		Object[] last = NNG.last("onLocationChanged");
		// Returns 0 while no position has arrived.
		return last == null ? 0 : ((Location) last[0]).getLatitude();
	}

	private static void advance(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	@Test
	public void fixesReachTheEngineWithServerRunnersPrecedence() throws Exception {
		sysTxt("location_gps=1\nlocation_net=1\nnetwork_jelre_fanyalodunk_timeout=10000");
		startListening();
		// The received lists can hold earlier calls, so counts are taken now and used as offsets.
		int n = positions().size();
		int connects = NNG.received("GpsConnect").size();

		fix(LocationManager.NETWORK_PROVIDER, 47.1, 3f);   // first position: taken, GPS assumed connected
		Host.idleUntil(() -> positions().size() == n + 1);
		assertEquals(47.1, position(n).getLatitude(), 1e-9);
		// The speed of 3 sent with this fix is not passed on; it arrives as 0.
		assertEquals(0f, position(n).getSpeed(), 0f);
		assertEquals(true, NNG.received("GpsConnect").get(connects)[0]);

		advance(1000);
		fix(LocationManager.GPS_PROVIDER, 47.2, 0f);
		Host.idleUntil(() -> positions().size() == n + 2);
		assertEquals(47.2, position(n + 1).getLatitude(), 1e-9);

		advance(1000);
		fix(LocationManager.NETWORK_PROVIDER, 47.3, 0f);   // GPS is fresh: dropped
		// Gives the dropped fix time to arrive, so the unchanged count proves it was dropped.
		Host.idleFor(1000);
		assertEquals(n + 2, positions().size());

		// After this step the last GPS fix is 11 s old, past the 10000 ms network timeout set
		// above.
		advance(10000);
		fix(LocationManager.NETWORK_PROVIDER, 47.4, 0f);   // GPS older than the network timeout: taken
		Host.idleUntil(() -> positions().size() == n + 3);
		assertEquals(47.4, position(n + 2).getLatitude(), 1e-9);

		int lost = NNG.received("GpsLost").size();
		// With no fix for gps_lost_timeout, GpsLost is reported exactly once.
		advance(Config.gps_lost_timeout);
		Host.idleUntil(() -> NNG.received("GpsLost").size() == lost + 1);
	}

	@Test
	public void nmeaSentencesReachTheEngineAndSetTheAccuracy() throws Exception {
		sysTxt("location_gps=1\nlocation_net=0\naccuracy_workaround=1");
		startListening();
		// An empty GGA before any fix must not stop the full sentence that follows from arriving.
		device.simulateNmeaMessage("$GPGGA,,,,,,,,,,,,,,*56", 1000L);   // before the first fix
		String gga = "$GPGGA,120000,4730.000,N,01903.000,E,1,08,1.2,120.0,M,40.0,M,,*47";
		device.simulateNmeaMessage(gga, 1234L);
		Host.idleUntil(() -> NNG.last("onNmeaReceived") != null && gga.equals(NNG.last("onNmeaReceived")[1]));
		assertEquals(1234L, NNG.last("onNmeaReceived")[0]);
		Host.idleUntil(GpsHacks::getOvrHasAccuracy);
		// The accuracy comes from the HDOP of 1.2 in the ninth field of the GGA sentence.
		assertEquals(GpsHacks.convertHdopToMeters(1.2f), GpsHacks.getOvrFlAccuracy(), 1e-6);
		int n = positions().size();
		fix(LocationManager.GPS_PROVIDER, 47.5, 0f);
		Host.idleUntil(() -> positions().size() > n);
	}

	@Test
	public void satellitesReachTheEngine() throws Exception {
		sysTxt("location_gps=1\nlocation_net=0");
		startListening();
		int n = NNG.received("onSatellitesChanged").size();
		device.reportSatellites(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40.4f, 30f, 120f, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20f, 60f, 270f, true, true, false, false, 0, false, 0)
				.build());
		Host.idleUntil(() -> NNG.received("onSatellitesChanged").size() > n);
		// prn, used in fix, snr, azimuth, elevation
		assertArrayEquals(new int[] { 5, 1, 40, 120, 30, 12, 0, 20, 270, 60 }, Application.getSatellites());
	}

	@Test
	public void gpsSwitchedOffInSettingsIsDeniedAndBackOnEnabled() throws Exception {
		sysTxt("location_gps=1\nlocation_net=1");
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		int denied = NNG.received("GpsDenied").size();
		int enabled = NNG.received("GpsEnabled").size();
		// The provider is switched off before listening starts.
		startListening();   // off before the start: denied at once
		Host.idleUntil(() -> NNG.received("GpsDenied").size() == denied + 1);

		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Host.idleUntil(() -> NNG.received("GpsEnabled").size() == enabled + 1);
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.idleUntil(() -> NNG.received("GpsDenied").size() == denied + 2);
	}

	@Test
	public void locationLogIsRecordedAndReplayedWithItsTiming() throws Exception {
		sysTxt("location_gps=1\nlocation_net=0\nlocation_log=1\nlocation_log_repeat=0\nlocation_log_filename=gpstest");
		startListening();
		fix(LocationManager.GPS_PROVIDER, 46.1, 0f);
		Host.idleUntil(() -> lastLatitude() == 46.1);
		advance(2000);
		fix(LocationManager.GPS_PROVIDER, 46.2, 0f);
		Host.idleUntil(() -> lastLatitude() == 46.2);
		Host.shutDown();
		// Resets the listener statics as a new process would have them. @After runs it again at
		// the end.
		tearDown();

		// The recording is named gpstest- plus 12 digits, then .log. It is renamed to gpstest.log,
		// the name replay reads.
		File[] logs = new File(Config.sdcardDir).listFiles((d, name) -> name.matches("gpstest-\\d{12}\\.log"));
		assertEquals(1, logs.length);
		assertTrue(logs[0].renameTo(new File(Config.sdcardDir + "gpstest.log")));

		Host.trapExit();
		Host.startEngine();   // the log is there: it is played back instead of the receiver
		Host.idleUntil(() -> lastLatitude() == 46.1);
		long first = System.nanoTime();
		Host.idleUntil(() -> lastLatitude() == 46.2);
		long gapMs = (System.nanoTime() - first) / 1000000;
		// The two fixes were recorded 2000 ms apart. The replay gap is measured in real time and
		// accepted from 1.5 s up to 5 s.
		assertTrue("replay gap " + gapMs + " ms", gapMs >= 1500 && gapMs < 5000);
	}

	@Test
	public void wholeDegreesMinutesAndSecondsParse() {
		// 47 + 30/60 + 36/3600 = 47.51, and W negates 19 + 3/60 to -19.05.
		GCoor c = GPSUtils.parseGoogleCoordsFromString("47 30 36N, 19 3W");
		assertEquals(47.51, c.latitude, 1e-9);
		assertEquals(-19.05, c.longitude, 1e-9);
		assertEquals(-8.0, GPSUtils.parseDegree("-8"), 0);
	}

	@Test
	public void defaultLocationWhenEverySourceIsOff() throws Exception {
		sysTxt("location_gps=0\nlocation_net=0\ndefault_latitude=47.5\ndefault_longitude=19.05");
		int n = positions().size();
		int connects = NNG.received("GpsConnect").size();
		startListening();
		Host.idleUntil(() -> positions().size() > n);
		assertEquals(47.5, position(n).getLatitude(), 1e-9);
		assertEquals(19.05, position(n).getLongitude(), 1e-9);
		// With every source off, nothing connects and no location updates are requested.
		assertEquals(connects, NNG.received("GpsConnect").size());
		assertTrue(device.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(device.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void headingReachesTheEngineWhileTheAppIsInFront() throws Exception {
		sysTxt("location_gps=1\nlocation_net=0\nsensors_on=1");
		ShadowSensorManager sensors = Shadow.extract(Application.anApplication.getSystemService(Context.SENSOR_SERVICE));
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(orientation);
		ActivityController<MainActivity> app = Host.startEngine();   // the first launch starts them
		Host.idleUntil(() -> !sensors.getListeners().isEmpty());

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] { 123.4f, 0f, 0f }).build());
		Host.idleUntil(() -> NNG.received("callIgo").stream().anyMatch(c -> "android.sensors.heading_changed".equals(c[0])
				&& ((Object[]) c[1])[0].equals(123)));
		// Pausing must unregister the sensor listeners.
		app.pause();
		Host.idleUntil(() -> sensors.getListeners().isEmpty());
	}
}
