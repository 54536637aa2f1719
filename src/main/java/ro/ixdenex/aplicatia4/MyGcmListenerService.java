/*
 * Handles each incoming GCM data message. It reads string fields from the Bundle and may point
 * MainActivity.tmp_url at a page from the url field. It then sends local broadcasts so the loaded
 * page's JavaScript refreshes, and posts a status-bar notification through
 * MyService.create_b_notif. The id field picks the branch. An id of "1" also reloads messages,
 * passing escaped sender details into a JavaScript call. Any other non-empty id is used as the
 * notification id. An empty id becomes "0". js_escape prepares values for the JavaScript strings,
 * and sendNotification builds a separate notification with a fixed title.
 */
package ro.ixdenex.aplicatia4;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		// id and url default to "" so the equals and replace calls below never see null; every
		// other field is null when the message lacks it.
		String id = data.getString("id", "");
		String message = data.getString("message");
		String title = data.getString("title");
		String url = data.getString("url", "");
		String tip = data.getString("tip");
		String from_user = data.getString("from_user");
		String mesaj_id = data.getString("mesaj_id");
		String from_user_id = data.getString("from_user_id");
		String user_name = data.getString("user_name");
		String user_fullmsg = data.getString("user_fullmsg");

		// The rewrite happens before the checks, so ".../v1/page" becomes ".../v2/page" and is
		// then taken by the /v2/ test.
		url = url.replace("/v1/", "/v2/");
		if (!("".equals(url))) {
			if (url.contains("/v2/")) {
				MainActivity.tmp_url = url;
			}
			// This test runs after the /v2/ one, so a url containing both parts ends up on the
			// conversations page rather than the url itself.
			if (url.contains("/conversatii/")) {
				MainActivity.tmp_url = MainActivity.main_url+"?page=conversatii";
			}
		}




		if (!("".equals(id))) {


			if("1".equals(id)) {

				//RELOAD NOTIFICATIONS - ANDROID
				Intent messages_intent = new Intent("ro.ixdenex.aplicatia4.reload_messages");
				// Each value is escaped before it goes between single quotes, so a quote or line
				// break in a name or message keeps the call well formed. A missing field is
				// concatenated as the text null, giving 'null' in the call.
				messages_intent.putExtra("url_to_load", "javascript: reload_messages('"+js_escape(mesaj_id)+"','"+js_escape(from_user)+"','"+js_escape(from_user_id)+"','"+js_escape(user_name)+"','"+js_escape(user_fullmsg)+"')");
				LocalBroadcastManager.getInstance(MyGcmListenerService.this).sendBroadcast(messages_intent);
				//RELOAD NOTIFICATIONS - ANDROID END


				//RELOAD NOTIFICATIONS FOR LEFT SIDE PANEL - ANDROID
				Intent left_intent = new Intent("ro.ixdenex.aplicatia4.load_url_left");
				// Every branch sends this same refresh to the left panel; only the "1" branch also
				// sends the message reload.
				left_intent.putExtra("url", "javascript: notifications_refresh()");
				LocalBroadcastManager.getInstance(MyGcmListenerService.this).sendBroadcast(left_intent);
				//RELOAD NOTIFICATIONS FOR LEFT SIDE PANEL - ANDROID END


				MyService.create_b_notif(MyGcmListenerService.this,id,message,title,message,tip);

			} else {

				//RELOAD NOTIFICATIONS FOR LEFT SIDE PANEL - ANDROID
				Intent left_intent = new Intent("ro.ixdenex.aplicatia4.load_url_left");
				left_intent.putExtra("url", "javascript: notifications_refresh()");
				LocalBroadcastManager.getInstance(MyGcmListenerService.this).sendBroadcast(left_intent);
				//RELOAD NOTIFICATIONS FOR LEFT SIDE PANEL - ANDROID END

				MyService.create_b_notif(MyGcmListenerService.this,id,message,title,message,tip);
			}
		} else {

			//RELOAD NOTIFICATIONS FOR LEFT SIDE PANEL - ANDROID
			Intent left_intent = new Intent("ro.ixdenex.aplicatia4.load_url_left");
			left_intent.putExtra("url", "javascript: notifications_refresh()");
			LocalBroadcastManager.getInstance(MyGcmListenerService.this).sendBroadcast(left_intent);
			//RELOAD NOTIFICATIONS FOR LEFT SIDE PANEL - ANDROID END

			MyService.create_b_notif(MyGcmListenerService.this,"0",message,title,message,tip);
		}
	}

	// makes a value safe inside a single-quoted JavaScript string literal
	private static String js_escape(String value) {
		// A null stays null, and the caller's concatenation then prints it as null.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first. If that came after the quote step, the backslash just
		// added before a quote would be doubled too. With the shown order, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Builds a notification titled "GCM Message" that opens MainActivity over any activities above
	 * it, using id 0 each time.
	 */
	private void sendNotification(String message) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets the pending intent be used only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle("GCM Message")
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(0, notificationBuilder.build());
	}

}
