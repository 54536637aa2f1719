/*
 * Fetches a GCM registration token on the IntentService worker thread and stores it in shared
 * preferences as google_id, with to_send_settings set to true. It then calls
 * MyService.send_settings, which posts the token to the server when the flag is set. If fetching
 * or saving throws, checked_settings is set to false instead. subscribeTopics subscribes a token
 * to each name in TOPICS under /topics/.
 */
package ro.ixdenex.aplicatia4;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

					try{
        // The lock is the constant TAG string, so token fetch and save cannot overlap with another
        // block locked on that same string.
        synchronized (TAG) {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks while it contacts the service, which is acceptable here because
            // onHandleIntent runs off the main thread.
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

									SharedPreferences shrd_set = getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = shrd_set.edit();
									// The flag must be true before send_settings runs, or that
									// method skips the post.
									editor.putBoolean("to_send_settings",true);
									editor.putString("google_id", token);
									editor.commit();

				// send_settings returns at once; its server response arrives later in its own
				// callbacks.
				MyService.send_settings(getApplicationContext());

        }
					} catch(Exception e) {

						// Any exception from getToken or the save lands here; the token and
						// to_send_settings are left as they were.
						SharedPreferences shrd_set = getSharedPreferences(MainActivity.shared_set, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = shrd_set.edit();
						editor.putBoolean("checked_settings",false);
						editor.commit();

					}

    }

	 private void subscribeTopics(String token) throws IOException {
        // Each topic becomes a path such as "/topics/global", and a failed subscribe throws
        // IOException to the caller.
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
