package ro.ixdenex.aplicatia4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the boot broadcast; the action string is compared but nothing is done with the result.
 */
public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
		// only checks the action; nothing is started at boot
		intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED);
    }
}
