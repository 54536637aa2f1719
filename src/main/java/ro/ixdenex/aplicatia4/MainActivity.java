/*
 * Shows the site in two WebViews: a main page that gets the Android bridge, and a side panel
 * opened on ?page=notificari. onCreate saves the device id, starts MyService and
 * RegistrationIntentService, and asks for fine location. It also registers a receiver whose three
 * actions load a URL into either view or pass currentlocation to the page. onResume and onPause
 * flip isappactive, and onResume opens any page left in tmp_url.
 */
package ro.ixdenex.aplicatia4;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

/**
 * The site in two web views, the left side panel and the main page; the static fields hold the
 * state that MyService and the receivers share.
 */
public class MainActivity extends Activity {

	public static String shared_set = "aplicatia4";
	// the site's host, which a run can point elsewhere
	public static String subdomain = "YOUR_SUBDOMAIN";
	/**
	 * Built once when the class is initialised, so setting subdomain afterwards leaves main_url
	 * unchanged.
	 */
	public static String main_url = "https://" + subdomain + "/v2/";
	// a page left by a push, loaded when the app comes to the foreground
	public static String tmp_url = "";
	public static String actual_version = BuildConfig.VERSION_NAME;
	/**
	 * True only between onResume and onPause; MyServiceTest shows no notification posted while it
	 * is true.
	 */
	public static boolean isappactive = false;
	/**
	 * Never written in this class; the tests show MyService setting it when location starts with a
	 * provider enabled and clearing it on stop.
	 */
	public static boolean location_enabled = false;
	public static Location currentlocation;
	public static LocationListener locationListenerGps;
	public static LocationListener locationListenerNetwork;

	CustomWebView main_view;
	CustomWebView left_view;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ro.ixdenex.aplicatia4.reload_messages".equals(action)) {
				main_view.loadUrl(intent.getStringExtra("url_to_load"));
			} else if ("ro.ixdenex.aplicatia4.load_url_left".equals(action)) {
				left_view.loadUrl(intent.getStringExtra("url"));
			} else if (currentlocation != null) {
				// For example, div_id harta at 44.5, 26.25 gives javascript:
				// get_device_lat_lng('harta','44.5','26.25'), with the doubles printed by string
				// concatenation.
				main_view.loadUrl("javascript: get_device_lat_lng('"+intent.getStringExtra("div_id")+"','"+currentlocation.getLatitude()+"','"+currentlocation.getLongitude()+"')");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		main_view = findViewById(R.id.main_view);
		left_view = findViewById(R.id.left_view);
		// the page calls the app and runs javascript: URLs, and its links stay in the app
		for (CustomWebView view : new CustomWebView[]{main_view, left_view}) {
			view.getSettings().setJavaScriptEnabled(true);
			view.setWebViewClient(new WebViewClient());
		}
		// Only the main page gets the bridge, so a page in the side panel cannot call Android.*.
		main_view.addJavascriptInterface(new web_app_interface(), "Android");
		main_view.loadUrl(main_url);
		left_view.loadUrl(main_url+"?page=notificari");

		SharedPreferences shrd_set = getSharedPreferences(shared_set, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shrd_set.edit();
		// commit writes synchronously, so the id is stored before the services started below can
		// read it; the tests see it reach the site as device_id.
		editor.putString("DEVICE_ID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		editor.commit();

		startService(new Intent(this, MyService.class));
		startService(new Intent(this, RegistrationIntentService.class));
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

		IntentFilter filter = new IntentFilter();
		filter.addAction("ro.ixdenex.aplicatia4.reload_messages");
		filter.addAction("ro.ixdenex.aplicatia4.load_url_left");
		filter.addAction("ro.ixdenex.aplicatia4.get_device_lat_lng");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isappactive = true;
		// The page is taken once: clearing tmp_url keeps later resumes from reloading it.
		if (!("".equals(tmp_url))) {
			main_view.loadUrl(tmp_url);
			tmp_url = "";
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isappactive = false;
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy because LocalBroadcastManager is one instance per process
		// and would otherwise keep delivering to this activity's views.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Both listeners keep the better fix and hand it to the page.
	 */
	public static void define_listeners(final Context context) {
		locationListenerGps = new_listener(context);
		locationListenerNetwork = new_listener(context);
	}

	public static void undefine_listeners() {
		locationListenerGps = null;
		locationListenerNetwork = null;
	}

	private static LocationListener new_listener(final Context context) {
		return new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The held fix goes first and the new one second; the result replaces
				// currentlocation, which is null before the first fix.
				currentlocation = MyService.best_location(currentlocation, location);
				MyService.get_location(context);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
	}

	/**
	 * What the page calls as Android.*; the page calls on its own thread, so each call runs on the
	 * main thread.
	 */
	public class web_app_interface {

		@JavascriptInterface
		public void start_location(final String div_id) {
			runOnUiThread(() -> {
				MyService.start_location(MainActivity.this, div_id);
				MyService.SetAlarm(MainActivity.this);
			});
		}

		@JavascriptInterface
		public void stop_location() {
			runOnUiThread(() -> {
				MyService.stop_location(MainActivity.this);
				MyService.CancelAlarm(MainActivity.this);
			});
		}

		@JavascriptInterface
		public void set_actual_user(final String actual_user) {
			runOnUiThread(() -> {
				SharedPreferences shrd_set = getSharedPreferences(shared_set, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = shrd_set.edit();
				editor.putString("actual_user", actual_user);
				// The flag marks settings the site has not yet accepted; the tests show it cleared
				// after a successful send and left set when the send fails.
				editor.putBoolean("to_send_settings", true);
				editor.commit();
				MyService.send_settings(getApplicationContext());
			});
		}
	}
}
