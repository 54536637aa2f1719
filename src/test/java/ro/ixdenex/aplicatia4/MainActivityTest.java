/*
 * Builds MainActivity with Robolectric's setup(), which runs it up to onResume, then acts in turn
 * as the services, the page and the lifecycle. The first test checks the two start URLs, the order
 * the services were started, each broadcast action and the tmp_url hand-off across a pause and
 * resume. The second drives location through the page's Android bridge against a faked last known
 * GPS fix and faked provider states. Work posted to the main looper runs only when a test idles
 * it.
 */
package ro.ixdenex.aplicatia4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its host does, then drives what the page and the services send to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * These statics outlive a test, so each test starts with no pending page, location off and no
	 * held fix.
	 */
	@Before
	public void reset_shared_state() {
		MainActivity.tmp_url = "";
		MainActivity.location_enabled = false;
		MainActivity.currentlocation = null;
	}

	@Test
	public void start_loads_the_site_starts_the_services_and_takes_the_broadcasts() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowWebView main_view = shadowOf(controller.get().main_view);
		ShadowWebView left_view = shadowOf(controller.get().left_view);
		assertEquals(MainActivity.main_url, main_view.getLastLoadedUrl());
		assertEquals(MainActivity.main_url+"?page=notificari", left_view.getLastLoadedUrl());
		assertTrue(MainActivity.isappactive);

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Started services come back in call order: MyService first, then
		// RegistrationIntentService.
		assertEquals(MyService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		assertEquals(RegistrationIntentService.class.getName(), app.getNextStartedService().getComponent().getClassName());

		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(controller.get());
		broadcasts.sendBroadcast(new Intent("ro.ixdenex.aplicatia4.reload_messages").putExtra("url_to_load", "javascript: reload_messages('1')"));
		broadcasts.sendBroadcast(new Intent("ro.ixdenex.aplicatia4.load_url_left").putExtra("url", "javascript: notifications_refresh()"));
		// sendBroadcast only posts to the main looper; the views change once it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript: reload_messages('1')", main_view.getLastLoadedUrl());
		assertEquals("javascript: notifications_refresh()", left_view.getLastLoadedUrl());

		// The get_device_lat_lng broadcast carries only div_id; the coordinates are read from
		// currentlocation, set directly here.
		MainActivity.currentlocation = new Location(LocationManager.GPS_PROVIDER);
		MainActivity.currentlocation.setLatitude(44.5);
		MainActivity.currentlocation.setLongitude(26.25);
		broadcasts.sendBroadcast(new Intent("ro.ixdenex.aplicatia4.get_device_lat_lng").putExtra("div_id", "harta"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript: get_device_lat_lng('harta','44.5','26.25')", main_view.getLastLoadedUrl());

		MainActivity.tmp_url = MainActivity.main_url+"?page=conversatii";
		// pause clears isappactive, and resume loads tmp_url into the main view and then empties
		// it.
		controller.pause();
		assertFalse(MainActivity.isappactive);
		controller.resume();
		assertEquals(MainActivity.main_url+"?page=conversatii", main_view.getLastLoadedUrl());
		assertEquals("", MainActivity.tmp_url);
	}

	@Test
	public void page_starts_and_stops_the_location() {
		Context context = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.75);
		fix.setLongitude(21.5);
		fix.setTime(System.currentTimeMillis());
		// A GPS fix timestamped now, at 45.75, 21.5, is what the started location reports to the
		// page below.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Returns the object onCreate added as Android, so its methods are called here as the page
		// would call them.
		MainActivity.web_app_interface page = (MainActivity.web_app_interface) shadowOf(controller.get().main_view).getJavascriptInterface("Android");
		// with both providers off nothing is registered, so a later start must still register
		ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		page.start_location("harta");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainActivity.location_enabled);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		page.start_location("harta");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MainActivity.location_enabled);
		// The div_id and the fix's coordinates reach the main view as one javascript: URL.
		assertEquals("javascript: get_device_lat_lng('harta','45.75','21.5')", shadowOf(controller.get().main_view).getLastLoadedUrl());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// The test runs on the main thread, so runOnUiThread runs the call at once and no idle is
		// needed before these checks.
		page.stop_location();
		assertFalse(MainActivity.location_enabled);
		assertNull(MainActivity.locationListenerGps);
		// The single alarm set by SetAlarm at start is gone after CancelAlarm.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}
}
