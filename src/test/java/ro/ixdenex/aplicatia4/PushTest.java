/*
 * Points the app at a local HTTPS SiteServer by setting MainActivity.subdomain to localhost and
 * the server's port. It then checks what reaches saved_settings and what the app keeps in its
 * preferences. Settings are sent asynchronously, so idle_until polls the main looper until the
 * expected state appears. The push test delivers an intent shaped like a GCM message to
 * MyGcmListenerService while the activity is paused, then checks tmp_url, both views and the
 * posted notifications.
 */
package ro.ixdenex.aplicatia4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import site.SiteServer;

/**
 * Registration and settings against the site's stand-in, and a push as Google Play services
 * delivers it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences shrd_set = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
	private SiteServer site;

	@Before
	public void start_site() throws Exception {
		// A new server on a free loopback port per test; URLs built from subdomain after this
		// reach it, while main_url keeps the host it had when MainActivity was initialised.
		site = new SiteServer();
		MainActivity.subdomain = "localhost:"+site.port();
		MainActivity.tmp_url = "";
	}

	@After
	public void stop_site() {
		site.stop();
	}

	// loopj answers on the main looper from its own threads
	private static void idle_until(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 50 ms, about 20 s; it returns quietly on timeout, and the asserts
		// that follow report the failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void registration_sends_the_settings_to_the_site() throws Exception {
		// Set before the activity is built, since onCreate reads ANDROID_ID into DEVICE_ID.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity.web_app_interface page = (MainActivity.web_app_interface) shadowOf(controller.get().main_view).getJavascriptInterface("Android");
		page.set_actual_user("ana");
		// Waiting also for the flag to clear makes sure the send completed, not just that the post
		// arrived.
		idle_until(() -> site.saved_settings.containsKey("actual_user") && !shrd_set.getBoolean("to_send_settings", true));
		assertEquals("device-7", site.saved_settings.get("device_id"));

		Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
		String google_id = shrd_set.getString("google_id", "");
		assertFalse(google_id.isEmpty());
		// The second post carries google_id together with the device id and user saved before.
		idle_until(() -> google_id.equals(site.saved_settings.get("google_id")) && !shrd_set.getBoolean("to_send_settings", true));
		assertEquals(google_id, site.saved_settings.get("google_id"));
		assertEquals("device-7", site.saved_settings.get("device_id"));
		assertEquals("ana", site.saved_settings.get("actual_user"));
		assertTrue(shrd_set.getBoolean("checked_settings", false));
		assertFalse(shrd_set.getBoolean("to_send_settings", true));
		assertEquals(MainActivity.actual_version, shrd_set.getString("last_version", ""));
	}

	@Test
	public void settings_stay_to_send_while_the_site_is_down_and_are_not_sent_twice() throws Exception {
		// With to_send_settings false, send_settings posts nothing; the half-second wait gives a
		// stray post time to arrive.
		shrd_set.edit().putBoolean("to_send_settings", false).commit();
		MyService.send_settings(context);
		Thread.sleep(500);
		assertTrue(site.saved_settings.isEmpty());

		// With the server stopped the send fails, the error appears as a toast naming
		// ConnectException, and the flag stays set.
		site.stop();
		shrd_set.edit().putBoolean("to_send_settings", true).commit();
		MyService.send_settings(context);
		idle_until(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
		assertTrue(shrd_set.getBoolean("to_send_settings", false));
	}

	@Test
	public void push_refreshes_the_views_and_notifies_while_the_app_is_away() {
		// Paused so isappactive is false and the push also posts a notification.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
		Intent push = new Intent()
				.putExtra("from", "YOUR_GCM_SENDER_ID")
				.putExtra("id", "1")
				.putExtra("url", "https://"+MainActivity.subdomain+"/v1/mesaje/5")
				.putExtra("message", "e aici, n'ai grija")
				.putExtra("title", "Mesaj nou")
				.putExtra("tip", "mesaj")
				.putExtra("mesaj_id", "5")
				.putExtra("from_user", "ana")
				.putExtra("from_user_id", "7")
				.putExtra("user_name", "Ana")
				.putExtra("user_fullmsg", "e aici, n'ai grija");
		// startCommand runs the service as a delivered push; the idle then lets the broadcasts it
		// sent reach the views.
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The push's /v1/mesaje/5 is kept for the next resume as /v2/mesaje/5 on the same host.
		assertEquals("https://"+MainActivity.subdomain+"/v2/mesaje/5", MainActivity.tmp_url);
		ShadowWebView main_view = shadowOf(controller.get().main_view);
		// The apostrophe in n'ai arrives escaped as n\'ai inside the quoted javascript: argument.
		assertEquals("javascript: reload_messages('5','ana','7','Ana','e aici, n\\'ai grija')", main_view.getLastLoadedUrl());
		assertEquals("javascript: notifications_refresh()", shadowOf(controller.get().left_view).getLastLoadedUrl());
		assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		push.putExtra("url", "https://"+MainActivity.subdomain+"/v1/conversatii/3");
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 2);
		// A conversatii URL is not mapped by its path but becomes main_url with ?page=conversatii.
		assertEquals(MainActivity.main_url+"?page=conversatii", MainActivity.tmp_url);

		// neither url nor id: the page keeps its url and the notification takes id 0
		push.removeExtra("url");
		push.removeExtra("id");
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 3);
		assertEquals(MainActivity.main_url+"?page=conversatii", MainActivity.tmp_url);
		// The second push reused id 1 and replaced the first notification, so the id-0 one brings
		// the count to 2.
		assertEquals(2, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
