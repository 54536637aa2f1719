/*
 * Calls MyService and MyAlarm directly on the Robolectric application, with no activity running.
 * The alarm test makes the saved fix stale or fresh through the last_save_time preference, then
 * checks the held fix, the save time and the scheduled alarms after each MyAlarm run.
 * isBetterLocation is probed against one reference fix with chosen age, accuracy and provider. The
 * notification test toggles MainActivity.isappactive.
 */
package ro.ixdenex.aplicatia4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The alarm, the choice between two fixes and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void reset_shared_state() {
		MainActivity.location_enabled = false;
		MainActivity.currentlocation = null;
	}

	private static Location location(String provider, long age, float accuracy) {
		Location location = new Location(provider);
		location.setTime(System.currentTimeMillis() - age);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void alarm_refreshes_a_stale_fix_saves_it_and_sets_the_next_alarm() {
		ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// A GPS fix 1 s old with 20 m accuracy is what the stale run picks up.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 1000, 20));
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences shrd_set = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
		MainActivity.define_listeners(context);

		// stale: the providers are read again
		new MyAlarm().onReceive(context, new Intent());
		assertEquals(20, MainActivity.currentlocation.getAccuracy(), 0);
		assertTrue(shrd_set.getLong("last_save_time", 0) > System.currentTimeMillis() - 60000);
		// MyAlarm sets the next alarm itself, so one is scheduled after the run.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// fresh: the fix held is saved again, and a newer one is not read
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 0, 5));
		long fresh_time = System.currentTimeMillis() - 600000;
		// A save ten minutes ago counts as fresh, so the 5 m fix set above is not read and the
		// held 20 m fix stays.
		shrd_set.edit().putLong("last_save_time", fresh_time).commit();
		new MyAlarm().onReceive(context, new Intent());
		assertEquals(20, MainActivity.currentlocation.getAccuracy(), 0);
		assertTrue(shrd_set.getLong("last_save_time", 0) > fresh_time);
		// Still one alarm after the second run: the new alarm replaces the old one rather than
		// adding to it.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		MyService.CancelAlarm(context);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void better_location_rules() {
		// The reference fix is GPS, 200 s old, 50 m. A fix 200 s newer wins even at 900 m, and one
		// 200 s older loses even at 5 m.
		Location old = location(LocationManager.GPS_PROVIDER, 200000, 50);
		assertTrue(MyService.isBetterLocation(location(LocationManager.GPS_PROVIDER, 0, 900), old));
		assertFalse(MyService.isBetterLocation(location(LocationManager.GPS_PROVIDER, 400000, 5), old));
		// Being 50 s older is not decisive, so accuracy rules: 40 m beats 50 m, 60 m does not.
		assertTrue(MyService.isBetterLocation(location(LocationManager.GPS_PROVIDER, 250000, 40), old));
		assertFalse(MyService.isBetterLocation(location(LocationManager.GPS_PROVIDER, 250000, 60), old));
		assertTrue(MyService.isBetterLocation(location(LocationManager.NETWORK_PROVIDER, 150000, 50), old));
		// Being 50 s newer but less accurate puts the limit between 199 and 201 m worse; at 199 m
		// worse the fix still loses when it comes from another provider.
		assertTrue(MyService.isBetterLocation(location(LocationManager.GPS_PROVIDER, 150000, 249), old));
		assertFalse(MyService.isBetterLocation(location(LocationManager.GPS_PROVIDER, 150000, 251), old));
		assertFalse(MyService.isBetterLocation(location(LocationManager.NETWORK_PROVIDER, 150000, 249), old));
	}

	@Test
	public void notifications_only_while_the_app_is_away() {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		MainActivity.isappactive = true;
		MyService.create_b_notif(context, "1", "mesaj", "Titlu", "Text", "mesaj");
		MyService.create_z_notif(context, "2", "mesaj", "Titlu", "Text", "mesaj", "1", "1");
		assertEquals(0, notifications.size());

		MainActivity.isappactive = false;
		// With -1 as its last two arguments, create_z_notif posts nothing even while the app is
		// away.
		MyService.create_z_notif(context, "2", "mesaj", "Titlu", "Text", "mesaj", "-1", "-1");
		assertEquals(0, notifications.size());

		MyService.create_b_notif(context, "1", "mesaj", "Titlu", "Text", "mesaj");
		// The id passed as the string 1 becomes notification id 1.
		Notification posted = notifications.getNotification(1);
		assertEquals("Titlu", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("my_channel_01", posted.getChannelId());
	}
}
