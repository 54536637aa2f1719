/*
 * Stand-in for the support library's LocalBroadcastManager, which is not served in the version the
 * app calls: broadcasts inside the app, each delivered later on the main looper to the receivers
 * whose IntentFilter matches it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Pair<BroadcastReceiver, IntentFilter>> receivers = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(Pair.create(receiver, filter));
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		receivers.removeIf(entry -> entry.first == receiver);
	}

	/**
	 * Returns nothing here, unlike the support library, whose sendBroadcast returns whether any
	 * receiver matched.
	 */
	public synchronized void sendBroadcast(final Intent intent) {
		for (final Pair<BroadcastReceiver, IntentFilter> entry : receivers) {
			if (entry.second.match(null, intent, false, "LocalBroadcastManager") >= 0) {
				handler.post(() -> entry.first.onReceive(context, intent));
			}
		}
	}
}
