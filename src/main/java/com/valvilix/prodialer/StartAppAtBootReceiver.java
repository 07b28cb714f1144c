/*
 * Opens MainActivity in a new task after the device finishes booting, but only when the autostart
 * preference is on.
 */
package com.valvilix.prodialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class StartAppAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        final boolean autoStart = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_autostart", false);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && autoStart) {
            Intent i = new Intent(context, MainActivity.class);
            // Needed because the activity is started from a receiver context, not from an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

}
