/*
 * Static helpers that other classes call for location, notifications, settings upload and the
 * periodic alarm; the Service itself does no work beyond asking to be restarted. Location state is
 * shared through MainActivity statics (currentlocation, location_enabled and the two listeners)
 * plus act_div_id here. Fixes from the providers are merged by best_location into currentlocation,
 * saved to shared preferences by update_shared_location, and announced with get_device_lat_lng
 * local broadcasts. The two notification builders post only while MainActivity.isappactive is
 * false, using per-type sound and vibration preferences. SetAlarm and CancelAlarm build matching
 * PendingIntents for MyAlarm.
 */
package ro.ixdenex.aplicatia4;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class MyService extends Service {

	/**
	 * Div id from the last start_location call; every get_device_lat_lng broadcast carries it so
	 * receivers know which page element asked.
	 */
	public static String act_div_id = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		// START_STICKY asks the system to recreate the service after it is killed; no work is done
		// per start.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Listeners must be defined before enable_location, because that method registers
	 * MainActivity.locationListenerGps and locationListenerNetwork. Each later step sends a
	 * broadcast when a fix is held, so one call can send up to three.
	 */
	public static void start_location(Context context, String div_id) {

		act_div_id = div_id;
		MainActivity.define_listeners(context);

		//сетваме му новото местоположение
		enable_location(context);

		//ще пробваме да вземем текущите координати
		reset_net_location(context);
		reset_gps_location(context);

		get_location(context);
	}






    /**
     * Updates are removed first, while the listener objects still exist; then MainActivity drops
     * them.
     */
    public static void stop_location(Context context) {
        disable_location(context);
        MainActivity.undefine_listeners();
    }


	/**
	 * Posts only while to_send_settings is true, which is the default when the key was never
	 * written. On success the flag is cleared, so no repeat post happens until
	 * RegistrationIntentService stores a new token and sets the flag again. On failure a toast
	 * shows the error and the flag stays true, so the next call retries.
	 */
	public static void send_settings(final Context context) {

		SharedPreferences shrd_set = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
		String actual_user = shrd_set.getString("actual_user", "");
		final String google_id = shrd_set.getString("google_id", "");
		Boolean to_send_settings = shrd_set.getBoolean("to_send_settings", true);
		final String DEVICE_ID = shrd_set.getString("DEVICE_ID", "");


		if (to_send_settings) {


			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("actual_user", actual_user);
			params.put("device_id", DEVICE_ID);
			params.put("google_id", google_id);
			// The request runs asynchronously; this method returns before either callback runs.
			client.post("https://" + MainActivity.subdomain+"/a1_save_settings.php", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int status_code, Header[] headers, byte[] response_body) {

					SharedPreferences shrd_set = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shrd_set.edit();
					editor.putBoolean("checked_settings", true);
					editor.putBoolean("to_send_settings", false);
					editor.putString("last_version", MainActivity.actual_version);
					// commit writes synchronously, so the cleared flag is on disk before the
					// callback returns.
					editor.commit();

				}

				@Override
				public void onFailure(int status_code, Header[] headers, byte[] response_body, Throwable error) {

					Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();

				}
				@Override
				public void onRetry(int retryNo) {
				}
			});


		}

	}

	public static void create_b_notif(Context context, String id, String subText, String title, String text, String tip) {

		// Nothing is shown while the app is marked active.
		if (!MainActivity.isappactive) {

			SharedPreferences shrd_set = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
			// Keys are built from the type, so type x reads x_sound and x_vib; a missing key means
			// on, and a null tip reads null_sound.
			Boolean send_sound = shrd_set.getBoolean(tip + "_sound", true);
			Boolean send_vib = shrd_set.getBoolean(tip + "_vib", true);

					Intent intent = new Intent(context, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request code 0 and the same intent each time, so all these notifications
					// share one pending intent that brings MainActivity forward.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
							PendingIntent.FLAG_IMMUTABLE);

					Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);


					notificationBuilder.setContentTitle(title);
				notificationBuilder.setContentText(text);
					notificationBuilder.setAutoCancel(true);
					//Vibration
					if (send_vib) {
						// Android reads the first value as a delay, so this waits 1000 ms and then
						// vibrates for 1000 ms.
						long[] pattern = {1000, 1000};
						notificationBuilder.setVibrate(pattern);
					}
					//Sound
					if (send_sound) {
						notificationBuilder.setSound(defaultSoundUri);
					}
				notificationBuilder.setSmallIcon(R.drawable.notify);
					notificationBuilder.setContentIntent(pendingIntent);

					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					String channelId = "my_channel_01";
					// From API 26 a notification must name a channel; the channel is created on
					// every call under the same id with high importance.
					if (android.os.Build.VERSION.SDK_INT >= 26) {
						// The user-visible name of the channel.
						CharSequence name = "Notificare";
						int importance = NotificationManager.IMPORTANCE_HIGH;
						NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
						notificationManager.createNotificationChannel(mChannel);
						notificationBuilder.setChannelId(channelId);
					}
					// id must be a decimal integer string, or parseInt throws
					// NumberFormatException. A later notification with the same number replaces
					// this one.
					notificationManager.notify(Integer.parseInt(id), notificationBuilder.build());


		}


	}

	/**
	 * Server flags can only turn effects off: "-1" disables sound or vibration, and any other
	 * value keeps the user's setting. When both end up off, no notification is posted at all.
	 */
	public static void create_z_notif(Context context, String id,String subText, String title, String text, String tip,String send_sound,String send_vib) {

		if (!MainActivity.isappactive) {

			SharedPreferences shrd_set = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
			Boolean to_sound = shrd_set.getBoolean(tip + "_sound", true);
			Boolean to_vibration = shrd_set.getBoolean(tip + "_vib", true);

			//OVER WRITE NOTIFS SETTINGS FROM SERVER
			if (send_sound.equals("-1")) { to_sound = false; }
			// send_sound and send_vib must be non-null, since equals is called on them.
			if (send_vib.equals("-1")) { to_vibration = false; }

			if (to_sound || to_vibration) {

				NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
				notBuilder.setSmallIcon(R.drawable.notify);

				Intent intent = new Intent(context, MainActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				notBuilder.setContentIntent(pendingIntent);

				notBuilder.setContentTitle(title);
				notBuilder.setContentText(text);
				notBuilder.setSubText(subText);

				// Default lights are always added; sound and vibration are added only where
				// enabled, e.g. sound on and vibration off gives lights plus sound.
				if (to_sound && to_vibration) {
					notBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				} else if (to_sound) {
					notBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
				} else if (to_vibration) {
					notBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
				}


				notBuilder.setAutoCancel(true);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The same integer rule as in create_b_notif applies to id here.
				mNotificationManager.notify(Integer.parseInt(id),notBuilder.build());


			}


		}


	}



	public static void enable_location(Context context) {
		// The flag guard keeps listeners from being registered twice.
		if (!MainActivity.location_enabled) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// With both providers off nothing is registered, so a later call tries again.
			MainActivity.location_enabled = gps_enabled || network_enabled;


			if (gps_enabled) {
				// GPS reports at most every 20000 ms or 10 m of movement, and the network provider
				// every 30000 ms or 30 m.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 10, MainActivity.locationListenerGps);
			}
			if (network_enabled) {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 30, MainActivity.locationListenerNetwork);
			}

		}
	}

    public static void disable_location(Context context) {
		// Does nothing when updates were never enabled, so repeat calls are harmless.
		if (MainActivity.location_enabled) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(MainActivity.locationListenerGps);
			lm.removeUpdates(MainActivity.locationListenerNetwork);
			MainActivity.location_enabled = false;
		}
	}




	/**
	 * One alarm at a time: MyAlarm sets the next one each time it runs.
	 */
	public static void SetAlarm(Context context)
	{
		// same request code and intent as CancelAlarm, so CancelAlarm cancels this alarm
		int id_intent=41441;

		// am.set schedules a single delivery; the next alarm exists only because MyAlarm calls
		// SetAlarm again.
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarm_intent = new Intent(context, MyAlarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id_intent, alarm_intent,0);
		// RTC_WAKEUP fires at wall-clock time now plus 15 minutes, waking the device if it is
		// asleep.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);

	}
	public static void CancelAlarm(Context context)
	{
		// same request code as the alarm intent, so the matching PendingIntent is cancelled
		int id_intent=41441;

		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarm_intent = new Intent(context, MyAlarm.class);
		// PendingIntents match by request code and intent target, so this finds the one SetAlarm
		// created and cancels it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id_intent, alarm_intent,0);
		am.cancel(pendingIntent);

	}




	/**
	 * Returns whichever argument is non-null when only one is; with both present, isBetterLocation
	 * decides and a tie keeps _old.
	 */
	public static Location best_location(Location _old, Location _new) {
		if (_old == null && _new == null) {
			return null;
		}
		if (_old == null) {
			return _new;
		}
		if (_new == null) {
			return _old;
		}


		if (isBetterLocation(_new, _old)) {
			return _new;
		}
		return _old;

	}
	public static boolean isBetterLocation(Location _new, Location _old) {
		// A null _old makes any new fix better; a null _new is not handled here and would throw.
		if (_old == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = _new.getTime() - _old.getTime();

		// two minutes
		boolean isSignificantlyNewer = timeDelta > (2000 * 60);

		// 2000 * 60 is 120000 ms, two minutes. With old at 0 ms, new at 150000 ms is taken
		// outright, and new at -150000 ms is rejected.
		boolean isSignificantlyOlder = timeDelta < -(2000 * 60);
		boolean isNewer = timeDelta > 0;


		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}


		// The cast truncates, so accuracies of 30.9 and 30.2 give 0, and the fix counts as neither
		// more nor less accurate.
		int accuracyDelta = (int) (_new.getAccuracy() - _old.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;


		boolean isFromSameProvider = isSameProvider(_new.getProvider(), _old.getProvider());


		// Example within two minutes: new at +60000 ms with accuracy 50 against old 30 is less
		// accurate by 20. It still wins if both fixes come from the same provider, since 20 is not
		// above 200.
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	public static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same; one null and one named do not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Merges the GPS provider's last known fix into currentlocation. The broadcast is sent
	 * whenever any fix is held, even if this call changed nothing.
	 */
	public static void reset_gps_location(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (gps_enabled) {
			// getLastKnownLocation can return null, in which case best_location keeps the current
			// fix.
			MainActivity.currentlocation = best_location(MainActivity.currentlocation, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		}

		if (MainActivity.currentlocation != null) {
			Intent lat_lng_intent = new Intent("ro.ixdenex.aplicatia4.get_device_lat_lng");
			lat_lng_intent.putExtra("div_id", act_div_id);
			LocalBroadcastManager.getInstance(context).sendBroadcast(lat_lng_intent);
		}


	}
	/**
	 * Same as reset_gps_location, but for the network provider.
	 */
	public static void reset_net_location(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean net_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (net_enabled) {
			MainActivity.currentlocation = best_location(MainActivity.currentlocation, lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}

		if (MainActivity.currentlocation != null) {

			Intent lat_lng_intent = new Intent("ro.ixdenex.aplicatia4.get_device_lat_lng");
			lat_lng_intent.putExtra("div_id", act_div_id);
			LocalBroadcastManager.getInstance(context).sendBroadcast(lat_lng_intent);
		}

	}

	/**
	 * Saves the fix held and hands it to the page.
	 */
	public static void get_location(Context context) {
		// With no fix, nothing is saved or broadcast.
		if (MainActivity.currentlocation != null) {
			update_shared_location(context);

			Intent lat_lng_intent = new Intent("ro.ixdenex.aplicatia4.get_device_lat_lng");
			lat_lng_intent.putExtra("div_id", act_div_id);
			LocalBroadcastManager.getInstance(context).sendBroadcast(lat_lng_intent);
		}
	}

	/**
	 * last_save_time tells MyAlarm whether the saved fix is stale.
	 */
	public static void update_shared_location(Context context) {
		// Requires currentlocation to be non-null; get_location checks this before calling.
		SharedPreferences shrd_set = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shrd_set.edit();
		// Coordinates are stored as strings, e.g. 44.43 becomes "44.43".
		editor.putString("lat", String.valueOf(MainActivity.currentlocation.getLatitude()));
		editor.putString("lng", String.valueOf(MainActivity.currentlocation.getLongitude()));
		editor.putLong("last_save_time", System.currentTimeMillis());
		editor.commit();
	}

}
