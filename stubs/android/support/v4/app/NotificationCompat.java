/*
 * Stand-in for the support library's NotificationCompat, which is not served in the version the
 * app calls: only the Builder members the app uses, handing on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setSubText(CharSequence text) {
			builder.setSubText(text);
			return this;
		}

		public Builder setAutoCancel(boolean auto_cancel) {
			builder.setAutoCancel(auto_cancel);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		public Builder setSound(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		/**
		 * Calls the platform setter, which exists only from API 26; the support library's version
		 * stores the id and ignores it below API 26.
		 */
		public Builder setChannelId(String channel_id) {
			builder.setChannelId(channel_id);
			return this;
		}

		public Builder setDefaults(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
