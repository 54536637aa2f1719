/*
 * Stand-in for Google Cloud Messaging's GcmListenerService (a push service that cannot be had
 * here): Google Play services starts it with a push, and the start intent's extras go to
 * onMessageReceived, the sender under "from" and the rest as the payload.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
		String from = data.getString("from");
		data.remove("from");
		onMessageReceived(from, data);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
