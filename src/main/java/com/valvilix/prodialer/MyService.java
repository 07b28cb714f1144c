/*
 * A started, unbindable service whose main work happens when the app's task is removed. At that
 * point it restores the ringer mode saved in the ringertoneChanged preferences, blanks the stored
 * balance, posts message 0 to MainActivity's handler, cancels notification 9999 and stops itself.
 * onCreate enters the foreground with an ongoing notification and leaves it again at once.
 */
package com.valvilix.prodialer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class MyService extends Service {
    public MyService() {
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }
    @Override

    public void onCreate() {
                NotificationCompat.Builder bBuilder= new NotificationCompat.Builder(this)
                .setContentTitle("Timer")
                .setPriority(Notification.PRIORITY_MAX)
                .setContentText("Timer is running...")
                        .setOngoing(true);
        Notification notification = bBuilder.build();
notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
notification.flags |= Notification.FLAG_NO_CLEAR;
notification.flags |= Notification.FLAG_ONGOING_EVENT;



startForeground(54312, notification);

        // Some code to be executed only once per service life
        Log.d("ng", "My Service Started.");
        // Called right after startForeground, so the service is in the foreground only briefly and
        // its notification is removed again.
        stopForeground(true);
    }


    AudioManager am = null;
SharedPreferences settings;
    /**
     * Mode read back from preferences; -1 when none was stored.
     */
    int initialRingerMode;
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
            settings = getSharedPreferences("ringertoneChanged", MODE_PRIVATE);

            if(settings != null) {

                // The restore runs only when ringertoneChanged was recorded as true; otherwise the
                // current ringer mode is left alone.
                boolean result = settings.getBoolean("ringertoneChanged", false);
                initialRingerMode = settings.getInt("initialRingerMode", -1);
                if (result) {
                    // A stored mode of -1 (missing) is never applied; silent (0) and the modes above
                    // it are restored.
                    if (initialRingerMode >= 0) {

                        if (am != null) {
                            am.setRingerMode(initialRingerMode);
                        }
                    }
                }
            }
            System.out.println("onTaskRemoved called");



                // The balance entry is overwritten with an empty string only when MainActivity's
                // preferences object is non-null.
                if (MainActivity.sharedpreferences != null) {
                    SharedPreferences.Editor editor = MainActivity.sharedpreferences.edit();
                    editor.putString(MainActivity.storeBalance, "");
                    editor.commit();
                }


            super.onTaskRemoved(rootIntent);
            Message m = Message.obtain(MainActivity.handler_, 0);
            m.sendToTarget();

            NotificationManager notificationManager =
                    (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(9999);

            // Any exception is logged and ends the sequence, so steps after the failing one,
            // including stopSelf, do not run.
            this.stopSelf();
        }catch (Exception e){Log.e("ng", "Exception: Service"+ Log.getStackTraceString(e));}

    }

}
