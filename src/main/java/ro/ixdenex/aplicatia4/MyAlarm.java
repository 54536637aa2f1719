package ro.ixdenex.aplicatia4;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Alarm receiver that refreshes the location and then re-arms the alarm.
 */
public class MyAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {


			//сетваме му новото местоположение
			MyService.enable_location(context);

			//ще пробваме да вземем текущите координати
			SharedPreferences shrd_set = context.getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
			// A missing key reads as 0, so the first run always counts as stale.
			long last_save_time=shrd_set.getLong("last_save_time", 0);
			// nothing saved in the last 30 minutes: refresh from the last known provider locations
			if(last_save_time<(System.currentTimeMillis()-AlarmManager.INTERVAL_HALF_HOUR)) {
				MyService.reset_net_location(context);
				MyService.reset_gps_location(context);
			}

			MyService.get_location(context);

			// Re-arming happens on every alarm, whether or not a location was found.
			MyService.SetAlarm(context);

	}


}
